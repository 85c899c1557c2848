// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 between 9 and 54 slots, got " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    /** Stand-in extra: the title it was created with (the real API has it on the view). */
    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The item in the slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    /**
     * Adds copies of the items, first topping up similar stacks to their maximum, then into empty slots;
     * returns what did not fit by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here, unlike Bukkit's addItem, which throws
            // IllegalArgumentException for a null element.
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack stack = slots[slot];
                if (stack != null && stack.isSimilar(item) && stack.getAmount() < stack.getMaxStackSize()) {
                    int moved = Math.min(remaining, stack.getMaxStackSize() - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && remaining > 0; slot = firstEmpty()) {
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, stack.getMaxStackSize()));
                slots[slot] = stack;
                remaining -= stack.getAmount();
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }

    /** A copy of the slots array (null for empty slots). */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Material material) {
        for (ItemStack stack : slots) {
            if (stack != null && stack.getType() == material) {
                return true;
            }
        }
        return false;
    }
}
