package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerRespawnDungeonListener implements Listener {

    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final CombatMechanics combatMechanics;
    private final PartySystem partySystem;

    public PlayerRespawnDungeonListener(JavaPlugin plugin, InstanceManager instanceManager, CombatMechanics combatMechanics, PartySystem partySystem) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.combatMechanics = combatMechanics;
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // A player who has died and respawned is never downed, inside an instance or not.
        partySystem.clearDowned(player.getUniqueId());

        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Players outside an instance, or in one without a start point, keep the respawn location
        // the server chose.
        if (instance == null || instance.getStartLocation() == null) {
            return;
        }
        // A respawn inside an instance always returns the player to the start location, not to
        // where they died.
        event.setRespawnLocation(instance.getStartLocation());

        // Health set during the event is overwritten by the respawn itself, so the compensation
        // waits one tick until the player is alive again.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may log out during the one-tick delay; compensation is then skipped, not
            // retried.
            if (player.isOnline()) {
                combatMechanics.applyRespawnCompensation(player);
            }
        }, 1L);
    }
}
