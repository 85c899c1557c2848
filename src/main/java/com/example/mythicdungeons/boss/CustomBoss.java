/*
 * Spawns one living boss entity at the instance's boss location, sizes its health and damage to
 * the party size, tier and hard mode, and then drives it with a one-second repeating task. Call
 * spawn first and, only if it returns true, start. With no entity the first tick treats the boss
 * as dead and completes the instance. Each tick reacquires the entity after a chunk reload,
 * recomputes the phase from the health ratio, checks the enrage timer and then hands control to
 * the subclass's runBehaviour. Subclasses share entity, phase and the per-key cooldown map, and
 * gate every ability through cooldownReady. When the entity is gone, loot and instance completion
 * run once, guarded by deadHandled, and the loop cancels itself.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Base for dungeon bosses: spawns one living entity, scales it for the party, and runs a
 * one-second AI loop until the entity dies, then hands out loot and completes the instance once.
 */
public abstract class CustomBoss {

    protected final JavaPlugin plugin;
    protected final DungeonInstance instance;
    protected final BossType bossType;
    protected final ConfigurationSection bossConfig;
    protected final DifficultyScaler difficultyScaler;
    protected final LootManager lootManager;
    protected final PartySystem partySystem;
    protected final InstanceManager instanceManager;

    /**
     * Null until spawn succeeds; tick may replace it with the reloaded entity that has the same
     * UUID.
     */
    protected LivingEntity entity;
    /**
     * Set once in spawn from the scaler and only exposed through getScaledDamage here.
     */
    protected double scaledDamage;
    /**
     * Always 1, 2 or 3: it starts at 1 and updatePhase assigns only those values.
     */
    protected int phase;
    /**
     * Wall-clock milliseconds at spawn; the enrage timer counts from here.
     */
    protected long spawnedAt;

    /**
     * Ability key to the epoch millisecond at which it may fire again; a missing key means ready.
     */
    private final Map<String, Long> cooldowns;
    private BukkitTask aiTask;
    /**
     * Latched true on the first death handling so loot and completion cannot run twice.
     */
    private boolean deadHandled;

    protected CustomBoss(JavaPlugin plugin,
                         DungeonInstance instance,
                         BossType bossType,
                         ConfigurationSection bossConfig,
                         DifficultyScaler difficultyScaler,
                         LootManager lootManager,
                         PartySystem partySystem,
                         InstanceManager instanceManager) {
        this.plugin = plugin;
        this.instance = instance;
        this.bossType = bossType;
        this.bossConfig = bossConfig;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.cooldowns = new HashMap<>();
        this.phase = 1;
        this.deadHandled = false;
    }

