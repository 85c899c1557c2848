/*
 * Keeps downed players in place: any move into another block is cancelled when PartySystem reports
 * the mover as downed, while looking around and every other player's moves go through.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class DownedPlayerMoveListener implements Listener {

    private final PartySystem partySystem;

    public DownedPlayerMoveListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        // Example: x going from 10.2 to 10.9 stays in block 10 and is ignored; going to 11.1
        // enters block 11 and is cancelled for a downed player.
        Location to = event.getTo();
        // Turning the head or shifting within the same block is allowed; only a move into another
        // block is stopped.
        if (to == null
                || (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ())) {
            return;
        }
        if (partySystem.isDowned(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
