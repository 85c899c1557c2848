// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit;

public enum WorldType {
    NORMAL,
    FLAT,
    LARGE_BIOMES,
    AMPLIFIED
}
