// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;

/**
 * An in-memory world: blocks that were set, over a flat ground (grass at y 64, dirt, stone, bedrock
 * at y -64), and the entities and players in it. Particles, sounds and lightning effects do nothing.
 */
public class World {

    public static final int GROUND_Y = 64;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, List<Entity>> unloadedChunks = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private Location spawn = new Location(this, 0.5, GROUND_Y + 1, 0.5);
    private long time;
    private boolean storm;

    /** Stand-in: worlds are made by the server (Server.createWorld / WorldCreator.createWorld). */
    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Stand-in internal for Block: the type at a position. */
    public Material getBlockType(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) {
            return set;
        }
        if (y > GROUND_Y || y < -64) {
            return Material.AIR;
        }
        return y == GROUND_Y ? Material.GRASS_BLOCK : y >= GROUND_Y - 3 ? Material.DIRT : y > -64 ? Material.STONE : Material.BEDROCK;
    }

    /** Stand-in internal for Block. */
    public void setBlockType(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
    }

    /** Stand-in extra: every block of the type that was set in this world (the flat ground is not listed). */
    public List<Block> findBlocks(Material type) {
        List<Block> found = new ArrayList<>();
        blocks.forEach((key, material) -> {
            if (material == type) {
                found.add(new Block(this, (int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38)));
            }
        });
        return found;
    }

    private static long key(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> living = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity l) {
                living.add(l);
            }
        }
        return living;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player p && p.isOnline()) {
                players.add(p);
            }
        }
        return players;
    }

    /** Entities whose position lies in the box of half-sizes dx, dy, dz around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            // Only the entity's position is tested here, whereas Bukkit tests each entity's
            // bounding box against the box.
            if (Math.abs(at.getX() - location.getX()) <= dx && Math.abs(at.getY() - location.getY()) <= dy
                    && Math.abs(at.getZ() - location.getZ()) <= dz) {
                near.add(entity);
            }
        }
        return near;
    }

    /** A Zombie for the zombie kinds, a LivingEntity for other living types, a plain Entity otherwise. */
    public Entity spawnEntity(Location location, EntityType type) {
        if (type == null || type == EntityType.UNKNOWN || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        Entity entity;
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED || type == EntityType.ZOMBIE_VILLAGER) {
            entity = new Zombie(type, at);
        } else if (type.isAlive()) {
            entity = new LivingEntity(type, at);
        } else {
            entity = new Entity(type, at);
        }
        entities.add(entity);
        return entity;
    }

    /** Stand-in internal: an entity or player enters this world. */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /** Stand-in internal: an entity or player leaves this world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Stores the entities of the 16 x 16 chunk (players aside) and takes them out of the world until
     * the chunk is loaded again; false with a player in it or when it is unloaded already.
     */
    public boolean unloadChunk(int x, int z) {
        List<Entity> stored = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z) {
                if (entity instanceof Player) {
                    return false;
                }
                stored.add(entity);
            }
        }
        if (unloadedChunks.putIfAbsent(key(x, 0, z), stored) != null) {
            return false;
        }
        for (Entity entity : stored) {
            entity.setLoaded(false);
            entities.remove(entity);
        }
        return true;
    }

    /** Brings back the entities stored when the chunk was unloaded. */
    public void loadChunk(int x, int z) {
        List<Entity> stored = unloadedChunks.remove(key(x, 0, z));
        if (stored != null) {
            for (Entity entity : stored) {
                entity.setLoaded(true);
                entities.add(entity);
            }
        }
    }

    /**
     * These methods do nothing here, while Bukkit sends the particles, sounds and lightning to
     * nearby players.
     */
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                              double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                                  T data) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                                  double extra, T data) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void strikeLightningEffect(Location location) {
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        // Every value is stored and true returned here, while Bukkit returns false when the rule
        // cannot be set.
        gameRules.put(rule, value);
        return true;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
