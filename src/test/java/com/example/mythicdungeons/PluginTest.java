/*
 * Base class for the plug-in tests: each test starts its own server through enable, and shutdown
 * tears it down after the test. enable takes the bundled config.yml, points its update checker at
 * a local version service started with the versions field, applies any overrides, saves it under
 * plugins/MythicDungeons, then loads the plug-in from the test class path and settles. The other
 * helpers join players, run commands, read and write tokens with waits for async work, and take a
 * party through creating and finishing a dungeon.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.VersionService;

/**
 * Runs the plug-in in the stand-in server: enable() writes the bundled config.yml (pointed at a
 * local version service, with the given path/value overrides) and loads the plug-in.
 */
abstract class PluginTest {

    @TempDir
    File dir;
    Server server;
    MythicDungeons plugin;
    /**
     * Read by enable when it starts the version service, so a test has to set it before calling
     * enable.
     */
    List<String> versions = List.of("1.0.0");
    private VersionService service;

    void enable(Object... settings) throws Exception {
        // Tears down any server and service left from an earlier enable in the same test, so
        // enable can be called repeatedly, as the update-check test does in a loop.
        shutdown();
        service = VersionService.start(0, "MODRINTH_PROJECT_ID", versions);
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Port 0 is passed to start above, and the port the service actually uses is read back
        // here.
        config.set("updateChecker.apiBaseUrl", "http://127.0.0.1:" + service.port());
        // Settings come as path/value pairs, e.g. enable("party.maxSize", 2); an odd count throws
        // ArrayIndexOutOfBoundsException when it reads the missing value.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(new File(dir, "plugins/MythicDungeons/config.yml"));
        server = Server.start(dir);
        plugin = (MythicDungeons) server.loadPlugin(getClass().getClassLoader());
        server.settle();
    }

    @AfterEach
    void shutdown() {
        if (server != null) {
            // Lets queued async work finish before the plug-ins are disabled and the server goes
            // away.
            server.awaitAsync();
            server.stop();
            server = null;
        }
        if (service != null) {
            service.stop();
            service = null;
        }
    }

    Player join(String name) {
        return server.join(name, false);
    }

    void cmd(Player player, String line) {
        server.dispatchCommand(player, line);
    }

    static boolean told(Player player, String text) {
        return player.getMessages().stream().anyMatch(m -> m.contains(text));
    }

    static void assertTold(Player player, String... texts) {
        for (String text : texts) {
            assertTrue(told(player, text), player.getName() + " was not told \"" + text + "\": " + player.getMessages());
        }
    }

    InstanceManager instances() {
        return plugin.getInstanceManager();
    }

    DataStorage data() {
        return plugin.getDataStorage();
    }

    void setTokens(Player player, int amount) {
        data().setTokens(player.getUniqueId(), amount);
        // Token writes may run as async tasks; waiting here makes the stored amount final before
        // the test goes on.
        server.awaitAsync();
    }

    int tokens(Player player) {
        // Waits first, so the read follows every earlier queued write.
        server.awaitAsync();
        return data().getTokens(player.getUniqueId());
    }

    /** The leader's party (with the members) enters a new NOVICE instance. */
    DungeonInstance create(Player leader, Player... members) {
        cmd(leader, "party create");
        for (Player member : members) {
            cmd(leader, "party invite " + member.getName());
            cmd(member, "party accept");
        }
        cmd(leader, "dungeon create");
        // One tick runs the due sync tasks before the leader's instance is looked up.
        server.tick(1);
        return instances().getInstanceByPlayer(leader.getUniqueId());
    }

    static LivingEntity boss(DungeonInstance instance) {
        return instance.getWorld().getLivingEntities().stream()
                .filter(e -> e.hasMetadata("md_boss")).findFirst().orElse(null);
    }

    /** Stops the boss's AI, for tests that step more ticks than a fight would allow. */
    void calm(DungeonInstance instance) {
        plugin.getBossManager().getBossByEntity(instance.getBossEntityId()).stop();
    }

    /** The player kills the boss, and everything that follows (including the delayed close) runs. */
    void complete(Player player, DungeonInstance instance) {
        // A million damage is meant to kill the boss in one hit, with the player as the attacker.
        // settle then waits out async and one-shot tasks, for at most 2400 ticks.
        boss(instance).damage(1_000_000, player);
        server.settle();
    }
}
