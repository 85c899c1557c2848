/*
 * Keeps two maps in step, parties by id and partyByPlayer from player to party id: track adds a
 * link on create and accept, removeMember and disband drop it, and each change that keeps a party
 * alive is saved through DataStorage while an emptied or disbanded party is removed there. Create,
 * invite, accept, kick, leave and disband run the party lifecycle; combat code downs players
 * through markDowned, listeners call isDowned, revive and clearDowned, and countDown bleeds out
 * whoever is still downed. setInstanceManager links the instance side after construction; until
 * then hasRescuer refuses every down and no instance is found.
 */
package com.example.mythicdungeons.party;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the parties, pending invites and downed players, all in memory and used on the main
 * thread only. One repeating task counts invites and bleed-outs down once a second. A player who
 * quits stays in their party.
 */
public class PartySystem {

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    /**
     * Party id to party; a party exists exactly while it is in this map.
     */
    private final Map<UUID, Party> parties = new HashMap<>();
    /**
     * Player to party id, read by getParty; each lookup here is followed by parties.get, so both
     * maps must change together.
     */
    private final Map<UUID, UUID> partyByPlayer = new HashMap<>();
    // Names of everyone who joined a party, so offline members can still be listed and kicked.
    private final Map<UUID, String> names = new HashMap<>();
    // Invited player -> the invite; a newer invite replaces an older one.
    private final Map<UUID, Invite> invites = new HashMap<>();
    // Downed player -> seconds left before they bleed out.
    private final Map<UUID, Integer> downed = new HashMap<>();

    /**
     * Set after construction by setInstanceManager; while null, hasRescuer refuses every down and
     * the instance lookups below find nothing.
     */
    private InstanceManager instanceManager;
    private int maxSize;
    private int inviteExpireSeconds;
    private int bleedOutSeconds;
    private double reviveRange;
    private double reviveHealth;
    /**
     * -1 marks that no countdown task is scheduled, the same value the scheduler returns when
     * scheduling fails.
     */
    private int taskId = -1;

    public PartySystem(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        // Loads the settings now so every field has a value before the first command or tick.
        reloadConfig();
    }

    public void setInstanceManager(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    public void reloadConfig() {
        FileConfiguration cfg = plugin.getConfig();
        // Each count is clamped to at least 1: a configured maxSize of 0 or -2 becomes 1, a party
        // of only its leader.
        this.maxSize = Math.max(1, cfg.getInt("party.maxSize", 4));
        this.inviteExpireSeconds = Math.max(1, cfg.getInt("party.inviteExpireSeconds", 60));
        this.bleedOutSeconds = Math.max(1, cfg.getInt("party.bleedOutSeconds", 30));
        // Not clamped; a negative range fails every distance check in revive.
        this.reviveRange = cfg.getDouble("party.reviveRange", 4.0D);
        // New values apply to later invites, downs and joins; running countdowns keep their
        // seconds and existing parties keep members beyond a smaller maxSize.
        this.reviveHealth = Math.max(1D, cfg.getDouble("party.reviveHealth", 6.0D));
    }

    /**
     * stop runs first so that calling start again never leaves a second task running.
     */
    public void start() {
        stop();
        // First run after 20 ticks, then every 20 ticks, which is one second at the normal 20
        // ticks per second.
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::countDown, 20L, 20L);
    }

