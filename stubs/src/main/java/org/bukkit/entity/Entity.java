// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Entity {

    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private int fireTicks;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private String customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean glowing;
    protected boolean dead;
    private boolean loaded = true;

    /** Stand-in: entities are made by World.spawnEntity and the server. */
    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity, into another world if the location is in one. */
    public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null) {
            throw new IllegalArgumentException("Cannot teleport to a location without a world");
        }
        World from = getWorld();
        if (from != to.getWorld()) {
            if (from != null) {
                from.removeEntity(this);
            }
            to.getWorld().addEntity(this);
        }
        location = to.clone();
        // Always true here, but on Bukkit teleport returns false for a removed entity or one with
        // passengers.
        return true;
    }

    public void remove() {
        dead = true;
        if (getWorld() != null) {
            getWorld().removeEntity(this);
        }
    }

    /** As on Paper, an entity whose chunk unloaded counts as removed: dead and not valid. */
    public boolean isDead() {
        return dead || !loaded;
    }

    public boolean isValid() {
        return !dead && loaded;
    }

    /** Stand-in internal for World: the entity's chunk was unloaded or loaded again. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        // Stored as given here, while Bukkit rejects a non-finite vector with
        // IllegalArgumentException.
        this.velocity = velocity.clone();
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    /** Replaces the value the same plug-in set under the key before. */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        }
    }

    /** Paper's name setter; kept as the legacy text of the component (with its colour codes). */
    public void customName(Component name) {
        // Only text content is kept, so a colour given as a style or a translatable part is lost,
        // while Paper's getCustomName gives styles as legacy codes.
        this.customName = name == null ? null : plainText(name);
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    /** Other entities in the same world within the box of half-sizes dx, dy, dz. */
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        near.remove(this);
        return near;
    }

    /** The custom name if set, else the type's name in words ("Wither Skeleton"). */
    public String getName() {
        if (customName != null) {
            return customName;
        }
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Stand-in internal: one game tick (fire burns down). */
    public void tick() {
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    /** Stand-in internal: fires an event on the running server, if any. */
    protected static void fire(Event event) {
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    private static String plainText(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent t) {
            text.append(t.content());
        }
        for (Component child : component.children()) {
            text.append(plainText(child));
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + uuid + "}";
    }
}
