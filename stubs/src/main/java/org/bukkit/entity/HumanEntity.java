// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human (here always a Player): its inventory, the inventory it has open and the item on its cursor. */
public class HumanEntity extends LivingEntity implements InventoryHolder {

    protected PlayerInventory inventory;
    private InventoryView openView;
    private ItemStack cursor;

    protected HumanEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Fires no InventoryOpenEvent, unlike Bukkit; closeInventory likewise fires no
     * InventoryCloseEvent.
     */
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView((Player) this, inventory, inventory.getTitle());
        return openView;
    }

    /** The open view; with nothing open, a view whose top is the player's own inventory (Bukkit's crafting view). */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView((Player) this, inventory, "Crafting");
    }

    public void closeInventory() {
        openView = null;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }
}
