// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/** An open inventory: the top inventory shown above the player's own. */
public class InventoryView {

    private final Player player;
    private final Inventory top;
    private final String title;

    public InventoryView(Player player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }
}