    public void stop() {
        // Guarded so stop does nothing when no task is scheduled, as on the first call from start.
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    public Party getParty(UUID playerId) {
        UUID partyId = partyByPlayer.get(playerId);
        // Null when the player has no party or the link points at a party no longer in parties.
        return partyId == null ? null : parties.get(partyId);
    }

    public Party getPartyById(UUID partyId) {
        return partyId == null ? null : parties.get(partyId);
    }

    /**
     * Returns null when the player already has a party.
     */
    public Party createParty(Player leader) {
        // A player can lead or belong to only one party at a time.
        if (getParty(leader.getUniqueId()) != null) {
            return null;
        }
        // The Party constructor adds the leader as the first member.
        Party party = new Party(UUID.randomUUID(), leader.getUniqueId());
        parties.put(party.getPartyId(), party);
        // Links the leader to the party and records the name that kick and sendInfo use later.
        track(party, leader);
        dataStorage.saveParty(party);
        return party;
    }

    public void invite(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        // Only the current leader may invite; after a hand-over that is the new leader.
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage(ChatColor.RED + "Only a party leader can invite. Start one with /party create.");
            return;
        }
        if (target.getUniqueId().equals(leader.getUniqueId())) {
            leader.sendMessage(ChatColor.RED + "You cannot invite yourself.");
            return;
        }
        // Only players with no party can be invited; pending invites are not counted here.
        if (getParty(target.getUniqueId()) != null) {
            leader.sendMessage(ChatColor.RED + target.getName() + " is already in a party.");
            return;
        }
        // Size is checked against members only, so a party of 3 with maxSize 4 can invite several
        // players; accept checks again and turns away all but the first to join.
        if (party.getMembers().size() >= maxSize) {
            leader.sendMessage(ChatColor.RED + "Your party is full (" + maxSize + " players).");
            return;
        }
        // Replaces any earlier invite to this target, from any party, and restarts its countdown
        // at inviteExpireSeconds.
        invites.put(target.getUniqueId(), new Invite(party.getPartyId(), inviteExpireSeconds));
        leader.sendMessage(ChatColor.GREEN + "Invited " + target.getName() + " to your party.");
        target.sendMessage(ChatColor.GOLD + leader.getName() + " invited you to their party. Type /party accept within "
                + inviteExpireSeconds + " seconds.");
    }

    public void accept(Player player) {
        if (getParty(player.getUniqueId()) != null) {
            player.sendMessage(ChatColor.RED + "You are already in a party. Leave it first.");
            return;
        }
        // The invite is consumed before the checks below, so after a full-party refusal a new
        // invite is needed.
        Invite invite = invites.remove(player.getUniqueId());
        // A party disbanded since the invite is gone from parties and reads as no invite.
        Party party = invite == null ? null : parties.get(invite.partyId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You have no pending party invite.");
            return;
        }
        if (party.getMembers().size() >= maxSize) {
            player.sendMessage(ChatColor.RED + "That party is full.");
            return;
        }
        party.addMember(player.getUniqueId());
        track(party, player);
        dataStorage.saveParty(party);
        // The leader's name was stored by track when the party was created.
        player.sendMessage(ChatColor.GREEN + "You joined " + names.get(party.getLeader()) + "'s party.");
        // The joiner is skipped since they got their own message just above.
        broadcast(party, ChatColor.GREEN + player.getName() + " joined the party.", player.getUniqueId());
    }

