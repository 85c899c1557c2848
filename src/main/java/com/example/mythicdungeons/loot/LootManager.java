/*
 * Loads loot definitions from loot.yml into per-rarity lists, then picks and builds reward items
 * for players while steering away from each player's recent drops. Boss and room-chest rewards
 * call createLootItemForPlayer, which filters a rarity's pool by dungeon tier and records the pick
 * in the per-player recent list. It also runs a token shop: openShop builds an inventory marked by
 * a shared ShopHolder, the price is written into each item's lore, and handleShopPurchase reads
 * that price back, spends tokens asynchronously and delivers the item on the server thread. reload
 * runs from the constructor and can be called again to replace all definitions.
 */
package com.example.mythicdungeons.loot;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class LootManager {

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    private final Random random;
    /**
     * One list per LootRarity, filled by reload; items whose rarity list is empty after filtering
     * fall back to a gold nugget.
     */
    private final Map<LootRarity, List<LootItemDefinition>> lootByRarity;
    /**
     * Per-player ids of recently granted items, oldest first, capped at eight by rememberLoot.
     */
    private final Map<UUID, Deque<String>> recentLoot;
    /**
     * A single holder instance shared by every shop inventory; isShopInventory recognises shop
     * screens by this holder type, not by title.
     */
    private final ShopHolder shopHolder;
    private String shopTitle;

    public LootManager(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.random = new Random();
        this.lootByRarity = new EnumMap<>(LootRarity.class);
        this.recentLoot = new HashMap<>();
        this.shopHolder = new ShopHolder();
        reload();
    }

    /**
     * Every rarity list is replaced with a fresh empty one first, so a reload never keeps old
     * definitions; if loot.yml has no items section, or loading throws, the lists stay empty or
     * hold only the entries read before the failure.
     */
    public void reload() {
        for (LootRarity rarity : LootRarity.values()) {
            lootByRarity.put(rarity, new ArrayList<>());
        }
        shopTitle = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("shop.title", "Dungeon Shop"));

        try {
            File file = new File(plugin.getDataFolder(), "loot.yml");
            if (!file.exists()) {
                // Copies the bundled default loot.yml on first run so there is always a file to
                // read.
                plugin.saveResource("loot.yml", false);
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection items = config.getConfigurationSection("items");
            if (items == null) {
                return;
            }

            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                // A missing rarity falls back to COMMON, and a missing or unrecognised material
                // name to STONE.
                LootRarity rarity = LootRarity.fromString(section.getString("rarity", "COMMON"));
                Material material = Material.matchMaterial(section.getString("material", "STONE"));
                if (material == null) {
                    material = Material.STONE;
                }

                HashMap<String, Integer> enchantments = new HashMap<>();
                ConfigurationSection enchSection = section.getConfigurationSection("enchantments");
                if (enchSection != null) {
                    for (String enchKey : enchSection.getKeys(false)) {
                        // Each key under enchantments is an enchantment name mapped to its level,
                        // defaulting to 1.
                        enchantments.put(enchKey, enchSection.getInt(enchKey, 1));
                    }
                }

                // Defaults: display name is the item key, customModelData 0 means no model
                // override in buildItem, requiredTier 1 makes the item available at every tier.
                LootItemDefinition definition = new LootItemDefinition(
                        key,
                        section.getString("displayName", key),
                        section.getStringList("lore"),
                        material,
                        enchantments,
                        section.getInt("customModelData", 0),
                        section.getDouble("dropChance", 0.1D),
                        section.getInt("requiredTier", 1),
                        rarity
                );

                lootByRarity.get(rarity).add(definition);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load loot tables.", ex);
        }
    }

    /**
     * Cumulative thresholds on one roll in [0,1): below 0.60 is COMMON (60%), below 0.85 RARE
     * (25%), below 0.95 EPIC (10%), the rest LEGENDARY (5%); a roll of 0.90 gives EPIC.
     */
    public LootRarity rollRarity() {
        double roll = random.nextDouble();
        if (roll < 0.60D) {
            return LootRarity.COMMON;
        }
        if (roll < 0.85D) {
            return LootRarity.RARE;
        }
        if (roll < 0.95D) {
            return LootRarity.EPIC;
        }
        return LootRarity.LEGENDARY;
    }

    /**
     * Uses forcedRarity if given, otherwise rolls one. The rarity list is copied so removeIf only
     * trims the local pool; items whose requiredTier exceeds the tier level are dropped, so at
     * tier level 2 an item needing tier 3 is excluded. An empty pool yields a single gold nugget
     * and records nothing.
     */
    public ItemStack createLootItemForPlayer(UUID playerId, DungeonTier tier, LootRarity forcedRarity) {
        LootRarity rarity = forcedRarity == null ? rollRarity() : forcedRarity;
        List<LootItemDefinition> pool = new ArrayList<>(lootByRarity.getOrDefault(rarity, Collections.emptyList()));
        pool.removeIf(item -> item.getRequiredTier() > tier.getLevel());
        if (pool.isEmpty()) {
            return new ItemStack(Material.GOLD_NUGGET, 1);
        }

        // Prefer items the player has not received recently; fall back to the full pool
        Deque<String> recent = recentLoot.computeIfAbsent(playerId, key -> new ArrayDeque<>());
        List<LootItemDefinition> selectable = new ArrayList<>();
        for (LootItemDefinition def : pool) {
            if (!recent.contains(def.getId())) {
                selectable.add(def);
            }
        }
        // If every eligible item was granted recently, repeats are allowed rather than returning
        // nothing.
        if (selectable.isEmpty()) {
            selectable = pool;
        }

        // Uniform pick, then the id is remembered so the next few rolls for this player avoid it.
        LootItemDefinition selected = selectable.get(random.nextInt(selectable.size()));
        rememberLoot(playerId, selected.getId());
        return buildItem(selected);
    }

    /**
     * Each online party member gets one item forced to EPIC, a 5% chance of an extra LEGENDARY
     * item, and 25 tokens per tier level (tier level 3 gives 75). Offline members are skipped
     * entirely, tokens included.
     */
    public void distributeBossLoot(DungeonInstance instance, Party party) {
        if (instance == null || party == null) {
            return;
        }
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                continue;
            }
            ItemStack reward = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.EPIC);
            player.getInventory().addItem(reward);
            if (random.nextDouble() <= 0.05D) {
                ItemStack legendary = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.LEGENDARY);
                player.getInventory().addItem(legendary);
            }
            int tokens = 25 * instance.getTier().getLevel();
            dataStorage.addTokens(memberId, tokens);
            player.sendMessage(ChatColor.GOLD + "Boss reward: Epic loot + " + tokens + " tokens.");
        }
    }

    /**
     * Room chests roll their rarity instead of forcing one, using the same tier filter and repeat
     * avoidance.
     */
    public void distributeRoomChestLoot(Player player, DungeonTier tier) {
        if (player == null) {
            return;
        }
        ItemStack rolled = createLootItemForPlayer(player.getUniqueId(), tier, null);
        player.getInventory().addItem(rolled);
    }

    public void openShop(Player player) {
        if (player == null) {
            return;
        }
        // 27 slots is three rows; the four offers sit in slots 10, 12, 14 and 16 of the middle
        // row, each carrying its price in lore for extractCost to read.
        Inventory inventory = Bukkit.createInventory(shopHolder, 27, shopTitle);
        inventory.setItem(10, createShopItem(Material.GOLDEN_APPLE, "&6Healing Draft", 120, "Strong emergency healing consumable"));
        inventory.setItem(12, createShopItem(Material.ENDER_PEARL, "&bBlink Charge", 180, "Short-range tactical teleport"));
        inventory.setItem(14, createShopItem(Material.TOTEM_OF_UNDYING, "&dRevival Sigil", 420, "Automatic protection from lethal hit"));
        inventory.setItem(16, createShopItem(Material.NETHERITE_SCRAP, "&5Forge Catalyst", 520, "Upgrade material for high tier crafting"));
        player.openInventory(inventory);
    }

    public boolean isShopInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof ShopHolder;
    }

    /**
     * Returns true as soon as a priced item is found and the spend request is sent; the outcome
     * arrives later. False means the click was not a priced item: null, air, no lore, or no
     * positive cost line. The price comes from the clicked item's own lore, so it must have been
     * built by createShopItem.
     */
    public boolean handleShopPurchase(Player player, ItemStack clickedItem) {
        if (player == null || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }
        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || meta.getLore() == null || meta.getLore().isEmpty()) {
            return false;
        }
        int cost = extractCost(meta.getLore());
        if (cost <= 0) {
            return false;
        }
        // Both the spend result and any balance lookup may complete off the server thread, so each
        // callback is moved onto it with runTask before touching the player.
        dataStorage.trySpendTokensAsync(player.getUniqueId(), cost).thenAccept(success -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (!success) {
                // On a failed spend the current balance is fetched only to show it in the refusal
                // message.
                dataStorage.getTokensAsync(player.getUniqueId()).thenAccept(current ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (player.isOnline()) {
                                player.sendMessage(ChatColor.RED + "Not enough tokens. Required: " + cost + ", current: " + current);
                            }
                        }));
                return;
            }
            if (!player.isOnline()) {
                return;
            }
            // The shop's display item is cloned, and its lore is swapped for a purchase note,
            // which also removes the cost line so the granted item no longer parses as priced.
            ItemStack reward = clickedItem.clone();
            ItemMeta rewardMeta = reward.getItemMeta();
            if (rewardMeta != null) {
                rewardMeta.setLore(List.of(ChatColor.GRAY + "Purchased from Dungeon Shop"));
                reward.setItemMeta(rewardMeta);
            }
            player.getInventory().addItem(reward);
            player.sendMessage(ChatColor.GREEN + "Purchased item for " + cost + " tokens.");
        }));
        return true;
    }

    /**
     * The second lore line, for example "Cost: 120 tokens", is the one extractCost later parses.
     */
    private ItemStack createShopItem(Material material, String displayName, int price, String description) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            meta.setLore(List.of(
                    ChatColor.GRAY + description,
                    ChatColor.GOLD + "Cost: " + price + " tokens"
            ));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Finds the first lore line that contains "cost:" after stripping colour codes, ignoring case,
     * keeps only its digits and parses them; "Cost: 120 tokens" gives 120. A cost line with no
     * digits is passed over, and no match returns -1.
     */
    private int extractCost(List<String> lore) {
        for (String line : lore) {
            String stripped = ChatColor.stripColor(line);
            if (stripped == null || !stripped.toLowerCase().contains("cost:")) {
                continue;
            }
            String digits = stripped.replaceAll("[^0-9]", "");
            if (!digits.isBlank()) {
                return Integer.parseInt(digits);
            }
        }
        return -1;
    }

    /**
     * Appends the new id and evicts from the front past eight, so a ninth grant drops the oldest
     * remembered id.
     */
    private void rememberLoot(UUID playerId, String itemId) {
        Deque<String> deque = recentLoot.computeIfAbsent(playerId, key -> new ArrayDeque<>());
        deque.addLast(itemId);
        while (deque.size() > 8) {
            deque.removeFirst();
        }
    }

    /**
     * Applies colour codes to the name and lore and appends a rarity line. customModelData is set
     * only when positive. Each enchantment is looked up by legacy upper-case name, then by
     * lower-case minecraft namespaced key; unknown names are skipped, levels below 1 become 1, and
     * the true flag lets levels exceed the vanilla maximum. Enchantment and attribute tooltips are
     * hidden.
     */
    private ItemStack buildItem(LootItemDefinition definition) {
        ItemStack item = new ItemStack(definition.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', definition.getDisplayName()));
        ArrayList<String> loreLines = new ArrayList<>();
        for (String loreLine : definition.getLore()) {
            loreLines.add(ChatColor.translateAlternateColorCodes('&', loreLine));
        }
        loreLines.add(ChatColor.DARK_GRAY + "Rarity: " + definition.getRarity().name());
        meta.setLore(loreLines);
        if (definition.getCustomModelData() > 0) {
            meta.setCustomModelData(definition.getCustomModelData());
        }

        for (Map.Entry<String, Integer> entry : definition.getEnchantments().entrySet()) {
            Enchantment enchantment = Enchantment.getByName(entry.getKey().toUpperCase());
            if (enchantment == null) {
                NamespacedKey key = NamespacedKey.minecraft(entry.getKey().toLowerCase());
                enchantment = Enchantment.getByKey(key);
            }
            if (enchantment == null) {
                continue;
            }
            meta.addEnchant(enchantment, Math.max(1, entry.getValue()), true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Marker holder only used for the instanceof check; it keeps no reference to any inventory,
     * hence getInventory returns null.
     */
    private static class ShopHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
