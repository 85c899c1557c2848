/*
 * Passes every player death, in any world, to CombatMechanics.handleDeath; the event itself is
 * handed on, so that method can change drops and other death fields directly.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathDungeonListener implements Listener {

    private final CombatMechanics combatMechanics;

    public PlayerDeathDungeonListener(CombatMechanics combatMechanics) {
        this.combatMechanics = combatMechanics;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        combatMechanics.handleDeath(event);
    }
}
