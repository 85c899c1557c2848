// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.event;

/** Base of all events; fired through PluginManager.callEvent. */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
