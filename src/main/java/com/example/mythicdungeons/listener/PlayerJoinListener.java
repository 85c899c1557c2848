/*
 * Shows each joining player their dungeon token balance and hands the join to the update checker
 * when one is present. The balance comes from DataStorage's asynchronous lookup and the message is
 * sent later on the server thread, so the join handler does not wait for the result.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.update.ModrinthUpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final DataStorage dataStorage;
    private final ModrinthUpdateChecker updateChecker;

    public PlayerJoinListener(DataStorage dataStorage, ModrinthUpdateChecker updateChecker) {
        this.dataStorage = dataStorage;
        this.updateChecker = updateChecker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        dataStorage.getTokensAsync(player.getUniqueId()).thenAccept(tokens -> {
            // The future may complete off the server thread, so the message is rescheduled onto it
            // through the plugin registered as MythicDungeons.
            Bukkit.getScheduler().runTask(
                    Bukkit.getPluginManager().getPlugin("MythicDungeons"),
                    () -> {
                        // The player may have left before the lookup finished.
                        if (player.isOnline()) {
                            player.sendMessage(ChatColor.AQUA + "Dungeon Tokens: " + tokens);
                        }
                    }
            );
        });
        // The update checker is optional; a null one just skips the join notice.
        if (updateChecker != null) {
            updateChecker.handleJoin(player);
        }
    }
}
