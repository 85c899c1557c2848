// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired while the player is still online; it goes offline right after. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
