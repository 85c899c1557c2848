package com.example.mythicdungeons.dungeon;

/**
 * Difficulty tiers in ascending order; the level (1 to 5) drives scaling, loot and rewards.
 */
public enum DungeonTier {
    /**
     * Declaration order matches level, so ordinal() plus one equals getLevel().
     */
    NOVICE(1),
    APPRENTICE(2),
    EXPERT(3),
    MASTER(4),
    LEGENDARY(5);

    private final int level;

    DungeonTier(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