    /**
     * The name is matched, ignoring case, against the members' names, so offline members can be
     * kicked too.
     */
    public void kick(Player leader, String name) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage(ChatColor.RED + "Only the party leader can kick.");
            return;
        }
        UUID target = null;
        // Names are those stored at join, so the first member whose stored name matches wins, and
        // a member renamed since then matches only the old name.
        for (UUID member : party.getMembers()) {
            if (name.equalsIgnoreCase(names.get(member))) {
                target = member;
                break;
            }
        }
        if (target == null) {
            leader.sendMessage(ChatColor.RED + name + " is not in your party.");
            return;
        }
        // The leader matches their own name like any member, so this guard is needed.
        if (target.equals(leader.getUniqueId())) {
            leader.sendMessage(ChatColor.RED + "You cannot kick yourself. Use /party leave or /party disband.");
            return;
        }
        // Removed before the broadcast, so the kicked player is no longer in the list and gets
        // only their own message; names still holds their name.
        removeMember(party, target);
        broadcast(party, ChatColor.YELLOW + names.get(target) + " was kicked from the party.", null);
        Player kicked = Bukkit.getPlayer(target);
        if (kicked != null && kicked.isOnline()) {
            kicked.sendMessage(ChatColor.RED + "You were kicked from the party.");
        }
    }

    public void leave(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return;
        }
        // Saved so that a leadership hand-over caused by this removal can be announced.
        UUID oldLeader = party.getLeader();
        removeMember(party, player.getUniqueId());
        player.sendMessage(ChatColor.YELLOW + "You left the party.");
        // Empty means the player was the last member and removeMember has already dropped the
        // party.
        if (!party.getMembers().isEmpty()) {
            broadcast(party, ChatColor.YELLOW + player.getName() + " left the party.", null);
            // Example: leader A leaves [A, B, C]; Party.removeMember makes B leader and B and C
            // are told.
            if (!party.getLeader().equals(oldLeader)) {
                broadcast(party, ChatColor.GOLD + names.get(party.getLeader()) + " is now the party leader.", null);
            }
        }
    }

    /**
     * Ends the party and closes its dungeon instance, if it has one, since no party is left to
     * play it.
     */
    public void disband(Player leader) {
        Party party = getParty(leader.getUniqueId());
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) {
            leader.sendMessage(ChatColor.RED + "Only the party leader can disband the party.");
            return;
        }
        // Sent before any link is cleared, so every online member, the leader too, receives it.
        broadcast(party, ChatColor.RED + "The party was disbanded by " + leader.getName() + ".", null);
        // The instance is closed while the party and its member links still exist.
        DungeonInstance instance = instanceManager == null ? null : instanceManager.getInstanceByParty(party.getPartyId());
        if (instance != null) {
            instanceManager.closeInstance(instance.getInstanceId(), "ABANDONED");
        }
        // Stored names and pending invites to this party stay; such an invite then fails in accept
        // because the party id is gone from parties.
        for (UUID member : party.getMembers()) {
            partyByPlayer.remove(member);
            downed.remove(member);
        }
        parties.remove(party.getPartyId());
        dataStorage.removeParty(party.getPartyId());
    }

    public void sendInfo(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return;
        }
        // Shows current size against the limit, for example (2/4).
        player.sendMessage(ChatColor.GOLD + "--- Party (" + party.getMembers().size() + "/" + maxSize + ") ---");
        player.sendMessage(ChatColor.YELLOW + "Leader: " + ChatColor.WHITE + names.get(party.getLeader()));
        for (UUID member : party.getMembers()) {
            Player online = Bukkit.getPlayer(member);
            // Offline members are listed too, since quitting does not remove them from the party.
            String state = online != null && online.isOnline() ? ChatColor.GREEN + "online" : ChatColor.GRAY + "offline";
            if (downed.containsKey(member)) {
                state += ChatColor.RED + " DOWNED";
            }
            player.sendMessage(ChatColor.YELLOW + "- " + ChatColor.WHITE + names.get(member) + " " + state);
        }
        DungeonInstance instance = instanceManager == null ? null : instanceManager.getInstanceByParty(party.getPartyId());
        player.sendMessage(ChatColor.YELLOW + "Instance: " + ChatColor.WHITE
                + (instance == null ? "none" : instance.getInstanceId() + " [" + instance.getTier().name() + "]"));
    }

    /**
     * Called for a lethal hit inside the player's instance. Returns false, so the hit kills, when
     * the player is already downed or no other member is there to revive them.
     */
    public boolean markDowned(Player player, String instanceId) {
        UUID id = player.getUniqueId();
        Party party = getParty(id);
        // Any of the three refusals returns false, so the hit kills as normal.
        if (party == null || downed.containsKey(id) || !hasRescuer(party, id, instanceId)) {
            return false;
        }
        // The full time is stored; countDown takes off one each second.
        downed.put(id, bleedOutSeconds);
        player.sendMessage(ChatColor.RED + "You are downed! You bleed out in " + bleedOutSeconds
                + " seconds unless a teammate revives you.");
        // The downed player is skipped; they got their own message above.
        broadcast(party, ChatColor.RED + player.getName() + " is downed! Right-click them or use /party revive "
                + player.getName() + " within " + bleedOutSeconds + " seconds.", id);
        return true;
    }

    public boolean isDowned(UUID playerId) {
        return downed.containsKey(playerId);
    }

    /**
     * Revives a downed member of the reviver's party within reviveRange blocks; they get up with
     * reviveHealth. Tells both players the result (only the reviver when it fails).
     */
    public boolean revive(Player reviver, Player target) {
        UUID targetId = target.getUniqueId();
        Party party = getParty(reviver.getUniqueId());
        if (!downed.containsKey(targetId)) {
            reviver.sendMessage(ChatColor.RED + target.getName() + " is not downed.");
            return false;
        }
        if (downed.containsKey(reviver.getUniqueId())) {
            reviver.sendMessage(ChatColor.RED + "You cannot revive anyone while downed.");
            return false;
        }
        // Parties are compared by identity, which works because parties holds one Party object per
        // id; a reviver with no party always fails here.
        if (party == null || party != getParty(targetId)) {
            reviver.sendMessage(ChatColor.RED + "You can only revive members of your party.");
            return false;
        }
        // The world check must come first, because Location.distance throws when the two locations
        // are in different worlds.
        if (!reviver.getWorld().equals(target.getWorld())
                || reviver.getLocation().distance(target.getLocation()) > reviveRange) {
            reviver.sendMessage(ChatColor.RED + "Get within " + reviveRange + " blocks of " + target.getName() + " to revive them.");
            return false;
        }
        // Leaving downed first means countDown will not bleed this player out on its next tick.
        downed.remove(targetId);
        AttributeInstance maxHealth = target.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Falls back to 20 when the attribute is absent; reviveHealth 6 with a max of 4 gives
        // health 4.
        double max = maxHealth == null ? 20D : maxHealth.getValue();
        target.setHealth(Math.min(max, reviveHealth));
        reviver.sendMessage(ChatColor.GREEN + "You revived " + target.getName() + ".");
        target.sendMessage(ChatColor.GREEN + "You were revived by " + reviver.getName() + ".");
        return true;
    }

    /**
     * The player stays in their party; only their downed state and a pending invite go.
     */
    public void handleQuit(Player player) {
        downed.remove(player.getUniqueId());
        invites.remove(player.getUniqueId());
    }

    public void clearDowned(UUID playerId) {
        // Unlike revive, this clears the state with no checks and no change to health.
        downed.remove(playerId);
    }

    private boolean hasRescuer(Party party, UUID downedId, String instanceId) {
        // With no instance manager nobody can be present, so no one is ever downed.
        if (instanceManager == null) {
            return false;
        }
        for (UUID member : party.getMembers()) {
            // The downed player and teammates who are already downed cannot rescue.
            if (member.equals(downedId) || downed.containsKey(member)) {
                continue;
            }
            Player player = Bukkit.getPlayer(member);
            DungeonInstance instance = instanceManager.getInstanceByPlayer(member);
            // A rescuer must be online, alive, registered in the same instance and standing in its
            // world; in a party of 2 whose other member is dead or outside the instance world, the
            // hit kills.
            if (player != null && player.isOnline() && !player.isDead() && instance != null
                    && instance.getInstanceId().equals(instanceId) && player.getWorld().equals(instance.getWorld())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once a second. Invites run out; downed players are reminded every 5 seconds and bleed
     * out at 0. An entry whose player is offline, already dead or no longer in an instance is dropped.
     */
    private void countDown() {
        Iterator<Map.Entry<UUID, Invite>> inviteIt = invites.entrySet().iterator();
        while (inviteIt.hasNext()) {
            Map.Entry<UUID, Invite> entry = inviteIt.next();
            Invite invite = entry.getValue();
            // With inviteExpireSeconds 60, ticks 1 to 59 take it from 60 down to 1, and tick 60
            // finds 1 and removes it, so it lasts about 60 seconds.
            if (invite.secondsLeft() > 1) {
                // Invite is an immutable record, so a new one replaces it; setValue is allowed
                // during iteration because it does not change the map's structure.
                entry.setValue(new Invite(invite.partyId(), invite.secondsLeft() - 1));
                continue;
            }
            // Removing through the iterator avoids a ConcurrentModificationException.
            inviteIt.remove();
            Player invited = Bukkit.getPlayer(entry.getKey());
            if (invited != null && invited.isOnline()) {
                invited.sendMessage(ChatColor.GRAY + "Your party invite expired.");
            }
        }

        // Bleed-outs are collected first: killing fires death events, which must not see the map
        // mid-iteration.
        List<Player> bledOut = new ArrayList<>();
        Iterator<Map.Entry<UUID, Integer>> downedIt = downed.entrySet().iterator();
        while (downedIt.hasNext()) {
            Map.Entry<UUID, Integer> entry = downedIt.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // With bleedOutSeconds 30, the first tick leaves 29, reminders go out at 25, 20, 15,
            // 10 and 5, and the tick that reaches 0 bleeds the player out; since the first tick
            // can come up to a second after the down, the wait is 29 to 30 seconds.
            int left = entry.getValue() - 1;
            // Such entries end without a death: the player left, died some other way or is out of
            // any instance. instanceManager is set here, because nobody is downed without it.
            if (player == null || !player.isOnline() || player.isDead()
                    || instanceManager.getInstanceByPlayer(entry.getKey()) == null) {
                downedIt.remove();
            } else if (left <= 0) {
                downedIt.remove();
                bledOut.add(player);
            } else {
                entry.setValue(left);
                if (left % 5 == 0) {
                    player.sendMessage(ChatColor.RED + "You bleed out in " + left + " seconds unless a teammate revives you.");
                }
            }
        }
        for (Player player : bledOut) {
            player.sendMessage(ChatColor.DARK_RED + "You bled out.");
            Party party = getParty(player.getUniqueId());
            if (party != null) {
                // The player is skipped since they got their own message above.
                broadcast(party, ChatColor.RED + player.getName() + " bled out.", player.getUniqueId());
            }
            // The entry is already gone from downed, so the death that follows is an ordinary one
            // for the death handlers.
            player.setHealth(0D);
        }
    }

    /**
     * Takes the player out of the party's instance first, while they still belong to the party,
     * because InstanceManager.leaveInstance looks through the party for members still inside. The
     * party ends when nobody is left.
     */
    private void removeMember(Party party, UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        DungeonInstance instance = instanceManager == null ? null : instanceManager.getInstanceByPlayer(playerId);
        // Only an instance owned by this party is left; a player inside some other party's
        // instance stays there.
        if (player != null && player.isOnline() && instance != null && party.getPartyId().equals(instance.getPartyId())) {
            instanceManager.leaveInstance(player);
        }
        // Cleared before the party's own list changes, so the player ends with no downed state and
        // no party link.
        downed.remove(playerId);
        partyByPlayer.remove(playerId);
        party.removeMember(playerId);
        // The last member leaving ends the party in memory and in storage; otherwise the smaller
        // party is saved.
        if (party.getMembers().isEmpty()) {
            parties.remove(party.getPartyId());
            dataStorage.removeParty(party.getPartyId());
        } else {
            dataStorage.saveParty(party);
        }
    }

    private void track(Party party, Player player) {
        partyByPlayer.put(player.getUniqueId(), party.getPartyId());
        // Also refreshes the stored name each time a player creates or joins a party.
        names.put(player.getUniqueId(), player.getName());
    }

    private void broadcast(Party party, String message, UUID skip) {
        for (UUID member : party.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            // Offline members are skipped silently; a null skip means every online member hears
            // it.
            if (player != null && player.isOnline() && !member.equals(skip)) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * A countdown entry; countDown swaps in a new record each second since records cannot change.
     */
    private record Invite(UUID partyId, int secondsLeft) {
    }
}
