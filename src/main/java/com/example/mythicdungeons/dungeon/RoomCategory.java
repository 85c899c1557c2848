/*
 * Room kinds a DungeonRoom carries, from START through BOSS.
 */
package com.example.mythicdungeons.dungeon;

public enum RoomCategory {
    START,
    CORRIDOR,
    NORMAL,
    TREASURE,
    TRAP,
    BOSS
}
