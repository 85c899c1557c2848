// Stand-in of the server's console: the host's part that starts the stand-in server, loads a plug-in and lets players act; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Starts the stand-in server in a folder, loads a plug-in jar, ticks 20 times a second on the main
 * thread and runs one action a line from standard input (see the README).
 */
public final class Console {

    private static final String USAGE = "usage: java -jar stubs/target/server.jar <plugin jar> [server folder, default ./run]";
    private static final String EOF = "\u0000eof";

    private final Server server;
    private final Map<UUID, Inventory> shownInventories = new HashMap<>();
    private int waitTicks;
    private boolean running = true;

    private Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2 || !new File(args[0]).isFile()) {
            System.err.println(USAGE);
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "run");
        folder.mkdirs();
        Server server = Server.start(folder);
        server.setOutput(System.out::println);
        Plugin plugin;
        try {
            plugin = server.loadPlugin(new File(args[0]));
        } catch (Exception ex) {
            System.out.println("could not load " + args[0] + ": " + ex);
            server.stop();
            System.exit(1);
            return;
        }
        Bukkit.getPluginManager().registerEvents(new DamageMonitor(), plugin);
        Console console = new Console(server);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ex) {
                System.out.println("input error: " + ex.getMessage());
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (console.running) {
            server.tick(1);
            console.showOpenedInventories();
            if (console.waitTicks > 0) {
                console.waitTicks--;
            }
            String line;
            while (console.running && console.waitTicks == 0 && (line = lines.poll()) != null) {
                console.handle(line.equals(EOF) ? "stop" : line);
                console.showOpenedInventories();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }

    private void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> {
                    need(w, 2, 3);
                    Player player = server.join(w[1], w.length == 3 && w[2].equals("op"));
                    System.out.println(player.getName() + " joined at " + where(player.getLocation()));
                }
                case "quit" -> {
                    need(w, 2, 2);
                    server.quit(player(w[1]));
                }
                case "console" -> {
                    need(w, 2, Integer.MAX_VALUE);
                    if (!w[1].startsWith("/")) {
                        throw new IllegalArgumentException("expected: console /COMMAND ARGS...");
                    }
                    server.dispatchCommand(Bukkit.getConsoleSender(), line.substring(line.indexOf('/') + 1));
                }
                case "tab" -> {
                    // The raw line keeps a trailing space, which asks for an empty last argument.
                    need(w, 3, Integer.MAX_VALUE);
                    if (!w[2].startsWith("/")) {
                        throw new IllegalArgumentException("expected: tab NAME /COMMAND ARGS...");
                    }
                    String rest = raw.stripLeading();
                    List<String> options = server.tabComplete(player(w[1]), rest.substring(rest.indexOf('/') + 1));
                    System.out.println(options == null || options.isEmpty() ? "(no completions)" : String.join(", ", options));
                }
                case "provoke" -> {
                    need(w, 3, 3);
                    Player target = player(w[2]);
                    LivingEntity mob = nearest(target, entityType(w[1]));
                    System.out.println(server.provoke(mob, target) ? name(mob) + " now targets " + target.getName()
                            : "targeting cancelled");
                }
                case "unload" -> {
                    need(w, 2, 4);
                    World world = world(w[1]);
                    if (w.length > 2) {
                        need(w, 4, 4);
                        System.out.println("unload chunk " + w[2] + " " + w[3] + " of " + w[1] + ": "
                                + world.unloadChunk(Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                    } else {
                        System.out.println("unload " + w[1] + ": " + Bukkit.unloadWorld(world, false));
                    }
                }
                case "load" -> {
                    need(w, 4, 4);
                    world(w[1]).loadChunk(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    System.out.println("loaded chunk " + w[2] + " " + w[3] + " of " + w[1]);
                }
                case "worlds" -> {
                    for (World world : Bukkit.getWorlds()) {
                        System.out.println("world " + world.getName() + ":");
                        for (LivingEntity entity : world.getLivingEntities()) {
                            System.out.println("  " + entity.getType() + " " + name(entity) + " " + health(entity)
                                    + " at " + where(entity.getLocation()));
                        }
                    }
                }
                case "wait" -> {
                    need(w, 2, 2);
                    waitTicks = (int) Math.round(Double.parseDouble(w[1]) * 20);
                }
                case "stop" -> running = false;
                default -> {
                    if (Bukkit.getPlayerExact(w[0]) == null) {
                        throw new IllegalArgumentException("unknown action or player not online: " + line);
                    }
                    act(Bukkit.getPlayerExact(w[0]), w, line);
                }
            }
        } catch (RuntimeException ex) {
            System.out.println("error: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }

    /** A line starting with a player name. */
    private void act(Player player, String[] w, String line) {
        if (w.length >= 2 && w[1].startsWith("/")) {
            server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            return;
        }
        need(w, 2, Integer.MAX_VALUE);
        if (player.isDead() && !List.of("respawn", "status", "inv").contains(w[1])) {
            throw new IllegalArgumentException(player.getName() + " is dead; respawn first");
        }
        Location at = player.getLocation();
        switch (w[1]) {
            case "attack" -> {
                need(w, 3, 4);
                Player other = Bukkit.getPlayerExact(w[2]);
                LivingEntity target = other != null ? other : nearest(player, entityType(w[2]));
                DamageMonitor.last = null;
                target.damage(w.length == 4 ? Double.parseDouble(w[3]) : 7, player);
                EntityDamageByEntityEvent event = DamageMonitor.last;
                if (event != null && event.isCancelled()) {
                    System.out.println("hit on " + name(target) + " cancelled");
                } else {
                    String dealt = event == null ? "" : " for " + round(event.getFinalDamage());
                    System.out.println(player.getName() + " hit " + name(target) + dealt + ": " + health(target));
                }
            }
            case "hold" -> {
                need(w, 3, 3);
                Material material = Material.matchMaterial(w[2]);
                if (material == null) {
                    throw new IllegalArgumentException("unknown material " + w[2]);
                }
                player.getInventory().setItemInMainHand(new ItemStack(material));
                System.out.println(player.getName() + " holds " + material);
            }
            case "sneak" -> {
                need(w, 3, 3);
                player.setSneaking(w[2].equals("on"));
                System.out.println(player.getName() + " sneaking: " + player.isSneaking());
            }
            case "tp" -> {
                need(w, 5, 7);
                // An optional world name comes first: tp [WORLD] X Y Z [YAW].
                boolean named = !w[2].matches("-?[0-9.]+");
                World world = named ? world(w[2]) : player.getWorld();
                int i = named ? 3 : 2;
                float yaw = w.length == i + 4 ? Float.parseFloat(w[i + 3]) : at.getYaw();
                player.teleport(new Location(world, Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]),
                        Double.parseDouble(w[i + 2]), yaw, 0));
                System.out.println(player.getName() + " at " + where(player.getLocation()));
            }
            case "heal" -> {
                need(w, 3, 3);
                server.heal(player, Double.parseDouble(w[2]));
                System.out.println(player.getName() + ": " + health(player));
            }
            case "move" -> {
                Location flat = at.clone();
                flat.setPitch(0);
                Location to = at.clone().add(flat.getDirection());
                System.out.println(server.move(player, to) ? player.getName() + " moved to " + where(player.getLocation())
                        : "move cancelled");
            }
            case "open-chest" -> {
                Block chest = player.getWorld().findBlocks(Material.CHEST).stream()
                        .min(Comparator.comparingDouble(b -> b.getLocation().distanceSquared(at)))
                        .orElseThrow(() -> new IllegalArgumentException("no chest in " + player.getWorld().getName()));
                PlayerInteractEvent event = server.interactBlock(player, chest);
                System.out.println("right-clicked the chest at " + where(chest.getLocation())
                        + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "break" -> System.out.println(server.breakBlock(player, at.getBlock())
                    ? "broke the block at " + where(at) : "break cancelled");
            case "place" -> {
                need(w, 3, 3);
                Material material = Material.matchMaterial(w[2]);
                if (material == null) {
                    throw new IllegalArgumentException("unknown material " + w[2]);
                }
                System.out.println(server.placeBlock(player, at.getBlock(), material)
                        ? "placed " + material + " at " + where(at) : "place cancelled");
            }
            case "interact" -> {
                need(w, 3, 3);
                PlayerInteractEntityEvent event = server.interactEntity(player, player(w[2]));
                System.out.println("right-clicked " + w[2] + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "click" -> {
                need(w, 3, 3);
                InventoryClickEvent event = server.click(player, Integer.parseInt(w[2]));
                if (event == null) {
                    throw new IllegalArgumentException(player.getName() + " has no inventory open");
                }
                System.out.println("click on slot " + w[2] + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "respawn" -> {
                if (!player.isDead()) {
                    throw new IllegalArgumentException(player.getName() + " is not dead");
                }
                server.respawn(player);
                System.out.println(player.getName() + " respawned at " + where(player.getLocation()));
            }
            case "status" -> System.out.println(player.getName() + ": " + health(player) + ", world "
                    + player.getWorld().getName() + " at " + where(player.getLocation()));
            case "inv" -> printItems(player.getName() + "'s inventory", player.getInventory());
            default -> throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    /** Prints each inventory a player has newly opened, once. */
    private void showOpenedInventories() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            Inventory top = view == null || view.getTopInventory() == player.getInventory() ? null : view.getTopInventory();
            if (top != null && shownInventories.get(player.getUniqueId()) != top) {
                printItems("[" + player.getName() + "] opened '" + ChatColor.stripColor(view.getTitle()) + "'", top);
            }
            shownInventories.put(player.getUniqueId(), top);
        }
    }

    private static void printItems(String title, Inventory inventory) {
        System.out.println(title + " (" + inventory.getSize() + " slots):");
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder("  slot " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                text.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append("'");
            }
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                meta.getLore().forEach(l -> lore.add(ChatColor.stripColor(l)));
                text.append(" lore ").append(lore);
            }
            if (meta != null && meta.hasEnchants()) {
                List<String> enchants = new ArrayList<>();
                meta.getEnchants().forEach((e, level) -> enchants.add(e.getKey().getKey() + " " + level));
                text.append(" enchants ").append(enchants);
            }
            System.out.println(text);
        }
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no online player " + name);
        }
        return player;
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("unknown entity type " + name);
        }
    }

    /** The living entity of the type nearest to the player in its world. */
    private static LivingEntity nearest(Player player, EntityType type) {
        Location at = player.getLocation();
        return player.getWorld().getLivingEntities().stream()
                .filter(e -> e.getType() == type && e != player && !e.isDead())
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(at)))
                .orElseThrow(() -> new IllegalArgumentException("no " + type + " in " + player.getWorld().getName()));
    }

    private static String name(Entity entity) {
        return ChatColor.stripColor(entity.getName());
    }

    private static String health(LivingEntity entity) {
        String text = "health " + round(entity.getHealth()) + "/"
                + round(entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        return entity.isDead() ? text + " (dead)" : text;
    }

    private static String where(Location at) {
        return round(at.getX()) + " " + round(at.getY()) + " " + round(at.getZ());
    }

    private static String round(double value) {
        return String.valueOf(Math.round(value * 100) / 100.0);
    }

    private static void need(String[] words, int min, int max) {
        if (words.length < min || words.length > max) {
            throw new IllegalArgumentException("wrong number of words in: " + String.join(" ", words));
        }
    }

    /** Remembers the last damage event after every plug-in listener, to print what was applied. */
    public static class DamageMonitor implements Listener {

        static EntityDamageByEntityEvent last;

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDamage(EntityDamageByEntityEvent event) {
            last = event;
        }
    }
}
