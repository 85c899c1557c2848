package com.example.mythicdungeons.reward;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Completion rewards: dungeon tokens for every party member, and the achievements kept in
 * storage. Settings are read on each completion, so a config reload applies to the next run.
 */
public class RewardCalculator {
    private final JavaPlugin plugin;
    private final DataStorage dataStorage;

    public RewardCalculator(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
    }

    /**
     * Offline members get their tokens and achievements too; only online members are told. With
     * the defaults, a hard EXPERT run without deaths in under half the time limit gives
     * 50 * 3 * 1.5 + 50 + 50 = 325 tokens.
     */
    public void applyCompletionRewards(DungeonInstance instance, Party party) {
        if (instance == null || party == null) {
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        int level = instance.getTier().getLevel();
        boolean flawless = instance.getDeathCount() == 0;
        // "Fast" means finishing within the configured share of the tier's time limit.
        boolean fast = instance.getElapsedSeconds() <= instance.getTimeLimitSeconds() * cfg.getDouble("rewards.fastClearFraction", 0.5D);

        // The hard-mode multiplier below scales only this per-level part. The flat no-death and
        // fast-clear bonuses are added after it, so they stay unmultiplied.
        double tokens = cfg.getInt("rewards.baseTokensPerLevel", 50) * level;
        if (instance.isHardMode()) {
            tokens *= cfg.getDouble("rewards.hardModeMultiplier", 1.5D);
        }
        if (flawless) {
            tokens += cfg.getInt("rewards.noDeathBonus", 50);
        }
        if (fast) {
            tokens += cfg.getInt("rewards.fastClearBonus", 50);
        }
        // Rounded to the nearest token rather than truncated. For example, a multiplier of 1.25 on
        // 50 gives 62.5, which pays 63.
        int total = (int) Math.round(tokens);

        String tierName = instance.getTier().name();
        for (UUID memberId : party.getMembers()) {
            // Tokens are paid before the online check, so members who are offline still receive
            // them.
            dataStorage.addTokens(memberId, total);
            Player player = Bukkit.getPlayer(memberId);
            // A member who is not online counts as offline here. Passing null keeps grant from
            // sending them anything.
            if (player != null && !player.isOnline()) {
                player = null;
            }
            if (player != null) {
                player.sendMessage(ChatColor.GOLD + "Dungeon cleared! You earned " + total + " Dungeon Tokens"
                        + (instance.isHardMode() ? " (hard mode)" : "")
                        + (flawless ? " (no deaths)" : "")
                        + (fast ? " (fast clear)" : "") + ".");
            }
            // The key is lower-cased with Locale.ROOT so it does not change with the server's
            // locale. The title keeps the upper-case tier name, as in "First NOVICE Clear".
            grant(memberId, player, "first_clear_" + tierName.toLowerCase(Locale.ROOT), "First " + tierName + " Clear");
            if (flawless) {
                grant(memberId, player, "flawless_run", "Flawless Run");
            }
            if (instance.isHardMode()) {
                grant(memberId, player, "hard_mode_clear", "Hard Mode Conqueror");
            }
        }
    }

    /**
     * Grants and announces an achievement the player does not hold yet; player is null when
     * offline.
     */
    private void grant(UUID playerId, Player player, String achievement, String title) {
        // Checked first so a repeated clear neither grants nor announces the same achievement
        // twice.
        if (dataStorage.hasAchievement(playerId, achievement)) {
            return;
        }
        dataStorage.grantAchievement(playerId, achievement);
        if (player != null) {
            player.sendMessage(ChatColor.LIGHT_PURPLE + "Achievement unlocked: " + title);
        }
    }
}
