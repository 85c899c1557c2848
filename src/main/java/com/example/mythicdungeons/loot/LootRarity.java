package com.example.mythicdungeons.loot;

import java.util.Locale;

public enum LootRarity {
    COMMON,
    RARE,
    EPIC,
    LEGENDARY;

    /**
     * Trimmed and case-insensitive. Null, blank or unrecognized input yields COMMON rather than
     * an error.
     */
    public static LootRarity fromString(String input) {
        if (input == null || input.isBlank()) {
            return COMMON;
        }
        // Locale.ROOT keeps the upper-casing independent of the server locale, so "epic" maps to
        // EPIC even under a Turkish locale.
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (LootRarity rarity : values()) {
            if (rarity.name().equals(normalized)) {
                return rarity;
            }
        }
        return COMMON;
    }
}
