/*
 * Stops every block break and place in any world that InstanceManager names as an instance world,
 * with no permission bypass, and tells the player why. Both handlers share one name-based check,
 * so protection lasts exactly as long as InstanceManager reports the world.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class DungeonProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public DungeonProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (instanceManager.isInstanceWorld(event.getBlock().getWorld().getName())) {
            // Cancelling leaves the block as it was.
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot break blocks in a dungeon.");
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (instanceManager.isInstanceWorld(event.getBlock().getWorld().getName())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot place blocks in a dungeon.");
        }
    }
}
