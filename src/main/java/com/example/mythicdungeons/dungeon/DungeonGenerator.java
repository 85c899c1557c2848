/*
 * Generates a dungeon of connected rooms in a Bukkit world from tier settings read from
 * dungeons.yml. reload prepares the data and rooms folders and the YAML file, then fills the tier
 * map that generateDungeon reads. generateDungeon grows a grid of cells outward from a start cell
 * at the origin, linking each new room to an existing cell through an A* path whose interior cells
 * become corridors. It then promotes the farthest room to boss, makes sure a treasure and a trap
 * room exist, and places every room 34 blocks apart. Placement pastes a WorldEdit schematic
 * through reflection or, if that fails, builds a plain block room. One shared Random drives every
 * choice, so results differ on each call.
 */
package com.example.mythicdungeons.dungeon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DungeonGenerator {

    private final JavaPlugin plugin;
    private final Random random;
    /**
     * Holds only tiers whose section exists in dungeons.yml; loadTiers clears and refills it, and
     * generateDungeon throws for any tier absent here.
     */
    private final Map<DungeonTier, TierDefinition> tierDefinitions;
    private FileConfiguration dungeonsConfig;
    /**
     * Resolved once, from the "roomsFolder" config key (default "rooms") under the data folder;
     * reload creates the directory but does not re-read the key.
     */
    private final File roomsDirectory;

    public DungeonGenerator(JavaPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.tierDefinitions = new HashMap<>();
        // Must be set before reload runs, because reload creates this directory and placement
        // later looks up schematics in it.
        this.roomsDirectory = new File(plugin.getDataFolder(), plugin.getConfig().getString("roomsFolder", "rooms"));
        reload();
    }

    /**
     * Errors are logged and not thrown; if something fails before loadTiers runs, the previous
     * config and tier definitions stay in use.
     */
    public void reload() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin data folder for dungeon data.");
            }
            if (!roomsDirectory.exists() && !roomsDirectory.mkdirs()) {
                plugin.getLogger().warning("Failed to create rooms directory: " + roomsDirectory.getAbsolutePath());
            }
            File dungeonsFile = new File(plugin.getDataFolder(), "dungeons.yml");
            if (!dungeonsFile.exists()) {
                // Copies the bundled default only when no file exists, so an edited dungeons.yml
                // is never overwritten.
                plugin.saveResource("dungeons.yml", false);
            }
            this.dungeonsConfig = YamlConfiguration.loadConfiguration(dungeonsFile);
            loadTiers();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload dungeon configuration.", ex);
        }
    }

    /**
     * Walks the enum constants rather than the YAML keys, so only sections named exactly like a
     * DungeonTier constant are read and any other sections are ignored.
     */
    private void loadTiers() {
        this.tierDefinitions.clear();
        ConfigurationSection tiersSection = dungeonsConfig.getConfigurationSection("tiers");
        if (tiersSection == null) {
            plugin.getLogger().warning("No dungeon tiers found in dungeons.yml");
            return;
        }

        for (DungeonTier tier : DungeonTier.values()) {
            ConfigurationSection tierSection = tiersSection.getConfigurationSection(tier.name());
            if (tierSection == null) {
                continue;
            }
            String name = tierSection.getString("name", tier.name());
            // Values are clamped rather than rejected: minRooms 3 becomes 5, maxRooms 4 then
            // becomes 5, and a missing maxRooms defaults to minRooms + 2.
            int minRooms = Math.max(5, tierSection.getInt("minRooms", 5));
            int maxRooms = Math.max(minRooms, tierSection.getInt("maxRooms", minRooms + 2));
            List<String> roomPool = tierSection.getStringList("roomPool");
            if (roomPool.isEmpty()) {
                // Guarantees a non-empty pool, which pickTemplate and the NORMAL case rely on when
                // they call nextInt(pool.size()).
                roomPool = List.of("starter_default", "corridor_default", "treasure_default", "trap_default", "boss_default");
            }
            int recommendedLevel = Math.max(1, tierSection.getInt("recommendedLevel", 1));
            // The limit is at least 300 seconds, and an unset value gives 900.
            long timeLimitSeconds = Math.max(300L, tierSection.getLong("timeLimitSeconds", 900L));
            tierDefinitions.put(tier, new TierDefinition(name, minRooms, maxRooms, new ArrayList<>(roomPool), recommendedLevel, timeLimitSeconds));
        }
    }

    public TierDefinition getTierDefinition(DungeonTier tier) {
        return tierDefinitions.get(tier);
    }

    /**
     * Places blocks directly in the given world, one room at a time, and returns the room list
     * plus spawn and boss locations; throws IllegalStateException when the tier was not loaded.
     */
    public GeneratedDungeon generateDungeon(World world, DungeonTier tier) {
        TierDefinition definition = tierDefinitions.get(tier);
        if (definition == null) {
            throw new IllegalStateException("Tier definition missing for " + tier.name());
        }

        // Picks a count from minRooms to maxRooms inclusive: for min 5 and max 8, nextInt(4)
        // yields 0..3, giving 5..8. The Math.max keeps the bound at least 1.
        int targetRooms = definition.minRooms + random.nextInt(Math.max(1, definition.maxRooms - definition.minRooms + 1));
        // 34-block spacing leaves room for the largest fallback room, 21 blocks wide, with a gap
        // between neighbours.
        int cellSize = 34;
        int roomY = 80;

        Map<GridPoint, DungeonRoom> grid = new HashMap<>();
        GridPoint startPoint = new GridPoint(0, 0);
        String startTemplate = pickTemplate(definition.roomPool, "starter");
        DungeonRoom startRoom = new DungeonRoom(startTemplate, RoomCategory.START, startPoint.x, startPoint.z);
        grid.put(startPoint, startRoom);

        int attempts = 0;
        // Only non-corridor rooms count toward the target, and the start room counts. The attempt
        // cap (for example 6 × 30 = 180) can end the loop with fewer rooms than targeted.
        while (countNonCorridorRooms(grid) < targetRooms && attempts < targetRooms * 30) {
            attempts++;
            List<GridPoint> anchors = new ArrayList<>(grid.keySet());
            // Any occupied cell may serve as anchor, corridors included, so branches can grow from
            // corridors.
            GridPoint anchor = anchors.get(random.nextInt(anchors.size()));

            // Target cell is picked around the grid origin, then connected to the anchor.
            int spread = Math.max(4, targetRooms / 2);
            // For 12 target rooms, spread is 6 and each coordinate falls in -6..6; small targets
            // still get at least -4..4.
            GridPoint target = new GridPoint(
                random.nextInt(spread * 2 + 1) - spread,
                random.nextInt(spread * 2 + 1) - spread
            );

            if (grid.containsKey(target)) {
                continue;
            }

            // The target is known to be empty here, and the search routes around every occupied
            // cell, so new corridors never cross existing cells. At most 220 nodes are polled.
            List<GridPoint> path = findPathAStar(anchor, target, grid.keySet(), 220);
            // A null means no route was found within the node budget; that attempt is spent and
            // another target is tried.
            if (path == null || path.size() < 2) {
                continue;
            }

            // Skips index 0, the anchor, and the last index, the target, so only the cells in
            // between become corridors.
            for (int i = 1; i < path.size() - 1; i++) {
                GridPoint corridor = path.get(i);
                if (grid.containsKey(corridor)) {
                    continue;
                }
                String corridorTemplate = pickTemplate(definition.roomPool, "corridor");
                grid.put(corridor, new DungeonRoom(corridorTemplate, RoomCategory.CORRIDOR, corridor.x, corridor.z));
            }

            // The category is rolled first and then a matching template is chosen, so the template
            // follows the category.
            RoomCategory category = pickRoomCategory();
            String template = pickTemplateForCategory(definition.roomPool, category);
            grid.put(target, new DungeonRoom(template, category, target.x, target.z));
        }

        // The boss is chosen before special rooms are ensured, so it can't overwrite the only
        // treasure or trap room.
        assignBossRoom(grid, startPoint, pickTemplateForCategory(definition.roomPool, RoomCategory.BOSS));
        ensureSpecialRooms(grid, definition.roomPool);

        List<DungeonRoom> roomList = new ArrayList<>(grid.values());
        for (DungeonRoom room : roomList) {
            // Grid coordinates scale by cellSize at a fixed height: cell (2, -1) becomes block
            // (68, 80, -34).
            Location worldCenter = new Location(world, room.getGridX() * cellSize, roomY, room.getGridZ() * cellSize);
            // Offsets by half a block to the block centre and one block up, above the floor; the
            // returned spawn and boss points add one more block.
            room.setWorldLocation(worldCenter.clone().add(0.5, 1.0, 0.5));
            placeRoom(world, room, worldCenter);
        }

        // With no boss, which happens when every room is start or corridor, the boss location
        // falls back to the start room.
        DungeonRoom bossRoom = roomList.stream().filter(r -> r.getCategory() == RoomCategory.BOSS).findFirst().orElse(startRoom);
        return new GeneratedDungeon(
            roomList,
            startRoom.getWorldLocation().clone().add(0, 1, 0),
            bossRoom.getWorldLocation().clone().add(0, 1, 0)
        );
    }

    /**
     * Only NORMAL rooms are converted, so if none exist a missing treasure or trap room stays
     * missing.
     */
    private void ensureSpecialRooms(Map<GridPoint, DungeonRoom> grid, List<String> roomPool) {
        boolean hasTreasure = grid.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TREASURE);
        boolean hasTrap = grid.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TRAP);

        if (!hasTreasure) {
            convertRandomNormalRoom(grid, RoomCategory.TREASURE, pickTemplateForCategory(roomPool, RoomCategory.TREASURE));
        }
        if (!hasTrap) {
            convertRandomNormalRoom(grid, RoomCategory.TRAP, pickTemplateForCategory(roomPool, RoomCategory.TRAP));
        }
    }

    private void convertRandomNormalRoom(Map<GridPoint, DungeonRoom> grid, RoomCategory newCategory, String newTemplate) {
        List<Map.Entry<GridPoint, DungeonRoom>> candidates = new ArrayList<>();
        for (Map.Entry<GridPoint, DungeonRoom> entry : grid.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category != RoomCategory.NORMAL) {
                continue;
            }
            candidates.add(entry);
        }
        if (candidates.isEmpty()) {
            return;
        }
        Map.Entry<GridPoint, DungeonRoom> chosen = candidates.get(random.nextInt(candidates.size()));
        DungeonRoom room = chosen.getValue();
        room.setCategory(newCategory);
        room.setTemplateId(newTemplate);
    }

    /**
     * Uses Manhattan distance from the start and skips corridor and start cells. On equal
     * distances the first cell found in HashMap iteration order wins.
     */
    private void assignBossRoom(Map<GridPoint, DungeonRoom> grid, GridPoint start, String bossTemplate) {
        GridPoint farthest = null;
        // The minimum value lets the first eligible room always be taken, whatever its distance.
        int farthestDistance = Integer.MIN_VALUE;
        for (Map.Entry<GridPoint, DungeonRoom> entry : grid.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category == RoomCategory.CORRIDOR || category == RoomCategory.START) {
                continue;
            }
            int distance = Math.abs(entry.getKey().x - start.x) + Math.abs(entry.getKey().z - start.z);
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthest = entry.getKey();
            }
        }
        // Without any eligible room no boss is assigned, and generateDungeon then falls back to
        // the start room.
        if (farthest == null) {
            return;
        }
        // Any room already marked BOSS is demoted first, so at most one boss remains afterwards.
        for (DungeonRoom room : grid.values()) {
            if (room.getCategory() == RoomCategory.BOSS) {
                room.setCategory(RoomCategory.NORMAL);
            }
        }
        DungeonRoom bossRoom = grid.get(farthest);
        if (bossRoom != null) {
            bossRoom.setCategory(RoomCategory.BOSS);
            bossRoom.setTemplateId(bossTemplate);
        }
    }

    private int countNonCorridorRooms(Map<GridPoint, DungeonRoom> grid) {
        int count = 0;
        for (DungeonRoom room : grid.values()) {
            if (room.getCategory() != RoomCategory.CORRIDOR) {
                count++;
            }
        }
        return count;
    }

    /**
     * One roll gives a treasure room with about 18% chance (below 0.18), a trap room with about
     * 17% (0.18 to 0.35) and a normal room otherwise, about 65%.
     */
    private RoomCategory pickRoomCategory() {
        double roll = random.nextDouble();
        if (roll < 0.18) {
            return RoomCategory.TREASURE;
        }
        if (roll < 0.35) {
            return RoomCategory.TRAP;
        }
        return RoomCategory.NORMAL;
    }

    /**
     * Matches by case-insensitive substring, so "Boss_Lair" matches "boss". If nothing matches,
     * any template in the pool is returned instead.
     */
    private String pickTemplate(List<String> pool, String contains) {
        List<String> filtered = new ArrayList<>();
        for (String template : pool) {
            if (template.toLowerCase(Locale.ROOT).contains(contains.toLowerCase(Locale.ROOT))) {
                filtered.add(template);
            }
        }
        if (filtered.isEmpty()) {
            return pool.get(random.nextInt(pool.size()));
        }
        return filtered.get(random.nextInt(filtered.size()));
    }

    private String pickTemplateForCategory(List<String> pool, RoomCategory category) {
        return switch (category) {
            case START -> pickTemplate(pool, "starter");
            case CORRIDOR -> pickTemplate(pool, "corridor");
            case TREASURE -> pickTemplate(pool, "treasure");
            case TRAP -> pickTemplate(pool, "trap");
            case BOSS -> pickTemplate(pool, "boss");
            // Normal rooms draw from the whole pool, so they may receive a template whose name
            // contains another category's word.
            case NORMAL -> pool.get(random.nextInt(pool.size()));
        };
    }

    /**
     * The schematic is pasted with its corner 8 blocks back on x and z from the cell centre. A
     * false result or any exception leads to the block-built fallback.
     */
    private void placeRoom(World world, DungeonRoom room, Location center) {
        try {
            File schematic = resolveSchematic(room.getTemplateId());
            boolean pasted = false;
            if (schematic != null) {
                pasted = pasteSchematic(world, schematic, center.clone().subtract(8, 0, 8));
            }
            if (!pasted) {
                buildFallbackRoom(world, room, center);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed placing room " + room.getTemplateId() + ". Building fallback.", ex);
            buildFallbackRoom(world, room, center);
        }
    }

    /**
     * The room id is used directly as a file name. A ".schem" file is preferred over ".schematic",
     * and null means neither exists.
     */
    private File resolveSchematic(String roomId) {
        if (roomId == null || roomId.isBlank()) {
            return null;
        }
        File schem = new File(roomsDirectory, roomId + ".schem");
        if (schem.exists()) {
            return schem;
        }
        File schematic = new File(roomsDirectory, roomId + ".schematic");
        if (schematic.exists()) {
            return schematic;
        }
        return null;
    }

    // WorldEdit is accessed reflectively so the plugin still loads without it; any failure yields false.
    private boolean pasteSchematic(World world, File schematicFile, Location location) {
        // Declared outside the try so the catch block can still close a session opened before a
        // failure.
        Object session = null;
        try {
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Class<?> clipboardFormats = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats");
            Class<?> clipboardFormat = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat");
            Class<?> clipboardReader = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardReader");
            Class<?> clipboard = Class.forName("com.sk89q.worldedit.extent.clipboard.Clipboard");
            Class<?> worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit");
            Class<?> extent = Class.forName("com.sk89q.worldedit.extent.Extent");
            Class<?> forwardExtentCopy = Class.forName("com.sk89q.worldedit.function.operation.ForwardExtentCopy");
            Class<?> operations = Class.forName("com.sk89q.worldedit.function.operation.Operations");

            // A null format means WorldEdit does not recognise the file, and the method returns
            // before any stream is opened.
            Method findByFile = clipboardFormats.getMethod("findByFile", File.class);
            Object format = findByFile.invoke(null, schematicFile);
            if (format == null) {
                return false;
            }

            Method getReader = clipboardFormat.getMethod("getReader", InputStream.class);
            Object clipboardObj;
            // The whole clipboard is read inside the try-with-resources, so the file stream is
            // closed before pasting starts.
            try (FileInputStream fis = new FileInputStream(schematicFile)) {
                Object reader = getReader.invoke(format, fis);
                clipboardObj = clipboardReader.getMethod("read").invoke(reader);
            }

            Method adapt = bukkitAdapter.getMethod("adapt", World.class);
            Object weWorld = adapt.invoke(null, world);

            Object worldEditInstance = worldEdit.getMethod("getInstance").invoke(null);
            // newEditSession expects WorldEdit's own World type, which is why the Bukkit world is
            // adapted first.
            Method newEditSession = worldEdit.getMethod("newEditSession", Class.forName("com.sk89q.worldedit.world.World"));
            session = newEditSession.invoke(worldEditInstance, weWorld);

            Method getRegion = clipboard.getMethod("getRegion");
            Object region = getRegion.invoke(clipboardObj);
            Class<?> blockVector3 = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            Method asBlockVector = bukkitAdapter.getMethod("asBlockVector", Location.class);
            Object pastePoint = asBlockVector.invoke(null, location);

            // The constructor takes source extent, region, destination extent and target point:
            // the clipboard region is copied into the edit session at pastePoint.
            Constructor<?> copyCtor = forwardExtentCopy.getConstructor(
                extent, Class.forName("com.sk89q.worldedit.regions.Region"), extent, blockVector3
            );
            Object copy = copyCtor.newInstance(clipboardObj, region, session, pastePoint);

            Method copyEntities = forwardExtentCopy.getMethod("setCopyingEntities", boolean.class);
            copyEntities.invoke(copy, true);

            Method complete = operations.getMethod("complete", Class.forName("com.sk89q.worldedit.function.operation.Operation"));
            // complete runs the copy until it finishes; closing the session afterwards flushes its
            // buffered block changes into the world.
            complete.invoke(null, copy);

            Method close = session.getClass().getMethod("close");
            close.invoke(session);
            return true;
        } catch (Throwable ignored) {
            // A session opened before the failure is still closed, so it releases what it holds.
            if (session != null) {
                // A failure while closing is swallowed, so the caller still gets false and builds
                // the fallback room.
                try {
                    session.getClass().getMethod("close").invoke(session);
                } catch (Throwable closeFailed) {
                }
            }
            return false;
        }
    }

    /**
     * Builds a square room centred on the cell: 21 wide for boss, 9 for corridor and 15 otherwise.
     * For 15, half is 7 and x runs -7..7. The floor sits at the centre's y, walls fill y+1..y+5
     * and level 5 forms the ceiling.
     */
    private void buildFallbackRoom(World world, DungeonRoom room, Location center) {
        RoomCategory category = room.getCategory();
        int size = category == RoomCategory.BOSS ? 21 : category == RoomCategory.CORRIDOR ? 9 : 15;
        int half = size / 2;
        int floorY = center.getBlockY();

        Material floor = switch (category) {
            case BOSS -> Material.CRYING_OBSIDIAN;
            case TREASURE -> Material.GILDED_BLACKSTONE;
            case TRAP -> Material.POLISHED_BLACKSTONE_BRICKS;
            case CORRIDOR -> Material.DEEPSLATE_BRICKS;
            case START -> Material.SMOOTH_STONE;
            case NORMAL -> Material.STONE_BRICKS;
        };
        Material wall = switch (category) {
            case BOSS -> Material.POLISHED_BLACKSTONE;
            case TREASURE -> Material.DEEPSLATE_TILES;
            case TRAP -> Material.MOSSY_STONE_BRICKS;
            case CORRIDOR -> Material.DEEPSLATE;
            case START -> Material.COBBLESTONE;
            case NORMAL -> Material.STONE_BRICKS;
        };

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                Block floorBlock = world.getBlockAt(center.getBlockX() + x, floorY, center.getBlockZ() + z);
                // Passing false to setType skips physics updates while many blocks change at once.
                floorBlock.setType(floor, false);

                for (int y = 1; y <= 5; y++) {
                    Block block = world.getBlockAt(center.getBlockX() + x, floorY + y, center.getBlockZ() + z);
                    // A block is wall on the outer ring or on the top layer. Every other block
                    // inside is set to air, which clears terrain from the room's interior.
                    boolean edge = Math.abs(x) == half || Math.abs(z) == half || y == 5;
                    if (edge) {
                        block.setType(wall, false);
                    } else {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }

        if (category == RoomCategory.TREASURE) {
            // Two chests stand side by side at the centre and one block along x.
            world.getBlockAt(center.getBlockX(), floorY + 1, center.getBlockZ()).setType(Material.CHEST, false);
            world.getBlockAt(center.getBlockX() + 1, floorY + 1, center.getBlockZ()).setType(Material.CHEST, false);
        }
        if (category == RoomCategory.TRAP) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    // Builds a checkerboard in the centre 5×5: 13 of the 25 cells get magma. With
                    // negative values, for example x=-1 and z=0, the remainder is -1, so the
                    // parity still alternates correctly.
                    if ((x + z) % 2 == 0) {
                        world.getBlockAt(center.getBlockX() + x, floorY + 1, center.getBlockZ() + z).setType(Material.MAGMA_BLOCK, false);
                    }
                }
            }
        }
        if (category == RoomCategory.BOSS) {
            world.getBlockAt(center.getBlockX(), floorY + 1, center.getBlockZ()).setType(Material.LODESTONE, false);
        }
    }

    /**
     * Uses four neighbours per cell, a cost of 1 per step and a Manhattan heuristic. Occupied
     * cells block the search except the goal. Returns the path from start to goal inclusive, or
     * null when the open set empties or maxNodes polls pass.
     */
    private List<GridPoint> findPathAStar(GridPoint start, GridPoint goal, Set<GridPoint> occupied, int maxNodes) {
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(PathNode::f));
        Map<GridPoint, PathNode> nodes = new HashMap<>();
        Set<GridPoint> closed = new HashSet<>();

        PathNode startNode = new PathNode(start, null, 0, heuristic(start, goal));
        open.add(startNode);
        nodes.put(start, startNode);

        int explored = 0;
        while (!open.isEmpty() && explored < maxNodes) {
            explored++;
            PathNode current = open.poll();
            // The goal is tested when polled, not when added, so the path returned has the fewest
            // steps among the nodes explored.
            if (current.point.equals(goal)) {
                return reconstruct(current);
            }

            closed.add(current.point);
            for (GridPoint neighbor : neighbors(current.point)) {
                if (closed.contains(neighbor)) {
                    continue;
                }
                if (!neighbor.equals(goal) && occupied.contains(neighbor)) {
                    continue;
                }

                double tentativeG = current.g + 1;
                PathNode neighborNode = nodes.get(neighbor);
                if (neighborNode == null) {
                    neighborNode = new PathNode(neighbor, current, tentativeG, heuristic(neighbor, goal));
                    nodes.put(neighbor, neighborNode);
                    open.add(neighborNode);
                } else if (tentativeG < neighborNode.g) {
                    // A PriorityQueue orders an element only when it is inserted, so the node is
                    // removed before g changes and then re-added; changing it in place would leave
                    // the queue in the wrong order.
                    open.remove(neighborNode);
                    neighborNode.g = tentativeG;
                    neighborNode.parent = current;
                    open.add(neighborNode);
                }
            }
        }

        return null;
    }

    private double heuristic(GridPoint a, GridPoint b) {
        return Math.abs(a.x - b.x) + Math.abs(a.z - b.z);
    }

    private List<GridPoint> neighbors(GridPoint point) {
        return List.of(
            new GridPoint(point.x + 1, point.z),
            new GridPoint(point.x - 1, point.z),
            new GridPoint(point.x, point.z + 1),
            new GridPoint(point.x, point.z - 1)
        );
    }

    /**
     * Follows parent links from the goal back to the start node, whose parent is null. addFirst
     * puts the start at index 0.
     */
    private List<GridPoint> reconstruct(PathNode end) {
        LinkedList<GridPoint> path = new LinkedList<>();
        PathNode current = end;
        while (current != null) {
            path.addFirst(current.point);
            current = current.parent;
        }
        return path;
    }

    /**
     * Holds one tier's values after the clamping in loadTiers; generateDungeon reads the fields
     * directly, and outside callers use the getters.
     */
    public static class TierDefinition {
        private final String name;
        private final int minRooms;
        private final int maxRooms;
        private final List<String> roomPool;
        private final int recommendedLevel;
        private final long timeLimitSeconds;

        public TierDefinition(String name, int minRooms, int maxRooms, List<String> roomPool, int recommendedLevel, long timeLimitSeconds) {
            this.name = name;
            this.minRooms = minRooms;
            this.maxRooms = maxRooms;
            this.roomPool = roomPool;
            this.recommendedLevel = recommendedLevel;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public String getName() {
            return name;
        }

        public int getMinRooms() {
            return minRooms;
        }

        public int getMaxRooms() {
            return maxRooms;
        }

        /**
         * Returns a read-only view of the list, so callers cannot change the pool that generation
         * draws from.
         */
        public List<String> getRoomPool() {
            return Collections.unmodifiableList(roomPool);
        }

        public int getRecommendedLevel() {
            return recommendedLevel;
        }

        public long getTimeLimitSeconds() {
            return timeLimitSeconds;
        }
    }

    /**
     * Used as a key in the grid map and in the search sets; equals and hashCode compare both
     * coordinates.
     */
    private static class GridPoint {
        private final int x;
        private final int z;

        private GridPoint(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GridPoint other)) {
                return false;
            }
            return x == other.x && z == other.z;
        }

        @Override
        public int hashCode() {
            // Different points can share a hash, for example (0, 31) and (1, 0) both give 31;
            // equals still tells them apart.
            return 31 * x + z;
        }
    }

    /**
     * One node per grid point, shared through the search's node map. g is mutable so a shorter
     * route can update it, while the heuristic h is fixed at creation.
     */
    private static class PathNode {
        private final GridPoint point;
        private PathNode parent;
        private double g;
        private final double h;

        private PathNode(GridPoint point, PathNode parent, double g, double h) {
            this.point = point;
            this.parent = parent;
            this.g = g;
            this.h = h;
        }

        private double f() {
            return g + h;
        }
    }
}
