/*
 * Names the six boss kinds; fromString turns text into one of them.
 */
package com.example.mythicdungeons.boss;

import java.util.Locale;

public enum BossType {
    INFERNAL_TITAN,
    FROST_QUEEN,
    SHADOW_REAPER,
    STORM_HERALD,
    NATURE_GUARDIAN,
    VOID_BEHEMOTH;

    /**
     * Case-insensitive after trimming, so " frost_queen " gives FROST_QUEEN; null, blank or
     * unknown text gives INFERNAL_TITAN.
     */
    public static BossType fromString(String input) {
        if (input == null || input.isBlank()) {
            return INFERNAL_TITAN;
        }
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (BossType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return INFERNAL_TITAN;
    }
}
