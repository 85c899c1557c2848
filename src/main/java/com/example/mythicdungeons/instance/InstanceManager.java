/*
 * Creates, tracks and tears down dungeon instances, each inside a freshly created world. A
 * leader's request is built at once or, when the active count has reached the cap, queued; one
 * repeating task takes one queued request per run and another closes instances older than the
 * timeout. Two concurrent maps link instance IDs to instances and players to instance IDs, and
 * closeInstance clears both, stops bosses in the world, moves players to the first loaded world's
 * spawn and deletes the world folder. start must be called for either task to run, and bosses are
 * spawned or stopped only after setBossManager has supplied a manager.
 */
package com.example.mythicdungeons.instance;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.CustomBoss;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.GeneratedDungeon;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class InstanceManager {
    private final JavaPlugin plugin;
    private final DungeonGenerator dungeonGenerator;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final RewardCalculator rewardCalculator;
    /**
     * An instance is present from its registration in createInstanceNow until closeInstance
     * removes it.
     */
    private final Map<String, DungeonInstance> activeInstances;
    /**
     * Maps each player to the instance they count as inside; many players can point at one
     * instance.
     */
    private final Map<UUID, String> playerInstance;
    /**
     * Pending creation requests in arrival order; every access synchronizes on the queue itself
     * since the list does not synchronize on its own.
     */
    private final Queue<CreateRequest> queue;

    private BossManager bossManager;
    private int maxActiveInstances;
    private int timeoutMinutes;
    private String worldPrefix;

    /**
     * -1 means no task is scheduled; stop relies on this to skip cancelling.
     */
    private int queueTaskId = -1;
    private int cleanupTaskId = -1;

    public InstanceManager(JavaPlugin plugin,
                           DungeonGenerator dungeonGenerator,
                           PartySystem partySystem,
                           DataStorage dataStorage,
                           RewardCalculator rewardCalculator) {
        this.plugin = plugin;
        this.dungeonGenerator = dungeonGenerator;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.rewardCalculator = rewardCalculator;
        this.activeInstances = new ConcurrentHashMap<String, DungeonInstance>();
        this.playerInstance = new ConcurrentHashMap<UUID, String>();
        this.queue = new LinkedList<CreateRequest>();
        reloadConfig();
    }

    public void setBossManager(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    public void reloadConfig() {
        // Floors apply: a configured cap of 0 becomes 1 and a timeout of 3 minutes becomes 5.
        // Already scheduled task intervals are not changed here.
        this.maxActiveInstances = Math.max(1, plugin.getConfig().getInt("maxActiveInstances", 10));
        this.timeoutMinutes = Math.max(5, plugin.getConfig().getInt("instanceTimeoutMinutes", 60));
        this.worldPrefix = plugin.getConfig().getString("instanceWorldPrefix", "md_instance_");
    }

    public synchronized void start() {
        // Cancelling first means a second call to start replaces the repeating tasks instead of
        // doubling them.
        stop();

        // Intervals in ticks with floors of 40 and 100; the first runs come after fixed delays of
        // 40 and 100 ticks.
        int queueCheckTicks = Math.max(40, plugin.getConfig().getInt("cleanup.queueCheckTicks", 100));
        int instanceCheckTicks = Math.max(100, plugin.getConfig().getInt("cleanup.instanceCheckTicks", 200));

        queueTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::processQueue, 40L, queueCheckTicks);
        cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::cleanupExpiredInstances, 100L, instanceCheckTicks);
    }

    public synchronized void stop() {
        if (queueTaskId != -1) {
            Bukkit.getScheduler().cancelTask(queueTaskId);
            queueTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
    }

    /**
     * Order of checks: a leader without a party gets one, only the leader may start, a party holds
     * at most one instance, and a full server queues the request instead of refusing it.
     */
    public void requestCreateDungeon(Player leader, DungeonTier tier, boolean hardMode) {
        if (leader == null) {
            return;
        }

        Party party = partySystem.getParty(leader.getUniqueId());
        if (party == null) {
            party = partySystem.createParty(leader);
        }
        if (party == null) {
            leader.sendMessage("Could not create party for dungeon.");
            return;
        }
        if (!party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage("Only the party leader can start a dungeon.");
            return;
        }

        // Checked before capacity, so a party that already has an instance is never added to the
        // queue.
        if (getInstanceByParty(party.getPartyId()) != null) {
            leader.sendMessage("Your party already has an active dungeon instance.");
            return;
        }

        if (activeInstances.size() >= maxActiveInstances) {
            // Refuses a second queue entry for the same party, so the queue holds at most one
            // request per party when this check succeeds.
            if (isPartyQueued(party.getPartyId())) {
                leader.sendMessage("Your party is already queued for dungeon generation.");
                return;
            }

            synchronized (queue) {
                queue.add(new CreateRequest(leader.getUniqueId(), party.getPartyId(), tier, hardMode));
            }
            leader.sendMessage("All dungeon instances are currently busy. Your party was queued.");
            return;
        }

        createInstanceNow(party, tier, hardMode, leader);
    }

    /**
     * Takes at most one request per run and only while under the cap, so a backlog of three drains
     * over at least three queue intervals. A request whose party is gone, already has an instance,
     * or has no online member is discarded and not put back.
     */
    private void processQueue() {
        if (activeInstances.size() >= maxActiveInstances) {
            return;
        }

        CreateRequest request;
        synchronized (queue) {
            request = queue.poll();
        }
        if (request == null) {
            return;
        }

        Party party = partySystem.getPartyById(request.partyId);
        if (party == null) {
            return;
        }

        if (getInstanceByParty(request.partyId) != null) {
            return;
        }

        // Fall back to any online member when the leader is offline
        Player leader = Bukkit.getPlayer(party.getLeader());
        if (leader == null || !leader.isOnline()) {
            for (UUID memberId : party.getMembers()) {
                Player online = Bukkit.getPlayer(memberId);
                if (online != null && online.isOnline()) {
                    leader = online;
                    break;
                }
            }
        }

        if (leader == null || !leader.isOnline()) {
            return;
        }

        createInstanceNow(party, request.tier, request.hardMode, leader);
    }

    private void createInstanceNow(Party party, DungeonTier tier, boolean hardMode, Player feedbackPlayer) {
        // The ID is the first eight characters of a random UUID, lowercased, and the world name is
        // the prefix plus that ID, such as the default prefix followed by eight hex characters.
        String instanceId = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        String worldName = worldPrefix + instanceId;

        // World creation and teleporting go through the main server thread. The instance becomes
        // visible in activeInstances only after the task runs, so the capacity check can let
        // requests of several parties through before any of them are counted.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A second request of the party from the same tick finds the first one registered.
            if (getInstanceByParty(party.getPartyId()) != null) {
                feedbackPlayer.sendMessage("Your party already has an active dungeon instance.");
                return;
            }
            try {
                WorldCreator creator = new WorldCreator(worldName);
                creator.type(WorldType.NORMAL);
                creator.generateStructures(false);
                World world = creator.createWorld();

                if (world == null) {
                    feedbackPlayer.sendMessage("Failed to create instance world.");
                    return;
                }

                world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
                world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
                world.setTime(18000L);
                world.setStorm(false);

                GeneratedDungeon generated = dungeonGenerator.generateDungeon(world, tier);
                DungeonGenerator.TierDefinition definition = dungeonGenerator.getTierDefinition(tier);
                // When the generator has no definition for the tier, the time limit falls back to
                // 1200 seconds.
                DungeonInstance instance = new DungeonInstance(
                    instanceId,
                    party.getPartyId(),
                    tier,
                    world,
                    generated.getRooms(),
                    hardMode,
                    definition == null ? 1200L : definition.getTimeLimitSeconds()
                );
                instance.setStartLocation(generated.getStartLocation());
                instance.setBossLocation(generated.getBossLocation());
                // Registered before teleporting and spawning the boss, so a failure in those later
                // steps finds the ID present and leaves the world to the timeout.
                activeInstances.put(instanceId, instance);

                // Every member is mapped, offline ones included, which makes leaveInstance count
                // them as still inside; only online members are teleported.
                for (UUID memberId : party.getMembers()) {
                    playerInstance.put(memberId, instanceId);
                }

                for (UUID memberId : party.getMembers()) {
                    Player player = Bukkit.getPlayer(memberId);
                    if (player != null && player.isOnline()) {
                        player.teleport(instance.getStartLocation());
                        player.sendMessage("Entering dungeon instance " + instanceId + " [" + tier.name() + "]");
                    }
                }

                // Storage records the new instance only after players have been moved in; the boss
                // is spawned last.
                dataStorage.saveDungeonCreated(instance);

                if (bossManager != null) {
                    bossManager.spawnBossForInstance(instance);
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create dungeon instance.", ex);
                feedbackPlayer.sendMessage("An error occurred while generating the dungeon.");
                // A world made before the failure is dropped, unless the instance already runs in
                // it (the timeout closes that one).
                if (!activeInstances.containsKey(instanceId)) {
                    unloadAndDeleteWorld(Bukkit.getWorld(worldName));
                }
            }
        });
    }

    /**
     * Rejoin path: requires a registered instance with a start location and that the player's
     * current party owns it, then remaps and teleports the player.
     */
    public boolean enterInstance(Player player, String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.getStartLocation() == null) {
            return false;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            return false;
        }

        playerInstance.put(player.getUniqueId(), instanceId);
        player.teleport(instance.getStartLocation());
        return true;
    }

    public boolean leaveInstance(Player player) {
        // The mapping is removed before any other check, so even when the instance is already gone
        // the player ends up unmapped while false is returned.
        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return false;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return false;
        }

        // The first entry of the server's world list serves as the main world; with no worlds the
        // player is not moved.
        World mainWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (mainWorld != null) {
            player.teleport(mainWorld.getSpawnLocation());
        }

        // When no party member remains mapped to this instance it is closed as ABANDONED; with no
        // party found the instance stays open.
        Party party = partySystem.getParty(player.getUniqueId());
        if (party != null) {
            boolean anyInside = false;
            for (UUID memberId : party.getMembers()) {
                if (instanceId.equals(playerInstance.get(memberId))) {
                    anyInside = true;
                    break;
                }
            }
            if (!anyInside) {
                closeInstance(instanceId, "ABANDONED");
            }
        }

        return true;
    }

    /**
     * Unlike leaveInstance, only members who are online and mapped keep the instance open, so
     * offline members still mapped do not prevent an ABANDONED close.
     */
    public void handlePlayerQuit(Player player) {
        if (player == null) {
            return;
        }

        String instanceId = playerInstance.remove(player.getUniqueId());
        if (instanceId == null) {
            return;
        }

        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null) {
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            return;
        }

        boolean anyOnlineInside = false;
        for (UUID memberId : party.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline() && instanceId.equals(playerInstance.get(memberId))) {
                anyOnlineInside = true;
                break;
            }
        }

        if (!anyOnlineInside) {
            closeInstance(instanceId, "ABANDONED");
        }
    }

    public DungeonInstance getInstanceByPlayer(UUID playerId) {
        String instanceId = playerInstance.get(playerId);
        if (instanceId == null) {
            return null;
        }
        return activeInstances.get(instanceId);
    }

    /**
     * Linear scan over active instances returning the first match; null for a null ID or no match.
     */
    public DungeonInstance getInstanceByParty(UUID partyId) {
        if (partyId == null) {
            return null;
        }

        for (DungeonInstance instance : activeInstances.values()) {
            if (partyId.equals(instance.getPartyId())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * The isCompleted guard makes repeat calls do nothing. Stats are saved for every current party
     * member, and getCombatStats gives zeroed entries to those who never recorded any; the tier
     * label gets a _HARD suffix in hard mode.
     */
    public void completeInstance(String instanceId) {
        DungeonInstance instance = activeInstances.get(instanceId);
        if (instance == null || instance.isCompleted()) {
            return;
        }

        instance.setCompleted(true);
        dataStorage.updateDungeonStatus(instanceId, "COMPLETED");
        dataStorage.recordCompletion(instance);

        Party party = partySystem.getPartyById(instance.getPartyId());
        if (party != null) {
            for (UUID memberId : party.getMembers()) {
                DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(memberId);
                dataStorage.saveParticipantStats(
                    instanceId,
                    memberId,
                    instance.getTier().name() + (instance.isHardMode() ? "_HARD" : ""),
                    stats.getKills(),
                    stats.getDeaths(),
                    stats.getDamageDealt(),
                    stats.getDamageTaken()
                );
            }

            rewardCalculator.applyCompletionRewards(instance, party);
            broadcastCombatSummary(instance, party);
        }

        // Closing waits 160 ticks so members can read the summary; if the instance was closed
        // meanwhile, closeInstance finds nothing and returns.
        Bukkit.getScheduler().runTaskLater(plugin, () -> closeInstance(instanceId, "COMPLETED"), 160L);
    }

    public void closeInstance(String instanceId, String finalStatus) {
        // Removing first makes the remaining steps run once per instance; later calls for the same
        // ID return here.
        DungeonInstance instance = activeInstances.remove(instanceId);
        if (instance == null) {
            return;
        }

        dataStorage.updateDungeonStatus(instanceId, finalStatus);
        // Bosses still alive in the world are stopped first; their AI would take an unloaded entity
        // for a kill and hand out boss loot.
        if (bossManager != null) {
            for (CustomBoss boss : bossManager.getActiveBosses()) {
                if (boss.getEntity() != null && boss.getEntity().getWorld().equals(instance.getWorld())) {
                    boss.stop();
                }
            }
        }

        // Drops every player mapped to this instance, including offline ones.
        playerInstance.entrySet().removeIf(entry -> instanceId.equals(entry.getValue()));
        World mainWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (mainWorld != null && instance.getWorld() != null) {
            // Players still in the world are moved out before the world is unloaded below.
            for (Player player : instance.getWorld().getPlayers()) {
                player.teleport(mainWorld.getSpawnLocation());
            }
        }

        unloadAndDeleteWorld(instance.getWorld());
    }

    public void clearAllInstances() {
        // IDs are copied first because closeInstance removes entries from the map being walked;
        // the queue is emptied after all instances are closed.
        ArrayList<String> ids = new ArrayList<String>(activeInstances.keySet());
        for (String id : ids) {
            closeInstance(id, "FORCED_CLOSED");
        }

        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Age counts from creation whether or not the run is completed. With the default 60 minutes
     * the limit is 3600000 ms, so an instance created 61 minutes ago is closed as TIMEOUT. IDs are
     * gathered before closing to avoid removing during iteration.
     */
    private void cleanupExpiredInstances() {
        long now = System.currentTimeMillis();
        // The long literals make the multiplication run in long arithmetic.
        long timeoutMillis = timeoutMinutes * 60L * 1000L;

        ArrayList<String> expired = new ArrayList<String>();
        for (DungeonInstance instance : activeInstances.values()) {
            if (now - instance.getCreatedTime() < timeoutMillis) {
                continue;
            }

            expired.add(instance.getInstanceId());
        }

        for (String id : expired) {
            closeInstance(id, "TIMEOUT");
        }
    }

    private void unloadAndDeleteWorld(World world) {
        if (world == null) {
            return;
        }

        String worldName = world.getName();
        // Unloads without saving; if the server refuses the unload, the files are kept and nothing
        // is deleted.
        boolean unloaded = Bukkit.unloadWorld(world, false);
        if (!unloaded) {
            plugin.getLogger().warning("Failed to unload instance world: " + worldName + ". Will keep files for safety.");
            return;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        deleteRecursively(worldFolder);
    }

    /**
     * Depth-first: children are deleted before their directory, which can only be removed once
     * empty. A failed delete is logged at fine level and the walk continues.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        if (!file.delete()) {
            plugin.getLogger().fine("Failed to delete: " + file.getAbsolutePath());
        }
    }

    private void broadcastCombatSummary(DungeonInstance instance, Party party) {
        // Only online members get the summary; looking up stats for a member without an entry adds
        // a zeroed one.
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                continue;
            }

            DungeonInstance.PlayerCombatStats stats = instance.getCombatStats(memberId);
            player.sendMessage("Run Summary [" + instance.getTier().name() + "]");
            player.sendMessage("Damage: " + String.format("%.1f", stats.getDamageDealt())
                + " | Healing: " + String.format("%.1f", stats.getHealingDone())
                + " | Deaths: " + stats.getDeaths());
            player.sendMessage("Completion Time: " + instance.getElapsedSeconds() + " seconds");
        }
    }

    /**
     * Returns a new list, so callers can iterate while instances open and close.
     */
    public List<DungeonInstance> getActiveInstances() {
        return new ArrayList<DungeonInstance>(activeInstances.values());
    }

    public int getQueueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    private boolean isPartyQueued(UUID partyId) {
        synchronized (queue) {
            for (CreateRequest request : queue) {
                if (request.partyId.equals(partyId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMaxActiveInstances() {
        return maxActiveInstances;
    }

    /**
     * True only for worlds of registered instances; a world still being built or already closed
     * gives false.
     */
    public boolean isInstanceWorld(String worldName) {
        if (worldName == null) {
            return false;
        }

        for (DungeonInstance instance : activeInstances.values()) {
            if (instance.getWorld() != null && worldName.equals(instance.getWorld().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One queued creation, captured when the leader asked; processQueue reads the party, tier and
     * hard mode from it.
     */
    private static class CreateRequest {
        private final UUID leaderId;
        private final UUID partyId;
        private final DungeonTier tier;
        private final boolean hardMode;

        private CreateRequest(UUID leaderId, UUID partyId, DungeonTier tier, boolean hardMode) {
            this.leaderId = leaderId;
            this.partyId = partyId;
            this.tier = tier;
            this.hardMode = hardMode;
        }
    }
}
