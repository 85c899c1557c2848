/*
 * Carries a generated dungeon's rooms and its start and boss locations from the generator to
 * whoever builds the run; the fields are final, but the room list is kept as given, not copied.
 */
package com.example.mythicdungeons.dungeon;

import java.util.List;

import org.bukkit.Location;

/**
 * Result of DungeonGenerator.generateDungeon: the placed rooms and the two spawn points.
 */
public class GeneratedDungeon {
    private final List<DungeonRoom> rooms;
    private final Location startLocation;
    private final Location bossLocation;

    public GeneratedDungeon(List<DungeonRoom> rooms, Location startLocation, Location bossLocation) {
        this.rooms = rooms;
        this.startLocation = startLocation;
        this.bossLocation = bossLocation;
    }

    public List<DungeonRoom> getRooms() {
        return rooms;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }
}
