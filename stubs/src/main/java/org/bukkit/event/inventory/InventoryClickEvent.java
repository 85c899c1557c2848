// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click on a slot of an open view. Raw slots below the top inventory's size are in the top
 * inventory; the next 36 are the player's inventory (27 storage slots, then the 9 hotbar slots).
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final int rawSlot;
    private final Inventory clickedInventory;
    private final int slot;
    private boolean cancelled;

    /**
     * Takes no slot type, ClickType or InventoryAction, unlike Bukkit's constructor.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
        int topSize = view.getTopInventory().getSize();
        if (rawSlot >= 0 && rawSlot < topSize) {
            clickedInventory = view.getTopInventory();
            slot = rawSlot;
        } else if (rawSlot >= topSize && rawSlot < topSize + 36) {
            clickedInventory = view.getPlayer().getInventory();
            int index = rawSlot - topSize;
            slot = index >= 27 ? index - 27 : index + 9;
        } else {
            clickedInventory = null;
            slot = rawSlot;
        }
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    /** The top inventory of the view, whichever part was clicked. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The inventory the clicked slot belongs to, or null for a click outside. */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    public int getSlot() {
        return slot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
