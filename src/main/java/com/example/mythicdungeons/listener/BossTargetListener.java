/*
 * Cancels a mob's targeting of a player when the mob carries md_boss or md_boss_minion metadata
 * and the player does not belong to the dungeon run the mob is in. onTarget filters cheaply first
 * (living attacker, player target, tag present), then finds the player's instance through
 * InstanceManager and compares worlds, and last matches the player's party from PartySystem
 * against the party that owns that instance.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;

public class BossTargetListener implements Listener {

    private final InstanceManager instanceManager;
    private final PartySystem partySystem;

    public BossTargetListener(InstanceManager instanceManager, PartySystem partySystem) {
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onTarget(EntityTargetEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity)) {
            return;
        }

        Entity targetEntity = event.getTarget();
        if (!(targetEntity instanceof Player player)) {
            return;
        }

        // Untagged mobs keep vanilla targeting; only tagged boss entities are restricted.
        if (!entity.hasMetadata("md_boss") && !entity.hasMetadata("md_boss_minion")) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // A player outside any instance, or in a different world from the boss, or whose own
        // instance is in another world, is never a valid target.
        if (instance == null || !player.getWorld().equals(entity.getWorld()) || !entity.getWorld().equals(instance.getWorld())) {
            event.setCancelled(true);
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        // Targeting is allowed only when the player's party id equals the instance's party id; a
        // player with no party is refused.
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            event.setCancelled(true);
        }
    }
}
