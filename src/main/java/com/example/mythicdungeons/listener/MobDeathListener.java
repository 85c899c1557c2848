package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class MobDeathListener implements Listener {

    private final InstanceManager instanceManager;

    public MobDeathListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    // LOW runs before the boss death handler, which saves the run's stats as it completes the
    // instance, so the killing blow on a boss is counted too.
    @EventHandler(priority = EventPriority.LOW)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Player deaths also arrive here (PlayerDeathEvent is an EntityDeathEvent); they are not
        // kills.
        if (entity instanceof Player) {
            return;
        }
        // Deaths with no player credited as killer, such as from fall damage or other mobs, are
        // not counted.
        Player killer = entity.getKiller();
        if (killer == null) {
            return;
        }

        DungeonInstance instance = instanceManager.getInstanceByPlayer(killer.getUniqueId());
        // A kill counts only inside the killer's own instance world, not anywhere else while they
        // belong to an instance.
        if (instance == null || !entity.getWorld().equals(instance.getWorld())) {
            return;
        }
        instance.getCombatStats(killer.getUniqueId()).incrementKills();
    }
}
