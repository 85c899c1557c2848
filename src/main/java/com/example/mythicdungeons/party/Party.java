package com.example.mythicdungeons.party;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of players. Only PartySystem changes it. The member list is copy-on-write because
 * DataStorage.saveParty reads it on an async thread.
 */
public class Party {
    private final UUID partyId;
    private final List<UUID> members = new CopyOnWriteArrayList<>();
    /**
     * volatile so the async save sees the latest leader without locking.
     */
    private volatile UUID leader;

    /**
     * Package-private, so parties are only created inside this package; the leader starts as the
     * first member.
     */
    Party(UUID partyId, UUID leader) {
        this.partyId = partyId;
        this.leader = leader;
        members.add(leader);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leader;
    }

    /**
     * The leader comes first, the others follow in join order. The list is a read-only view.
     */
    public List<UUID> getMembers() {
        return Collections.unmodifiableList(members);
    }

    void addMember(UUID playerId) {
        members.add(playerId);
    }

    /**
     * Hands the lead to the next member when the leader is removed.
     */
    void removeMember(UUID playerId) {
        members.remove(playerId);
        if (playerId.equals(leader) && !members.isEmpty()) {
            // Example: members [A, B, C] led by A; removing A leaves [B, C] with B as leader.
            // Removing the last member leaves the list empty and the leader unchanged.
            leader = members.get(0);
        }
    }
}
