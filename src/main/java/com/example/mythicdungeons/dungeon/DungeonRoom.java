package com.example.mythicdungeons.dungeon;

import org.bukkit.Location;

/**
 * One cell of a generated dungeon grid. Category and template can change while the generator
 * assigns special rooms; the world location is set once the room is placed.
 */
public class DungeonRoom {
    private String templateId;
    private RoomCategory category;
    /**
     * Grid coordinates are fixed at construction, unlike category and template, which the
     * generator may reassign.
     */
    private final int gridX;
    private final int gridZ;
    /**
     * Null until the room has been placed in the world, so readers before placement get null.
     */
    private Location worldLocation;

    public DungeonRoom(String templateId, RoomCategory category, int gridX, int gridZ) {
        this.templateId = templateId;
        this.category = category;
        this.gridX = gridX;
        this.gridZ = gridZ;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public RoomCategory getCategory() {
        return category;
    }

    public void setCategory(RoomCategory category) {
        this.category = category;
    }

    public int getGridX() {
        return gridX;
    }

    public int getGridZ() {
        return gridZ;
    }

    public Location getWorldLocation() {
        return worldLocation;
    }

    public void setWorldLocation(Location worldLocation) {
        this.worldLocation = worldLocation;
    }
}
