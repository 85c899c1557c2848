package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.loot.LootManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopInventoryListener implements Listener {

    private final LootManager lootManager;

    public ShopInventoryListener(LootManager lootManager) {
        this.lootManager = lootManager;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!lootManager.isShopInventory(event.getInventory())) {
            return;
        }
        // Every click while the shop is open is cancelled, including in the player's own
        // inventory, so no item can be moved into or out of the shop.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Clicks in the player's own inventory stay cancelled but buy nothing; only slots of the
        // shop itself count.
        if (!lootManager.isShopInventory(event.getClickedInventory())) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        // Empty shop slots are skipped, so no purchase is attempted for air.
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        lootManager.handleShopPurchase(player, item);
    }
}
