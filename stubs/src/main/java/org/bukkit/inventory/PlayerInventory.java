// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** 36 slots; the held slot is always slot 0, the main hand. */
public class PlayerInventory extends Inventory {

    public PlayerInventory(Player owner) {
        // Bukkit's player inventory has 41 slots, adding armor and off hand.
        super(owner, 36, "Inventory");
    }

    /** The main-hand item; an AIR stack when the hand is empty, never null. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
