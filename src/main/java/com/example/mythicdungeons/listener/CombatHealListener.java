/*
 * Passes every health-regain event, for players and mobs alike and in any world, unchanged to
 * CombatMechanics.handleRegain; this class adds no filtering of its own.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public class CombatHealListener implements Listener {

    private final CombatMechanics combatMechanics;

    public CombatHealListener(CombatMechanics combatMechanics) {
        this.combatMechanics = combatMechanics;
    }

    @EventHandler
    public void onRegainHealth(EntityRegainHealthEvent event) {
        combatMechanics.handleRegain(event);
    }
}
