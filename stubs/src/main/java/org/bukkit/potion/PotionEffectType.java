// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.potion;

/** The effect types under their 1.20.4 (legacy) names. */
public enum PotionEffectType {
    /**
     * An enum here, while Bukkit's PotionEffectType is a class.
     */
    SPEED, SLOW, FAST_DIGGING, SLOW_DIGGING, INCREASE_DAMAGE, HEAL, HARM, JUMP, CONFUSION, REGENERATION,
    DAMAGE_RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING, INVISIBILITY, BLINDNESS, NIGHT_VISION, HUNGER, WEAKNESS,
    POISON, WITHER, HEALTH_BOOST, ABSORPTION, SATURATION, GLOWING, LEVITATION, LUCK, UNLUCK, SLOW_FALLING,
    CONDUIT_POWER, DOLPHINS_GRACE, BAD_OMEN, HERO_OF_THE_VILLAGE, DARKNESS;

    public String getName() {
        return name();
    }
}
