// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

/** 1.20.4 names; a living type carries its default max health, the others none. */
public enum EntityType {
    /**
     * Holds only some of Bukkit's types, so valueOf throws for a real type name not listed here.
     */
    PLAYER(20), ZOMBIE(20), HUSK(20), DROWNED(20), ZOMBIE_VILLAGER(20), ZOMBIFIED_PIGLIN(20), SKELETON(20),
    WITHER_SKELETON(20), STRAY(20), SPIDER(16), CAVE_SPIDER(12), CREEPER(20), ENDERMAN(40), ENDERMITE(8), SILVERFISH(8),
    BLAZE(20), GHAST(10), MAGMA_CUBE(16), SLIME(16), WITCH(26), EVOKER(24), VINDICATOR(24), PILLAGER(24), ILLUSIONER(32),
    RAVAGER(100), VEX(14), PHANTOM(20), PIGLIN(16), PIGLIN_BRUTE(50), HOGLIN(40), ZOGLIN(40), GUARDIAN(30),
    ELDER_GUARDIAN(80), SHULKER(30), WARDEN(500), WITHER(300), ENDER_DRAGON(200), IRON_GOLEM(100), SNOWMAN(4),
    POLAR_BEAR(30), WOLF(8), BEE(10), ALLAY(20), FOX(10), CAT(10), HORSE(20), COW(10), PIG(10), SHEEP(8), CHICKEN(4),
    RABBIT(3), VILLAGER(20), WANDERING_TRADER(20), BAT(6), SQUID(10), GLOW_SQUID(10), AXOLOTL(14), GOAT(10), FROG(10),
    ARMOR_STAND(20),
    LIGHTNING, DROPPED_ITEM, EXPERIENCE_ORB, ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, EGG, ENDER_PEARL, FIREBALL,
    SMALL_FIREBALL, DRAGON_FIREBALL, WITHER_SKULL, SHULKER_BULLET, LLAMA_SPIT, EVOKER_FANGS, AREA_EFFECT_CLOUD,
    FALLING_BLOCK, PRIMED_TNT, FIREWORK, SPLASH_POTION, THROWN_EXP_BOTTLE, ENDER_CRYSTAL, ITEM_FRAME, PAINTING, MINECART,
    BOAT, ITEM_DISPLAY, BLOCK_DISPLAY, TEXT_DISPLAY, INTERACTION, MARKER, UNKNOWN;

    private final boolean alive;
    private final double maxHealth;

    EntityType() {
        this.alive = false;
        this.maxHealth = 0;
    }

    EntityType(double maxHealth) {
        this.alive = true;
        this.maxHealth = maxHealth;
    }

    public boolean isAlive() {
        return alive;
    }

    /** Stand-in extra: the default max health of a living type (0 for the others). */
    public double getDefaultMaxHealth() {
        return maxHealth;
    }
}
