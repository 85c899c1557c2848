package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Runs at the default NORMAL priority, so it comes after MobDeathListener's LOW handler that
 * counts the kill.
 */
public class BossEntityDeathListener implements Listener {

    private final BossManager bossManager;

    public BossEntityDeathListener(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // BossManager ignores entities it does not track, so every death can be passed on.
        bossManager.handleEntityDeath(event);
    }
}
