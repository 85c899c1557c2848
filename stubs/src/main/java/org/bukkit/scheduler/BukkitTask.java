// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask also has getOwner and isSync, which this stub lacks.
 */
public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
