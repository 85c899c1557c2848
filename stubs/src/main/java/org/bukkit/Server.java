// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: worlds, online players, plug-ins, scheduler and console, in memory. The
 * thread that calls tick() is the main thread. Besides the API it has host members for tests and
 * the console: start, loadPlugin, join, quit, dispatchCommand, tabComplete, tick, awaitAsync,
 * settle, stop, setOutput and the player actions (each fires the event a real server fires and
 * applies its result unless cancelled).
 */
public class Server {

    private static final long ASYNC_WAIT_MILLIS = 60_000;
    private static final int SETTLE_TICKS = 2400;

    private final File folder;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = newLogger("");
    private volatile Consumer<String> output = System.out::println;

    private Server(File folder) {
        this.folder = folder;
    }

    /** A new server whose world container is the folder, with the main world "world"; it becomes Bukkit's server. */
    public static Server start(File folder) {
        folder.mkdirs();
        Server server = new Server(folder);
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world"));
        return server;
    }

    /** Loads a plug-in jar as a server does (plugin.yml, main class, onEnable), in a class loader of its own. */
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) {
            loader.close();
            throw new IllegalArgumentException(jar + " has no plugin.yml");
        }
        loaders.add(loader);
        return pluginManager.loadPlugin(loader, description);
    }

    /** Loads the plug-in whose plugin.yml, classes and resources the class loader has (tests: their own class path). */
    public Plugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        URL description = loader.getResource("plugin.yml");
        if (description == null) {
            throw new IllegalArgumentException("no plugin.yml on the class path");
        }
        return pluginManager.loadPlugin(loader, description);
    }

    /** An online player at the main world's spawn (PlayerJoinEvent); the same name always gets the same UUID. */
    public Player join(String name, boolean op) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        World main = worlds.get(0);
        Player player = new Player(name, uuid, main.getSpawnLocation(), op);
        players.add(player);
        main.addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent, then the player is offline and out of its world. */
    public void quit(Player player) {
        if (!player.isOnline()) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        players.remove(player);
        player.getWorld().removeEntity(player);
    }

    /**
     * Runs a command line (without '/'); false, after telling the sender, if no plug-in declares the
     * command. An exception from the executor is logged and reported to the sender as an internal error.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Only commands declared by plug-ins exist in this stub. There are none of the server's
        // built-in commands, such as help.
        PluginCommand command = label.isEmpty() ? null : pluginManager.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin(), ex);
        }
        return true;
    }

    /** Completions for the last word of a command line (which may be empty); command labels for a line with no space. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            for (String label : pluginManager.getCommandLabels()) {
                if (label.startsWith(text.toLowerCase(Locale.ROOT)) && !result.contains(label)) {
                    result.add(label);
                }
            }
            result.sort(null);
            return result;
        }
        String label = text.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = pluginManager.getCommand(label);
        if (command == null || command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            return result;
        }
        try {
            List<String> completions = command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
            return completions == null ? result : completions;
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, ex);
            return result;
        }
    }

    /** Runs that many ticks on the calling thread: due sync tasks, then entities (potion effects count down). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.heartbeat();
            for (World world : worlds) {
                for (Entity entity : world.getEntities()) {
                    entity.tick();
                }
            }
        }
    }

    /** Waits until no async task is queued or running (at most a minute, then logs a warning). */
    public void awaitAsync() {
        if (!scheduler.awaitAsync(ASYNC_WAIT_MILLIS)) {
            logger.warning("Async tasks still running after " + ASYNC_WAIT_MILLIS / 1000 + " s");
        }
    }

    /** Rounds of awaitAsync and tick(1) until no async work and no one-shot sync task is pending (at most 2400 ticks). */
    public void settle() {
        for (int i = 0; i < SETTLE_TICKS; i++) {
            awaitAsync();
            if (!scheduler.hasPendingOneShot() && scheduler.awaitAsync(0)) {
                return;
            }
            tick(1);
        }
        logger.warning("Still busy after settling for " + SETTLE_TICKS + " ticks");
    }

    /** Disables the plug-ins (onDisable), stops the scheduler, takes the players offline and clears Bukkit's server. */
    public void stop() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
        for (Player player : players) {
            player.setOnline(false);
        }
        players.clear();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    /** Where player and console messages ("[Name] message") and death notices go; System.out by default. */
    public void setOutput(Consumer<String> out) {
        this.output = out;
    }

    /** Stand-in internal: one line to the output. */
    public void print(String line) {
        output.accept(line);
    }

    /** PlayerRespawnEvent at the main world's spawn; then alive, at full health, where the event says. */
    public void respawn(Player player) {
        if (!player.isDead() || !player.isOnline()) {
            return;
        }
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get(0).getSpawnLocation());
        pluginManager.callEvent(event);
        player.respawnAt(event.getRespawnLocation());
    }

    /** EntityRegainHealthEvent, then the heal (up to max health) unless cancelled. */
    public void heal(LivingEntity entity, double amount) {
        if (entity.isDead()) {
            return;
        }
        EntityRegainHealthEvent event = new EntityRegainHealthEvent(entity, amount);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            double max = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            entity.setHealth(Math.max(0, Math.min(max, entity.getHealth() + event.getAmount())));
        }
    }

    /** PlayerMoveEvent; true if the player moved (to the event's destination). */
    public boolean move(Player player, Location to) {
        if (player.isDead() || !player.isOnline()) {
            return false;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        player.teleport(event.getTo());
        return true;
    }

    /** A right click on the block with the main hand (PlayerInteractEvent, RIGHT_CLICK_BLOCK). */
    public PlayerInteractEvent interactBlock(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand == null || hand.getType() == Material.AIR ? null : hand, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    /** A right click on the entity with the main hand (PlayerInteractEntityEvent). */
    public PlayerInteractEntityEvent interactEntity(Player player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    /** BlockBreakEvent; unless cancelled the block becomes air. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    /** The block takes the material, then BlockPlaceEvent; cancelling puts the old type back. */
    public boolean placeBlock(Player player, Block block, Material material) {
        Material old = block.getType();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(old);
            return false;
        }
        return true;
    }

    /**
     * InventoryClickEvent on the raw slot of the player's open inventory (null if none is open).
     * Unless cancelled, the slot's item and the item on the cursor swap (picking up or putting down).
     */
    public InventoryClickEvent click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory() == player.getInventory()) {
            return null;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getClickedInventory() != null) {
            ItemStack current = event.getCurrentItem();
            event.getClickedInventory().setItem(event.getSlot(), player.getItemOnCursor());
            player.setItemOnCursor(current);
        }
        return event;
    }

    /** EntityTargetEvent: the mob is to target the player; true (and it targets the event's target) unless cancelled. */
    public boolean provoke(LivingEntity mob, Player target) {
        if (mob.isDead()) {
            return false;
        }
        EntityTargetEvent event = new EntityTargetEvent(mob, target);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        mob.setTarget(event.getTarget() instanceof LivingEntity living ? living : null);
        return true;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The entity with the id in a loaded world and chunk, or null. */
    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The online player of that exact name, else the first (in join order) whose name starts with it; any case. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String start = name.toLowerCase(Locale.ROOT);
        // This stub returns the first prefix match in join order. Bukkit picks the online player
        // whose name is closest in length to the given text.
        for (Player player : players) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<Player> getOnlinePlayers() {
        // This is a modifiable snapshot of the online players. Bukkit's collection is an
        // unmodifiable live view.
        return new ArrayList<>(players);
    }

    /** The loaded worlds, the main world first. */
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    /** The loaded world of the creator's name, or a new one with its folder in the world container. */
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        // Only the creator's name is used. Its environment, seed and generator, which Bukkit
        // applies, are ignored here.
        World world = new World(creator.name());
        File worldFolder = new File(folder, creator.name());
        try {
            Files.createDirectories(worldFolder.toPath());
            Files.writeString(new File(worldFolder, "uid.dat").toPath(), world.getUID().toString());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not create the folder of world " + creator.name(), ex);
            return null;
        }
        worlds.add(world);
        return world;
    }

    /**
     * Fires WorldUnloadEvent and unloads the world (its entities are removed); false without
     * unloading for the main world, a world with players in it, or when the event is cancelled.
     */
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || !worlds.contains(world) || world == worlds.get(0) || !world.getPlayers().isEmpty()) {
            return false;
        }
        WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // The save argument is ignored, so nothing of the world is written on unload, unlike
        // Bukkit when save is true.
        worlds.remove(world);
        for (Entity entity : world.getEntities()) {
            entity.remove();
        }
        return true;
    }

    public File getWorldContainer() {
        return folder;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Stand-in internal: a logger printing "[LEVEL] [name] message" to System.out, warnings and worse to System.err. */
    public static Logger newLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                PrintStream stream = record.getLevel().intValue() >= Level.WARNING.intValue() ? System.err : System.out;
                stream.println("[" + record.getLevel() + "] " + (name.isEmpty() ? "" : "[" + name + "] ")
                        + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(stream);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
