// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods are registered with PluginManager.registerEvents. */
public interface Listener {
}
