package com.example.mythicdungeons.scale;

import com.example.mythicdungeons.dungeon.DungeonTier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scales boss health, boss damage and ability cooldowns by party size, tier level and hard mode.
 * Growth is linear: each player after the first and each tier level after the first adds its
 * configured fraction of the base.
 */
public class DifficultyScaler {
    // Fixed rather than configured, because /dungeon preview tells players these exact values.
    private static final double HARD_MODE_HEALTH = 2.0D;
    private static final double HARD_MODE_DAMAGE = 1.5D;

    private final JavaPlugin plugin;

    private double healthPerExtraPlayer;
    private double healthPerTier;
    private double damagePerExtraPlayer;
    private double damagePerTier;
    private double cooldownReductionPerTier;
    private double minCooldownFactor;
    private double maxBossHealth;

    /**
     * Settings are loaded here, so every calculation has values even before any reload.
     */
    public DifficultyScaler(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Negative rates are read as 0, the cooldown floor is kept between 0.1 and 1, and the health
     * cap is at least 1.
     */
    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        // Rates are clamped to at least 0, so for tier levels of 1 or more no factor drops below
        // 1. Health and damage then never fall under their base.
        healthPerExtraPlayer = Math.max(0D, cfg.getDouble("scaling.healthPerExtraPlayer", 0.5D));
        healthPerTier = Math.max(0D, cfg.getDouble("scaling.healthPerTier", 0.25D));
        damagePerExtraPlayer = Math.max(0D, cfg.getDouble("scaling.damagePerExtraPlayer", 0.1D));
        damagePerTier = Math.max(0D, cfg.getDouble("scaling.damagePerTier", 0.2D));
        cooldownReductionPerTier = Math.max(0D, cfg.getDouble("scaling.cooldownReductionPerTier", 0.1D));
        // A floor of at least 0.1 keeps the factor positive. A floor above 1 would lengthen
        // cooldowns at every tier.
        minCooldownFactor = Math.min(1D, Math.max(0.1D, cfg.getDouble("scaling.minCooldownFactor", 0.4D)));
        // The server clamps max health to its attribute limit (2048 by default in spigot.yml) and
        // setHealth above that limit throws, so scaled health must not pass it.
        maxBossHealth = Math.max(1D, cfg.getDouble("scaling.maxBossHealth", 2048D));
    }

    /**
     * With the defaults, 400 base health for 4 players at EXPERT gives 400 * 2.5 * 1.5 = 1500; hard
     * mode would double it to 3000, which the cap brings down to 2048.
     */
    public double calculateBossHealth(double base, int partySize, DungeonTier tier, boolean hardMode) {
        double health = base * scale(partySize, tier, healthPerExtraPlayer, healthPerTier);
        // The cap is applied after the hard-mode factor. Capping first would let hard mode double
        // an already capped value past the limit.
        return Math.min(maxBossHealth, hardMode ? health * HARD_MODE_HEALTH : health);
    }

    public double calculateDamage(double base, int partySize, DungeonTier tier, boolean hardMode) {
        double damage = base * scale(partySize, tier, damagePerExtraPlayer, damagePerTier);
        // Damage has no cap, unlike health.
        return hardMode ? damage * HARD_MODE_DAMAGE : damage;
    }

    /**
     * Each tier level after the first removes its fraction of the cooldown, but never more than
     * down to the floor factor: with the defaults 200 ticks stay 200 at NOVICE and become 120 at
     * LEGENDARY.
     */
    public int adjustCooldownTicks(int ticks, DungeonTier tier) {
        // The floor stops the factor from reaching zero or going negative at high levels. With a
        // reduction of 0.3 at level 5, 1 - 1.2 = -0.2 is raised to the floor of 0.4.
        double factor = Math.max(minCooldownFactor, 1D - cooldownReductionPerTier * (tier.getLevel() - 1));
        return (int) Math.round(ticks * factor);
    }

    /**
     * Player and tier growth multiply. With the health defaults, 4 players at level 3 give (1 +
     * 0.5 * 3) * (1 + 0.25 * 2) = 2.5 * 1.5 = 3.75.
     */
    private double scale(int partySize, DungeonTier tier, double perPlayer, double perTier) {
        // A party size of 0 or less counts as one player, so it never lowers the factor below 1.
        int extraPlayers = Math.max(1, partySize) - 1;
        return (1D + perPlayer * extraPlayers) * (1D + perTier * (tier.getLevel() - 1));
    }
}
