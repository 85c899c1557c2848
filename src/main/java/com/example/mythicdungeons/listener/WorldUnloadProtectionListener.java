package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Keeps the world of a running instance loaded, whatever asked to unload it.
 */
public class WorldUnloadProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public WorldUnloadProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        // closeInstance removes the instance before unloading its world, so only unloads started
        // elsewhere while the run is still active are stopped here.
        if (instanceManager.isInstanceWorld(event.getWorld().getName())) {
            event.setCancelled(true);
        }
    }
}
