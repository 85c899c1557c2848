package com.example.mythicdungeons.loot;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * One item entry of loot.yml. Display name and lore keep their '&' colour codes; LootManager
 * translates them when it builds the item. Enchantments map a legacy name or minecraft key to a
 * level.
 */
public class LootItemDefinition {
    private final String id;
    private final String displayName;
    private final List<String> lore;
    /**
     * Stored as given; nothing here checks that the material is an item or not null.
     */
    private final Material material;
    private final Map<String, Integer> enchantments;
    private final int customModelData;
    /**
     * Kept as a plain int rather than a DungeonTier; nothing here checks that it lies within the
     * tier levels 1 to 5.
     */
    private final int requiredTier;
    private final LootRarity rarity;

    /**
     * dropChance is part of the loot.yml format, but nothing reads it yet, so it is not kept.
     */
    public LootItemDefinition(String id,
                              String displayName,
                              List<String> lore,
                              Material material,
                              Map<String, Integer> enchantments,
                              int customModelData,
                              double dropChance,
                              int requiredTier,
                              LootRarity rarity) {
        this.id = id;
        this.displayName = displayName;
        // Lore and enchantments are kept as the passed references, so later changes to those
        // collections show through the getters.
        this.lore = lore;
        this.material = material;
        this.enchantments = enchantments;
        this.customModelData = customModelData;
        this.requiredTier = requiredTier;
        this.rarity = rarity;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public Material getMaterial() {
        return material;
    }

    public Map<String, Integer> getEnchantments() {
        return enchantments;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public int getRequiredTier() {
        return requiredTier;
    }

    public LootRarity getRarity() {
        return rarity;
    }
}