    /**
     * Returns false and leaves no entity behind when the location or world is missing, the type is
     * not living, or there is no max health attribute.
     */
    public boolean spawn(EntityType entityType) {
        Location spawnLocation = instance.getBossLocation();
        if (spawnLocation == null || spawnLocation.getWorld() == null) {
            return false;
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        // A missing party or an empty member set counts as one player, so the scaler never sees
        // zero, e.g. 0 members gives count 1.
        int count = party == null ? 1 : Math.max(1, party.getMembers().size());

        Entity spawned = spawnLocation.getWorld().spawnEntity(spawnLocation, entityType);
        if (!(spawned instanceof LivingEntity living)) {
            // Remove the non-living spawn so a failed call leaves nothing in the world.
            spawned.remove();
            plugin.getLogger().warning("Configured boss entity type is not a living entity: " + entityType.name());
            return false;
        }
        this.entity = living;

        String name = bossConfig.getString("name", bossType.name());
        double baseHealth = bossConfig.getDouble("baseHealth", 1000);
        double baseDamage = bossConfig.getDouble("baseDamage", 10);

        baseHealth = difficultyScaler.calculateBossHealth(baseHealth, count, instance.getTier(), instance.isHardMode());
        // A scaler result of zero or below would spawn an already dead boss, so health is floored
        // at 1.
        baseHealth = Math.max(1, baseHealth);
        scaledDamage = difficultyScaler.calculateDamage(baseDamage, count, instance.getTier(), instance.isHardMode());

        AttributeInstance maxHealth = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth == null) {
            living.remove();
            plugin.getLogger().warning("Boss entity is missing max health attribute: " + entityType.name());
            return false;
        }
        // The max health must be raised before setHealth, because Bukkit rejects health above the
        // current maximum.
        maxHealth.setBaseValue(baseHealth);
        living.setHealth(baseHealth);
        living.customName(Component.text(ChatColor.translateAlternateColorCodes('&', "&c" + name)));
        living.setCustomNameVisible(true);
        // Persistent and not removed when far away, so an unloaded chunk keeps the boss; tick
        // waits for it to load again.
        living.setPersistent(true);
        living.setRemoveWhenFarAway(false);
        living.setMetadata("md_boss", new FixedMetadataValue(plugin, true));
        living.setMetadata("md_boss_type", new FixedMetadataValue(plugin, bossType.name()));

        // Set last, after all checks pass, so the enrage clock starts only for a boss that really
        // spawned.
        spawnedAt = System.currentTimeMillis();
        instance.setBossEntityId(living.getUniqueId());
        instance.setBossType(bossType.name());
        return true;
    }

    public void start() {
        // Cancels any earlier loop so calling start twice never runs two timers.
        stop();
        // First run after 20 ticks, then every 20 ticks, about once per second.
        aiTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
    }

    private void tick() {
        // A boss whose chunk unloaded keeps its health and is not dead: the loop waits until the
        // chunk is loaded again and goes on with the entity loaded under the same id.
        if (entity != null && entity.getHealth() > 0 && !entity.isValid()) {
            if (!(Bukkit.getEntity(entity.getUniqueId()) instanceof LivingEntity loaded)) {
                return;
            }
            entity = loaded;
        }
        // Dead, despawned or never spawned: hand out loot and complete once, then cancel this
        // loop.
        if (entity == null || entity.isDead() || !entity.isValid()) {
            handleDeathIfNeeded();
            stop();
            return;
        }

        // Phase is updated before runBehaviour so abilities gated on phase see the current health
        // band.
        updatePhase();
        updateEnrage();
        runBehaviour();
    }

    private void updatePhase() {
        AttributeInstance maxHealth = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Guards the division below against a zero or missing maximum.
        if (maxHealth == null || maxHealth.getValue() <= 0) {
            return;
        }

        // Bands: above 0.6 is phase 1, above 0.3 up to 0.6 is phase 2, 0.3 and below is phase 3.
        // For example 550/1000 = 0.55 gives 2, and 300/1000 = 0.3 gives 3; healing can move the
        // phase back down.
        double ratio = entity.getHealth() / maxHealth.getValue();
        int newPhase;
        if (ratio <= 0.3) {
            newPhase = 3;
        } else if (ratio <= 0.6) {
            newPhase = 2;
        } else {
            newPhase = 1;
        }

        if (newPhase != phase) {
            phase = newPhase;
            onPhaseChange(phase);
        }
    }

