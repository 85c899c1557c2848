/*
 * Turns right-clicks on chests in a player's own instance world into loot: the vanilla click is
 * cancelled, LootManager gives loot for the instance's tier and the chest block is removed. Other
 * clicks, other blocks and other worlds are left alone.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class DungeonChestListener implements Listener {

    private final InstanceManager instanceManager;
    private final LootManager lootManager;

    public DungeonChestListener(InstanceManager instanceManager, LootManager lootManager) {
        this.instanceManager = instanceManager;
        this.lootManager = lootManager;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Left-clicks, clicks in the air and physical triggers such as stepping on a block are
        // ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        // Only plain CHEST counts; a trapped chest is a different Material and opens normally.
        if (block == null || block.getType() != Material.CHEST) {
            return;
        }

        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Chests outside the player's own instance world open normally.
        if (instance == null || !block.getWorld().equals(instance.getWorld())) {
            return;
        }

        // Cancelling keeps the chest's own inventory screen from opening.
        event.setCancelled(true);
        lootManager.distributeRoomChestLoot(player, instance.getTier());
        // Removing the chest makes it give loot only once; the off-hand event then finds air.
        block.setType(Material.AIR);
        player.sendMessage(ChatColor.GOLD + "You looted a dungeon chest.");
    }
}
