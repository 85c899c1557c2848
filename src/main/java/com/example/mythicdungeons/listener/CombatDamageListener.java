/*
 * Sends each entity-on-entity damage event through the combat rules first and then, only if they
 * left it uncancelled, on to boss damage reflection. The order matters: reflection reads the
 * cancelled flag that handleDamageByEntity may set, so swapping the two calls would reflect
 * cancelled hits.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class CombatDamageListener implements Listener {

    private final CombatMechanics combatMechanics;
    private final BossManager bossManager;

    public CombatDamageListener(CombatMechanics combatMechanics, BossManager bossManager) {
        this.combatMechanics = combatMechanics;
        this.bossManager = bossManager;
    }

    @EventHandler
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        combatMechanics.handleDamageByEntity(event);
        // A hit cancelled by the combat rules (a downed player, for example) reflects nothing.
        if (!event.isCancelled()) {
            bossManager.handleDamageReflection(event);
        }
    }
}