    private void updateEnrage() {
        // Floored at 60 seconds, so a smaller configured value still waits a minute; the default
        // is 900.
        int enrageSeconds = Math.max(60, plugin.getConfig().getInt("enrageTimerSeconds", 900));
        long elapsed = (System.currentTimeMillis() - spawnedAt) / 1000L;
        // The metadata flag makes the enrage announcement fire once per entity.
        if (elapsed >= enrageSeconds && !entity.hasMetadata("md_enraged")) {
            entity.setMetadata("md_enraged", new FixedMetadataValue(plugin, true));
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.2f, 0.5f);
            for (Player player : getAlivePartyPlayers()) {
                player.sendMessage("Boss enrage activated: +50% outgoing damage.");
            }
        }
    }

    protected abstract void runBehaviour();

    protected void onPhaseChange(int phase) {
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 1.0f, 1.2f);
        entity.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, entity.getLocation().add(0, 1.5, 0), 2, 0.4, 0.4, 0.4, 0.02);
        for (Player player : getAlivePartyPlayers()) {
            player.sendMessage("Boss phase " + phase + " started.");
        }
    }

    /**
     * Checks and arms in one call: a true result already records the next ready time, so call it
     * only when the ability will fire. For example, 8 seconds is 160 ticks, and if the scaler
     * returns 160 the key is blocked for 8000 ms.
     */
    protected boolean cooldownReady(String key, int cooldownSeconds) {
        long now = System.currentTimeMillis();
        // Unknown keys read 0, so each ability's first check passes.
        long readyAt = cooldowns.getOrDefault(key, 0L);
        if (now < readyAt) {
            return false;
        }
        // Scaled in ticks, then converted back to milliseconds (50 ms per tick)
        int adjustedTicks = difficultyScaler.adjustCooldownTicks(cooldownSeconds * 20, instance.getTier());
        long adjustedMs = adjustedTicks * 50L;
        cooldowns.put(key, now + adjustedMs);
        return true;
    }

    /**
     * Builds a new list on every call; an empty list when the party is gone.
     */
    protected List<Player> getAlivePartyPlayers() {
        ArrayList<Player> players = new ArrayList<>();
        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party == null) {
            return players;
        }
        for (UUID uuid : party.getMembers()) {
            Player player = Bukkit.getPlayer(uuid);
            // Skips members who are offline, dead or not resolvable to a player.
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;
            }
            // Only players in the instance world count, which also keeps the distance checks below
            // within one world.
            if (!player.getWorld().equals(instance.getWorld())) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    /**
     * Squared distances avoid a square root. Damage is floored at 1 and credited to the boss. The
     * centre is expected in the instance world, since distanceSquared throws across worlds.
     */
    protected void damagePlayersInRadius(Location center, double radius, double damage) {
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSq) {
                player.damage(Math.max(1, damage), entity);
            }
        }
    }

    protected void pushPlayers(Location center, double radius, double strength) {
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (!(player.getLocation().distanceSquared(center) <= radiusSq)) {
                continue;
            }
            // Horizontal offset plus a fixed 0.2 lift, normalised, then scaled. For example, a
            // player 3 blocks east gets about (0.998, 0.066, 0) times strength. A player standing
            // exactly on the centre is pushed straight up.
            Vector away = new Vector(
                    player.getLocation().getX() - center.getX(),
                    0.2,
                    player.getLocation().getZ() - center.getZ()
            ).normalize().multiply(strength);
            // Replaces the player's velocity rather than adding to it.
            player.setVelocity(away);
        }
    }

    protected void spawnCircle(Location center, Particle particle, double radius, int points) {
        ParticleUtil.circle(center.getWorld(), center, particle, radius, points, 0.1);
    }

    protected void handleDeathIfNeeded() {
        if (deadHandled) {
            return;
        }
        // The flag is set before any side effect, so a repeated call from tick or a subclass
        // returns at once.
        deadHandled = true;

        // Falls back to the configured boss location when there is no entity.
        Location location = entity == null ? instance.getBossLocation() : entity.getLocation();
        if (location != null && location.getWorld() != null) {
            location.getWorld().playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 1.0f);
            ParticleUtil.spiral(location.getWorld(), location.clone().add(0, 1, 0), Particle.TOTEM, 2.2, 4.0, 4, 80);
        }

        Party party = partySystem.getPartyById(instance.getPartyId());
        // Loot needs a party, but the instance is completed either way.
        if (party != null) {
            lootManager.distributeBossLoot(instance, party);
        }
        instanceManager.completeInstance(instance.getInstanceId());
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BossType getBossType() {
        return bossType;
    }

    public double getScaledDamage() {
        return scaledDamage;
    }
}
