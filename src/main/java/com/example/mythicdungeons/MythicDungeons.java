/*
 * Boots the plugin: copies default config files, builds the data storage and each manager in
 * dependency order, links the two managers that refer back to each other, registers commands and
 * event listeners, and only then starts the party and instance managers. Listeners and command
 * handlers all receive the same manager objects held in the fields, so they act on shared state. A
 * failure anywhere in enabling is logged and disables the plugin, which runs onDisable over
 * whatever fields were set. reloadPluginState rereads configuration into the existing managers
 * without rebuilding them.
 */
package com.example.mythicdungeons;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.command.AliasCommandExecutor;
import com.example.mythicdungeons.command.DungeonCommandHandler;
import com.example.mythicdungeons.command.PartyCommandHandler;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonGenerator;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.listener.BossEntityDeathListener;
import com.example.mythicdungeons.listener.BossTargetListener;
import com.example.mythicdungeons.listener.CombatDamageListener;
import com.example.mythicdungeons.listener.CombatHealListener;
import com.example.mythicdungeons.listener.DownedPlayerMoveListener;
import com.example.mythicdungeons.listener.DungeonChestListener;
import com.example.mythicdungeons.listener.DungeonProtectionListener;
import com.example.mythicdungeons.listener.MobDeathListener;
import com.example.mythicdungeons.listener.PlayerDeathDungeonListener;
import com.example.mythicdungeons.listener.PlayerJoinListener;
import com.example.mythicdungeons.listener.PlayerQuitListener;
import com.example.mythicdungeons.listener.PlayerRespawnDungeonListener;
import com.example.mythicdungeons.listener.ReviveInteractListener;
import com.example.mythicdungeons.listener.ShopInventoryListener;
import com.example.mythicdungeons.listener.WorldUnloadProtectionListener;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.reward.RewardCalculator;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.update.ModrinthUpdateChecker;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicDungeons extends JavaPlugin {
    /**
     * Each field is set once in onEnable and stays null before that, or for good if enabling fails
     * before reaching it.
     */
    private DataStorage dataStorage;
    private DifficultyScaler difficultyScaler;
    private DungeonGenerator dungeonGenerator;
    private PartySystem partySystem;
    private RewardCalculator rewardCalculator;
    private InstanceManager instanceManager;
    private LootManager lootManager;
    private BossManager bossManager;
    private CombatMechanics combatMechanics;
    private ModrinthUpdateChecker updateChecker;

    @Override
    public void onEnable() {
        try {
            // With false, saveResource writes the bundled file only when it is absent, so edited
            // copies in the data folder survive restarts.
            saveDefaultConfig();
            saveResource("dungeons.yml", false);
            saveResource("bosses.yml", false);
            saveResource("loot.yml", false);

            // Storage is initialized before anything else is built, since five of the components
            // built below receive it.
            dataStorage = new DataStorage(this);
            dataStorage.initialize();

            difficultyScaler = new DifficultyScaler(this);
            dungeonGenerator = new DungeonGenerator(this);
            partySystem = new PartySystem(this, dataStorage);
            rewardCalculator = new RewardCalculator(this, dataStorage);
            // Constructor arguments fix this order: the instance manager needs the generator,
            // party system, storage and reward calculator, and the boss manager needs the instance
            // manager.
            instanceManager = new InstanceManager(this, dungeonGenerator, partySystem, dataStorage, rewardCalculator);
            lootManager = new LootManager(this, dataStorage);
            bossManager = new BossManager(this, difficultyScaler, lootManager, partySystem, instanceManager);
            combatMechanics = new CombatMechanics(this, instanceManager, partySystem, dataStorage);
            updateChecker = new ModrinthUpdateChecker(this, "MODRINTH_PROJECT_ID", "modrinth-project-slug", "mythicdungeons.admin");
            updateChecker.start();

            // The party system and instance manager exist before the managers they point back to,
            // so those links are set here, before commands, listeners or start() can use them.
            partySystem.setInstanceManager(instanceManager);
            instanceManager.setBossManager(bossManager);

            registerCommands();
            registerListeners();
            // Registered apart from registerListeners, but still before the managers start.
            Bukkit.getPluginManager().registerEvents(new MobDeathListener(instanceManager), this);

            partySystem.start();
            instanceManager.start();

            getLogger().info("MythicDungeons enabled.");
        } catch (Exception ex) {
            // A command missing from plugin.yml makes registerCommand or registerAlias throw into
            // here; disablePlugin then calls onDisable to tear down what was built.
            getLogger().log(Level.SEVERE, "Failed to enable MythicDungeons", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            // The party system and instance manager stop first, then instances and bosses are
            // cleared, and storage closes after the components holding it. The null checks cover a
            // partial enable; since one try wraps every step, an exception skips the steps after
            // it.
            if (partySystem != null) partySystem.stop();
            if (instanceManager != null) {
                instanceManager.stop();
                instanceManager.clearAllInstances();
            }
            if (bossManager != null) bossManager.clearBosses();
            if (dataStorage != null) dataStorage.close();
            if (updateChecker != null) updateChecker.stop();
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Error disabling MythicDungeons", ex);
        }
    }

    private void registerCommands() {
        // Each handler is created once and shared by its main command and all of its aliases.
        DungeonCommandHandler dungeonHandler = new DungeonCommandHandler(this, instanceManager, partySystem, dataStorage, lootManager, bossManager);
        PartyCommandHandler partyHandler = new PartyCommandHandler(partySystem);

        registerCommand("dungeon", dungeonHandler);
        registerCommand("party", partyHandler);

        // Aliases must be declared in plugin.yml too; each pairs a handler with a fixed subcommand
        // word, e.g. dcreate with the dungeon handler and "create", and mdadmin with the dungeon
        // handler and "admin".
        registerAlias("dcreate", dungeonHandler, "create");
        registerAlias("denter", dungeonHandler, "enter");
        registerAlias("dleave", dungeonHandler, "leave");
        registerAlias("dlist", dungeonHandler, "list");
        registerAlias("dshop", dungeonHandler, "shop");
        registerAlias("dleaderboard", dungeonHandler, "leaderboard");

        registerAlias("pcreate", partyHandler, "create");
        registerAlias("pinvite", partyHandler, "invite");
        registerAlias("paccept", partyHandler, "accept");
        registerAlias("pkick", partyHandler, "kick");
        registerAlias("pleave", partyHandler, "leave");
        registerAlias("pdisband", partyHandler, "disband");
        registerAlias("pinfo", partyHandler, "info");
        registerAlias("previve", partyHandler, "revive");
        registerAlias("mdadmin", dungeonHandler, "admin");
    }

    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) throw new IllegalStateException("Command not defined: " + name);
        command.setExecutor(executor);
        // An executor that also implements TabCompleter serves tab completion as well; alias
        // commands get no completer.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    private void registerAlias(String alias, CommandExecutor delegate, String fixedPrefix) {
        PluginCommand command = getCommand(alias);
        if (command == null) throw new IllegalStateException("Alias command not defined: " + alias);
        command.setExecutor(new AliasCommandExecutor(delegate, fixedPrefix));
    }

    /**
     * Registered under this plugin, so Bukkit unregisters them when the plugin is disabled.
     */
    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(partySystem, instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(dataStorage, updateChecker), this);
        Bukkit.getPluginManager().registerEvents(new DownedPlayerMoveListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new ReviveInteractListener(partySystem), this);
        Bukkit.getPluginManager().registerEvents(new CombatDamageListener(combatMechanics, bossManager), this);
        Bukkit.getPluginManager().registerEvents(new CombatHealListener(combatMechanics), this);
        Bukkit.getPluginManager().registerEvents(new PlayerDeathDungeonListener(combatMechanics), this);
        Bukkit.getPluginManager().registerEvents(new PlayerRespawnDungeonListener(this, instanceManager, combatMechanics, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new DungeonProtectionListener(instanceManager), this);
        Bukkit.getPluginManager().registerEvents(new DungeonChestListener(instanceManager, lootManager), this);
        Bukkit.getPluginManager().registerEvents(new ShopInventoryListener(lootManager), this);
        Bukkit.getPluginManager().registerEvents(new BossEntityDeathListener(bossManager), this);
        Bukkit.getPluginManager().registerEvents(new BossTargetListener(instanceManager, partySystem), this);
        Bukkit.getPluginManager().registerEvents(new WorldUnloadProtectionListener(instanceManager), this);
    }

    public void reloadPluginState() {
        // config.yml is reloaded first so components reading it afterwards see the new values;
        // data storage, reward calculator and update checker are left as they are. This is only
        // valid after a successful enable, as the managers must be non-null.
        reloadConfig();
        difficultyScaler.reload();
        dungeonGenerator.reload();
        lootManager.reload();
        bossManager.reload();
        partySystem.reloadConfig();
        instanceManager.reloadConfig();
        combatMechanics.reloadConfig();
    }

    public DungeonGenerator getDungeonGenerator() {
        return dungeonGenerator;
    }

    public LootManager getLootManager() {
        return lootManager;
    }

    public BossManager getBossManager() {
        return bossManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public PartySystem getPartySystem() {
        return partySystem;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }
}
