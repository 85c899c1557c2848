/*
 * Parses /party for players and passes each subcommand to PartySystem. Console senders get a
 * refusal, and no arguments or an unknown word brings up the help list. Invite and revive first
 * resolve an online player by exact name through findOnline. Kick passes the typed name as a
 * string. Tab completion offers the subcommand words and then online player names other than the
 * sender's.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.party.PartySystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /party command and its tab completion. PartySystem checks the rules and sends the
 * results; this class only parses the arguments.
 */
public class PartyCommandHandler implements CommandExecutor, TabCompleter {

    private final PartySystem partySystem;

    public PartyCommandHandler(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives a typed player variable for the rest of the method.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use party commands.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        // Locale.ROOT keeps the lowercasing the same on every server locale, so a word like
        // "invite" matches even under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> handleCreate(player);
            case "invite" -> {
                // findOnline has already told the sender why when it returns null, so nothing more
                // is sent here.
                Player target = findOnline(player, args, "invite");
                if (target != null) partySystem.invite(player, target);
            }
            case "accept" -> partySystem.accept(player);
            case "kick" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /party kick <player>");
                } else {
                    // Only the raw name goes to PartySystem. Unlike invite, no online check is
                    // made here.
                    partySystem.kick(player, args[1]);
                }
            }
            case "leave" -> partySystem.leave(player);
            case "disband" -> partySystem.disband(player);
            case "info" -> partySystem.sendInfo(player);
            case "revive" -> {
                Player target = findOnline(player, args, "revive");
                if (target != null) partySystem.revive(player, target);
            }
            // Unknown words get the full help list instead of an error.
            default -> sendHelp(player);
        }
        // Always true, so Bukkit never prints the usage line; the help list is sent instead.
        return true;
    }

    private void handleCreate(Player player) {
        // A null result is reported to the player as already being in a party.
        if (partySystem.createParty(player) == null) {
            player.sendMessage(ChatColor.RED + "You are already in a party.");
        } else {
            player.sendMessage(ChatColor.GREEN + "Party created. Invite players with /party invite <player>.");
        }
    }

    /**
     * Needs the exact name of an online player; tells the sender and returns null otherwise.
     */
    private Player findOnline(Player player, String[] args, String subcommand) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /party " + subcommand + " <player>");
            return null;
        }
        // The lookup uses only args[1], so any extra words are ignored.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            // The typed name is echoed back as it was typed.
            player.sendMessage(ChatColor.RED + args[1] + " is not online.");
        }
        return target;
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Party commands:");
        player.sendMessage(ChatColor.YELLOW + "/party create");
        player.sendMessage(ChatColor.YELLOW + "/party invite <player>");
        player.sendMessage(ChatColor.YELLOW + "/party accept");
        player.sendMessage(ChatColor.YELLOW + "/party kick <player>");
        player.sendMessage(ChatColor.YELLOW + "/party leave");
        player.sendMessage(ChatColor.YELLOW + "/party disband");
        player.sendMessage(ChatColor.YELLOW + "/party info");
        player.sendMessage(ChatColor.YELLOW + "/party revive <player>");
    }

    /**
     * The first word completes from the subcommand list. The second word completes with player
     * names only for the three subcommands that take one.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Kept in step with the switch in onCommand.
            return DungeonCommandHandler.filter(args[0], List.of("create", "invite", "accept", "kick", "leave", "disband", "info", "revive"));
        }
        if (args.length == 2 && List.of("invite", "kick", "revive").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            // Only online players are offered, even for kick, and the sender's own name is left
            // out.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getName().equals(sender.getName())) names.add(online.getName());
            }
            return DungeonCommandHandler.filter(args[1], names);
        }
        // An empty list, not null, so Bukkit adds no default player-name suggestions for other
        // positions.
        return Collections.emptyList();
    }
}
