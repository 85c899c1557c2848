package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public class ReviveInteractListener implements Listener {

    private final PartySystem partySystem;

    public ReviveInteractListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once per hand; only the main hand counts, so one click revives once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Clicks on entities that are not players, such as mobs or armour stands, are ignored.
        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }
        // PartySystem.revive checks that both are in the same party and tells them the result.
        if (partySystem.isDowned(target.getUniqueId())) {
            partySystem.revive(event.getPlayer(), target);
        }
    }
}
