/*
 * Routes the /dungeon command's subcommands from players to the instance, storage, loot and boss
 * services, and answers with colored chat lines. onCommand turns away senders that are not
 * players, then switches on the lowercased first argument. Each handler checks its own arguments,
 * matching tiers and boss types strictly against enum names, before it calls a manager.
 * Leaderboard and profile lookups run through asynchronous DataStorage futures and go back onto
 * the server main thread through the scheduler before they send messages. Admin subcommands need
 * one permission, and tab completion offers candidates for the same argument positions, filtered
 * by case-insensitive prefix.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.BossType;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.data.LeaderboardEntry;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.loot.LootRarity;
import com.example.mythicdungeons.party.PartySystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DungeonCommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Supplies the config, the data folder, the dungeon generator, plugin-wide reload, and the
     * owner for scheduled tasks.
     */
    private final MythicDungeons plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;
    private final LootManager lootManager;
    private final BossManager bossManager;

    public DungeonCommandHandler(MythicDungeons plugin,
                                 InstanceManager instanceManager,
                                 PartySystem partySystem,
                                 DataStorage dataStorage,
                                 LootManager lootManager,
                                 BossManager bossManager) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        this.lootManager = lootManager;
        this.bossManager = bossManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as a Player for every handler below; console and command
        // blocks get a plain reply. The method returns true so Bukkit does not also print the
        // command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use dungeon commands.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server locale, so "CREATE" maps to
        // "create" the same way everywhere. Any unknown word falls through to the help text.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> handleCreate(player, args);
            case "enter" -> handleEnter(player, args);
            case "leave" -> handleLeave(player);
            case "list" -> handleList(player);
            // The shop takes no arguments here, so any extra words after "shop" are ignored.
            case "shop" -> lootManager.openShop(player);
            case "leaderboard" -> handleLeaderboard(player, args);
            case "admin" -> handleAdmin(player, args);
            case "queue" -> handleQueue(player);
            case "preview" -> handlePreview(player, args);
            case "profile" -> handleProfile(player, args);
            default -> sendHelp(player);
        }
        return true;
    }

    private void handleCreate(Player player, String[] args) {
        // With no tier argument the command defaults to NOVICE. A tier that is given but invalid
        // stops the command and does not fall back to the default.
        DungeonTier tier = DungeonTier.NOVICE;
        if (args.length >= 2) {
            tier = parseTierStrict(args[1]);
            if (tier == null) {
                player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
                return;
            }
        }
        // Only the exact word "hard", in any case, turns hard mode on. Any other third word, such
        // as "/dungeon create expert easy", gives a normal EXPERT run.
        boolean hardMode = args.length >= 3 && args[2].equalsIgnoreCase("hard");
        // This handler sends no confirmation; any feedback about creation or queueing comes from
        // InstanceManager.
        instanceManager.requestCreateDungeon(player, tier, hardMode);
    }

    private void handleEnter(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon enter <instanceId>");
            return;
        }
        // The id is passed exactly as typed with no trimming or case change, and words after it
        // are ignored.
        if (instanceManager.enterInstance(player, args[1])) {
            player.sendMessage(ChatColor.GREEN + "Entered dungeon instance " + args[1]);
        } else {
            player.sendMessage(ChatColor.RED + "Could not enter that instance.");
        }
    }

    private void handleLeave(Player player) {
        if (instanceManager.leaveInstance(player)) {
            player.sendMessage(ChatColor.YELLOW + "You left the dungeon instance.");
        } else {
            player.sendMessage(ChatColor.RED + "You are not inside a dungeon instance.");
        }
    }

    private void handleList(Player player) {
        List<DungeonInstance> instances = instanceManager.getActiveInstances();
        // Shows the current count against the configured cap, for example "3/5".
        player.sendMessage(ChatColor.GOLD + "Active instances: " + instances.size() + "/" + instanceManager.getMaxActiveInstances());
        for (DungeonInstance instance : instances) {
            player.sendMessage(ChatColor.YELLOW + instance.getInstanceId()
                    + ChatColor.GRAY + " | Tier " + instance.getTier().name()
                    + " | Party " + instance.getPartyId().toString().substring(0, 8)
                    + " | Time " + instance.getElapsedSeconds() + "s");
        }
        player.sendMessage(ChatColor.GRAY + "Queue size: " + instanceManager.getQueueSize());
    }

    private void handleLeaderboard(Player player, String[] args) {
        DungeonTier tier = DungeonTier.NOVICE;
        if (args.length >= 2) {
            tier = parseTierStrict(args[1]);
            if (tier == null) {
                player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
                return;
            }
        }

        // The number of rows comes from leaderboard.topSize in config.yml and is 10 when that key
        // is absent.
        int limit = plugin.getConfig().getInt("leaderboard.topSize", 10);
        // tier is reassigned above, so the lambda below cannot capture it; this effectively final
        // copy is what the callback uses.
        DungeonTier selectedTier = tier;
        player.sendMessage(ChatColor.GOLD + "Loading leaderboard for " + selectedTier.name());
        // The future may complete on a thread other than the server thread. runTask schedules the
        // chat output on the main thread, where player messaging belongs.
        dataStorage.getLeaderboardAsync(selectedTier, limit).thenAccept(entries ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (entries.isEmpty()) {
                        player.sendMessage(ChatColor.GRAY + "No leaderboard entries yet.");
                        return;
                    }
                    player.sendMessage(ChatColor.GOLD + "Top " + entries.size() + " - " + selectedTier.name());
                    for (LeaderboardEntry entry : entries) {
                        // Leaderboard party ids are plain strings of unknown length, so Math.min
                        // keeps a short id whole. For example "abc" prints as "abc", while a full
                        // UUID string is cut to 8 characters.
                        player.sendMessage(ChatColor.YELLOW + "#" + entry.getRank() + ChatColor.WHITE
                                + " Party " + entry.getPartyId().substring(0, Math.min(8, entry.getPartyId().length()))
                                + ChatColor.GRAY + " - " + entry.getCompletionTime() + "s");
                    }
                })
        );
    }

    private void handleQueue(Player player) {
        player.sendMessage(ChatColor.GOLD + "--- Dungeon Queue Status ---");
        // Reads the same counters as the list command but skips the per-instance rows.
        player.sendMessage(ChatColor.YELLOW + "Active Instances: " + ChatColor.WHITE + instanceManager.getActiveInstances().size() + " / " + instanceManager.getMaxActiveInstances());
        player.sendMessage(ChatColor.YELLOW + "Parties in Queue: " + ChatColor.WHITE + instanceManager.getQueueSize());
        player.sendMessage(ChatColor.GRAY + "If instances are full, new parties are placed in the queue.");
    }

    private void handlePreview(Player player, String[] args) {
        DungeonTier tier = DungeonTier.NOVICE;
        if (args.length >= 2) {
            tier = parseTierStrict(args[1]);
            if (tier == null) {
                player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
                return;
            }
        }
        boolean hardMode = args.length >= 3 && args[2].equalsIgnoreCase("hard");

        // The room range and time limit come from the generator's loaded tier data. A null result
        // means that tier had no definition when the generator last loaded.
        DungeonGenerator.TierDefinition def = plugin.getDungeonGenerator().getTierDefinition(tier);
        if (def == null) {
            player.sendMessage(ChatColor.RED + "Tier definition not loaded.");
            return;
        }

        player.sendMessage(ChatColor.GOLD + "--- Preview: " + tier.name() + (hardMode ? " (HARD)" : "") + " ---");
        player.sendMessage(ChatColor.YELLOW + "Rooms: " + ChatColor.WHITE + def.getMinRooms() + " to " + def.getMaxRooms());
        // Integer division drops any partial minute, so 450 seconds shows as 7 minutes and a limit
        // under 60 seconds shows as 0.
        player.sendMessage(ChatColor.YELLOW + "Time Limit: " + ChatColor.WHITE + (def.getTimeLimitSeconds() / 60L) + " minutes");
        // The hard-mode multipliers shown are fixed text here and are not read from the tier
        // definition.
        player.sendMessage(ChatColor.YELLOW + "Modifiers: " + ChatColor.WHITE + (hardMode ? "Damage x1.5, Health x2" : "Standard"));
        // The suggested command uses the uppercase enum name, which parseTierStrict accepts
        // because it uppercases its input.
        player.sendMessage(ChatColor.GRAY + "Gather your party and use /dungeon create " + tier.name() + (hardMode ? " hard" : "") + " to begin.");
    }

    private void handleProfile(Player player, String[] args) {
        // The sender's own profile is the default. A name that getPlayer cannot resolve to an
        // online player quietly falls back to the sender and does not raise an error.
        Player target = player;
        if (args.length >= 2) {
            Player p = Bukkit.getPlayer(args[1]);
            if (p != null) target = p;
        }
        // Both lambdas capture this final copy, because target may have been reassigned above.
        final Player finalTarget = target;
        String targetName = finalTarget.getName();
        
        player.sendMessage(ChatColor.GOLD + "Loading profile for " + targetName + "...");
        dataStorage.getPlayerProfileAsync(finalTarget.getUniqueId()).thenAccept(profile -> 
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(ChatColor.GOLD + "--- Profile: " + targetName + " ---");
                // The token count is read with a direct call at display time and not from the
                // asynchronously loaded profile.
                player.sendMessage(ChatColor.YELLOW + "Total Tokens: " + ChatColor.WHITE + dataStorage.getTokens(finalTarget.getUniqueId()));
                player.sendMessage(ChatColor.YELLOW + "Dungeons Completed: " + ChatColor.WHITE + profile.getCompletions());
                player.sendMessage(ChatColor.YELLOW + "Total Kills: " + ChatColor.WHITE + profile.getTotalKills());
                player.sendMessage(ChatColor.YELLOW + "Total Deaths: " + ChatColor.WHITE + profile.getTotalDeaths());
                player.sendMessage(ChatColor.YELLOW + "Damage Dealt: " + ChatColor.WHITE + String.format("%.1f", profile.getTotalDamageDealt()));
                player.sendMessage(ChatColor.YELLOW + "Damage Taken: " + ChatColor.WHITE + String.format("%.1f", profile.getTotalDamageTaken()));
                
                // With zero deaths the ratio is just the kill count, which avoids dividing by
                // zero. For example 12 kills and 0 deaths shows 12.00, and 7 kills and 2 deaths
                // shows 3.50.
                double kda = profile.getTotalDeaths() == 0 ? profile.getTotalKills() : (double) profile.getTotalKills() / profile.getTotalDeaths();
                player.sendMessage(ChatColor.GRAY + "K/D Ratio: " + String.format("%.2f", kda));
            })
        );
    }

    private void handleAdmin(Player player, String[] args) {
        // This one permission check covers every admin subcommand, including reload and
        // clearinstances.
        if (!player.hasPermission("mythicdungeons.admin")) {
            player.sendMessage(ChatColor.RED + "You do not have permission.");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin <create|setboss|clearinstances|reload|giveloot>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> adminCreateRoom(player, args);
            case "setboss" -> adminSetBoss(player, args);
            case "clearinstances" -> {
                // This runs at once with no confirmation step and affects every active instance,
                // not only the sender's.
                instanceManager.clearAllInstances();
                player.sendMessage(ChatColor.GREEN + "All active instances were cleared.");
            }
            case "reload" -> {
                plugin.reloadPluginState();
                player.sendMessage(ChatColor.GREEN + "MythicDungeons reloaded.");
            }
            case "giveloot" -> adminGiveLoot(player, args);
            default -> player.sendMessage(ChatColor.RED + "Unknown admin subcommand.");
        }
    }

    private void adminCreateRoom(Player player, String[] args) {
        // Needs the word "admin", the subcommand, a tier and a schematic name, so at least four
        // arguments.
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin create <tier> <schematic>");
            return;
        }
        DungeonTier tier = parseTierStrict(args[2]);
        if (tier == null) {
            player.sendMessage(ChatColor.RED + "Invalid tier. Use: novice, apprentice, expert, master, legendary.");
            return;
        }
        String schematic = args[3];
        // dungeons.yml is read again from disk on each call. If the file does not exist yet, the
        // room pool starts empty and the save below creates the file.
        File file = new File(plugin.getDataFolder(), "dungeons.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // The key uses the uppercase enum name, for example "tiers.EXPERT.roomPool", so it must
        // match how dungeons.yml stores tier sections.
        String path = "tiers." + tier.name() + ".roomPool";
        List<String> pool = cfg.getStringList(path);
        // contains is case-sensitive, so "Crypt" and "crypt" count as two different schematics.
        if (!pool.contains(schematic)) {
            pool.add(schematic);
            cfg.set(path, pool);
            try {
                // The generator reloads only after the save succeeds, so it picks up the new pool
                // from disk. If an IOException occurs, the reload is skipped along with the
                // success message.
                cfg.save(file);
                plugin.getDungeonGenerator().reload();
                player.sendMessage(ChatColor.GREEN + "Added schematic " + schematic + " to tier " + tier.name());
            } catch (IOException ex) {
                player.sendMessage(ChatColor.RED + "Could not save dungeons.yml");
            }
        } else {
            player.sendMessage(ChatColor.YELLOW + "Schematic already in pool.");
        }
    }

    private void adminSetBoss(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin setboss <bossType>");
            return;
        }
        // Boss names must be the enum constant with underscores, in any case; for example
        // "frost_queen" becomes FROST_QUEEN.
        BossType type = parseBossTypeStrict(args[2]);
        if (type == null) {
            player.sendMessage(ChatColor.RED + "Invalid boss type. Use: infernal_titan, frost_queen, shadow_reaper, storm_herald, nature_guardian.");
            return;
        }
        if (bossManager.spawnTestBoss(player, type)) {
            player.sendMessage(ChatColor.GREEN + "Spawned test boss " + type.name());
        } else {
            // This message gives one reason for any false result from spawnTestBoss, whatever the
            // real cause was.
            player.sendMessage(ChatColor.RED + "Could not spawn boss. You must be inside an active instance.");
        }
    }

    private void adminGiveLoot(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /dungeon admin giveloot <player> <rarity>");
            return;
        }
        // getPlayerExact needs the full player name. This is stricter than the lookup the profile
        // command uses.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }
        // Parsing is left entirely to LootRarity.fromString, and no null check follows its result.
        LootRarity rarity = LootRarity.fromString(args[3]);
        // The item is always made at LEGENDARY tier, whatever tier the target last played.
        target.getInventory().addItem(lootManager.createLootItemForPlayer(target.getUniqueId(), DungeonTier.LEGENDARY, rarity));
        player.sendMessage(ChatColor.GREEN + "Gave " + rarity.name() + " loot to " + target.getName());
    }

    /**
     * The admin subcommands are left out of this list and are only listed by the admin usage
     * message.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Dungeon commands:");
        player.sendMessage(ChatColor.YELLOW + "/dungeon create <tier> [hard]");
        player.sendMessage(ChatColor.YELLOW + "/dungeon preview <tier> [hard]");
        player.sendMessage(ChatColor.YELLOW + "/dungeon enter <instanceId>");
        player.sendMessage(ChatColor.YELLOW + "/dungeon leave");
        player.sendMessage(ChatColor.YELLOW + "/dungeon queue");
        player.sendMessage(ChatColor.YELLOW + "/dungeon list");
        player.sendMessage(ChatColor.YELLOW + "/dungeon shop");
        player.sendMessage(ChatColor.YELLOW + "/dungeon leaderboard <tier>");
        player.sendMessage(ChatColor.YELLOW + "/dungeon profile [player]");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // One argument means the player is still typing the subcommand itself.
        if (args.length == 1) {
            return filter(args[0], List.of("create", "enter", "leave", "list", "shop", "leaderboard", "admin", "queue", "preview", "profile"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("create")) {
            // Suggestions are uppercase enum names, but filter compares in lowercase, so typing
            // "exp" still offers EXPERT.
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("leaderboard")) {
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("preview")) {
            return filter(args[1], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("preview")) {
            return filter(args[2], List.of("hard"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("profile")) {
            List<String> names = new ArrayList<>();
            // Completes from players online at the moment Tab is pressed.
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return filter(args[1], names);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(args[1], List.of("create", "setboss", "clearinstances", "reload", "giveloot"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("create")) {
            return filter(args[2], Arrays.stream(DungeonTier.values()).map(Enum::name).toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("setboss")) {
            return filter(args[2], Arrays.stream(BossType.values()).map(Enum::name).toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return filter(args[2], names);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("giveloot")) {
            return filter(args[3], Arrays.stream(LootRarity.values()).map(Enum::name).toList());
        }
        // Returning an empty list instead of null stops Bukkit from falling back to its default
        // suggestions of online player names.
        return Collections.emptyList();
    }

    /**
     * A null prefix counts as empty and matches every value. Matching ignores case, but results
     * keep their original spelling and input order; for example "LE" against the subcommand list
     * gives "leaderboard".
     */
    static List<String> filter(String prefix, List<String> values) {
        String low = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(low)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Trims and uppercases the input, then needs an exact enum-name match with no aliases or
     * ordinals. For example " Expert " gives EXPERT, while "3" or a blank string gives null, which
     * every caller treats as invalid.
     */
    private DungeonTier parseTierStrict(String input) {
        if (input == null || input.isBlank()) return null;
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (DungeonTier tier : DungeonTier.values()) {
            if (tier.name().equals(normalized)) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Uses the same trim, uppercase and exact-name rule as parseTierStrict, applied to boss types.
     */
    private BossType parseBossTypeStrict(String input) {
        if (input == null || input.isBlank()) return null;
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (BossType type : BossType.values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return null;
    }
}
