/*
 * Holds the state of one running dungeon: identity data fixed at construction, boss placement
 * filled in later through setters, a completion flag with its timestamp, a death counter, and
 * per-player combat totals created on first lookup. Room and stats collections are handed out as
 * copies, so callers cannot add or remove entries, but the contained room and stats objects are
 * shared. Elapsed time runs from construction until completion, or until now while the run is
 * still open.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.DungeonTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class DungeonInstance {
    private final String instanceId;
    private final UUID partyId;
    private final DungeonTier tier;
    private final World world;
    private final List<DungeonRoom> rooms;
    private final boolean hardMode;
    private final long createdTime;
    private final long timeLimitSeconds;

    private Location startLocation;
    private Location bossLocation;
    private UUID bossEntityId;
    private String bossType;

    private boolean completed;
    private long completedAt;
    private int deathCount;

    private final Map<UUID, PlayerCombatStats> combatStats;

    public DungeonInstance(String instanceId,
                           UUID partyId,
                           DungeonTier tier,
                           World world,
                           List<DungeonRoom> rooms,
                           boolean hardMode,
                           long timeLimitSeconds) {
        this.instanceId = instanceId;
        this.partyId = partyId;
        this.tier = tier;
        this.world = world;
        // Copies the list so later changes to the caller's list leave this instance's rooms
        // unchanged.
        this.rooms = new ArrayList<>(rooms);
        this.hardMode = hardMode;
        // Milliseconds at construction; both getElapsedSeconds and the manager's timeout check
        // measure from this value.
        this.createdTime = System.currentTimeMillis();
        this.timeLimitSeconds = timeLimitSeconds;
        this.completed = false;
        this.completedAt = 0L;
        this.deathCount = 0;
        this.combatStats = new HashMap<>();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public DungeonTier getTier() {
        return tier;
    }

    public World getWorld() {
        return world;
    }

    public List<DungeonRoom> getRooms() {
        // Returns a new list each call; adding or removing through it does not affect the
        // instance, though the rooms are the same objects.
        return new ArrayList<>(rooms);
    }

    public boolean isHardMode() {
        return hardMode;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getTimeLimitSeconds() {
        return timeLimitSeconds;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }

    public void setBossLocation(Location bossLocation) {
        this.bossLocation = bossLocation;
    }

    public UUID getBossEntityId() {
        return bossEntityId;
    }

    public void setBossEntityId(UUID bossEntityId) {
        this.bossEntityId = bossEntityId;
    }

    public String getBossType() {
        return bossType;
    }

    public void setBossType(String bossType) {
        this.bossType = bossType;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * The timestamp is taken only when set to true, and again on every later true; setting false
     * keeps the old completedAt, so read it only while isCompleted is true.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            this.completedAt = System.currentTimeMillis();
        }
    }

    public long getCompletedAt() {
        return completedAt;
    }

    /**
     * The end point freezes at completedAt once completed, and the result never drops below 1.
     * Example: created at 10000 ms, completed at 10400 gives 400 / 1000 = 0, raised to 1;
     * completed at 75500 gives 65.
     */
    public long getElapsedSeconds() {
        long end = completed ? completedAt : System.currentTimeMillis();
        return Math.max(1L, (end - createdTime) / 1000L);
    }

    public int getDeathCount() {
        return deathCount;
    }

    public void incrementDeathCount() {
        deathCount++;
    }

    public PlayerCombatStats getCombatStats(UUID playerId) {
        // Even a read adds a zeroed entry for an unknown player, so that player then shows up in
        // the snapshot.
        return combatStats.computeIfAbsent(playerId, ignored -> new PlayerCombatStats());
    }

    public Map<UUID, PlayerCombatStats> getCombatStatsSnapshot() {
        // Shallow copy: the map is new but its values are the same mutable stats objects.
        return new HashMap<>(combatStats);
    }

    /**
     * Running totals for one player in one instance, changed only through the add and increment
     * methods.
     */
    public static class PlayerCombatStats {
        private double damageDealt;
        private double healingDone;
        private double damageTaken;
        private int deaths;
        private int kills;

        public double getDamageDealt() {
            return damageDealt;
        }

        public void addDamageDealt(double amount) {
            // Negative amounts are clamped to zero, so totals only grow; adding -5 leaves the
            // value as it was. The two methods below follow the same rule.
            this.damageDealt += Math.max(0.0D, amount);
        }

        public double getHealingDone() {
            return healingDone;
        }

        public void addHealingDone(double amount) {
            this.healingDone += Math.max(0.0D, amount);
        }

        public double getDamageTaken() {
            return damageTaken;
        }

        public void addDamageTaken(double amount) {
            this.damageTaken += Math.max(0.0D, amount);
        }

        public int getDeaths() {
            return deaths;
        }

        public void incrementDeaths() {
            this.deaths++;
        }

        public int getKills() {
            return kills;
        }

        public void incrementKills() {
            this.kills++;
        }
    }
}
