/*
 * Spawns and tracks dungeon bosses: it loads bosses.yml, picks a boss type for an instance's tier,
 * builds the matching CustomBoss subclass from that type's config section, spawns and starts it,
 * and records it under the spawned entity's UUID. handleEntityDeath and handleDamageReflection
 * take Bukkit events directly and use that map or entity metadata to act on them; clearBosses
 * stops and removes everything still tracked.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BossManager {
    private final JavaPlugin plugin;
    private final DifficultyScaler difficultyScaler;
    private final LootManager lootManager;
    private final PartySystem partySystem;
    private final InstanceManager instanceManager;

    /**
     * Keyed by boss entity UUID so event handlers can look a boss up from the event's entity;
     * entries are added only after a successful spawn and start().
     */
    private final Map<UUID, CustomBoss> activeBosses;
    private FileConfiguration bossesConfig;

    public BossManager(JavaPlugin plugin, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.difficultyScaler = difficultyScaler;
        this.lootManager = lootManager;
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
        this.activeBosses = new HashMap<>();
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "bosses.yml");
            // A bosses.yml deleted since enable is rewritten from the bundled copy. If loading
            // throws, bossesConfig keeps its old value, null on the first load, and getBossSection
            // then finds no section.
            if (!file.exists()) {
                plugin.saveResource("bosses.yml", false);
            }
            bossesConfig = YamlConfiguration.loadConfiguration(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bosses.yml", ex);
        }
    }

    /**
     * Returns null when the chosen type has no section, the boss is not built, or the entity fails
     * to spawn; only a spawned boss is started and tracked.
     */
    public CustomBoss spawnBossForInstance(DungeonInstance instance) {
        BossType type = selectBossForTier(instance.getTier());
        ConfigurationSection section = getBossSection(type);
        if (section == null) {
            plugin.getLogger().warning("Missing boss config for " + type.name());
            return null;
        }

        CustomBoss boss = createBoss(type, instance, section);
        if (boss == null) return null;

        // The section's entityType key overrides the per-type default, and unusable values fall
        // back to that default.
        String entityTypeName = section.getString("entityType", defaultEntityType(type).name());
        EntityType entityType = resolveEntityType(entityTypeName, type);
        if (!boss.spawn(entityType)) return null;

        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return boss;
    }

    /**
     * Follows the same steps with an explicit type and the player's current instance; returns
     * false, with no warning, if the player is in no instance or the type has no section.
     */
    public boolean spawnTestBoss(Player player, BossType type) {
        if (player == null) return false;
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) return false;

        ConfigurationSection section = getBossSection(type);
        if (section == null) return false;
        CustomBoss boss = createBoss(type, instance, section);
        if (boss == null) return false;

        String entityTypeName = section.getString("entityType", defaultEntityType(type).name());
        EntityType entityType = resolveEntityType(entityTypeName, type);
        if (!boss.spawn(entityType)) return false;
        boss.start();
        activeBosses.put(boss.getEntity().getUniqueId(), boss);
        return true;
    }

    private CustomBoss createBoss(BossType type, DungeonInstance instance, ConfigurationSection section) {
        // The switch must cover every BossType constant, as must defaultEntityType, or the code
        // does not compile.
        return switch (type) {
            case INFERNAL_TITAN -> new InfernalTitanBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case FROST_QUEEN -> new FrostQueenBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case SHADOW_REAPER -> new ShadowReaperBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case STORM_HERALD -> new StormHeraldBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case NATURE_GUARDIAN -> new NatureGuardianBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
            case VOID_BEHEMOTH -> new VoidBehemothBoss(plugin, instance, section, difficultyScaler, lootManager, partySystem, instanceManager);
        };
    }

    public void handleEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Removing first means the death logic runs once per tracked entity; a repeated event for
        // the same UUID, or any non-boss death, finds nothing and returns.
        CustomBoss boss = activeBosses.remove(entity.getUniqueId());
        if (boss == null) return;
        boss.handleDeathIfNeeded();
        boss.stop();
    }

    /**
     * Only direct player hits count, and both effects apply when both flags are set. Reflection:
     * 12 final damage at the default 20% returns 2.4, while 3 damage gives 0.6, raised to the 1.0
     * minimum. Thorns deals a flat 3 unless md_thorns_damage sets another amount.
     */
    public void handleDamageReflection(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        if (target.hasMetadata("md_reflect")) {
            double reflectPercent = 0.20D;
            if (target.hasMetadata("md_reflect_percent")) {
                reflectPercent = target.getMetadata("md_reflect_percent").get(0).asDouble();
            }
            double reflected = Math.max(1D, event.getFinalDamage() * reflectPercent);
            attacker.damage(reflected, target);
            attacker.sendMessage("Electric Shield reflected " + String.format("%.1f", reflected) + " damage.");
        }

        if (target.hasMetadata("md_thorns")) {
            double thorns = 3D;
            if (target.hasMetadata("md_thorns_damage")) {
                thorns = target.getMetadata("md_thorns_damage").get(0).asDouble();
            }
            attacker.damage(thorns, target);
        }
    }

    public CustomBoss getBossByEntity(UUID entityId) {
        return activeBosses.get(entityId);
    }

    public List<CustomBoss> getActiveBosses() {
        // A snapshot list; changing it does not touch the map.
        return new ArrayList<>(activeBosses.values());
    }

    /**
     * handleDeathIfNeeded is not called here; bosses are stopped, living entities removed, then
     * the map emptied.
     */
    public void clearBosses() {
        for (CustomBoss boss : getActiveBosses()) {
            boss.stop();
            if (boss.getEntity() != null && !boss.getEntity().isDead()) {
                boss.getEntity().remove();
            }
        }
        activeBosses.clear();
    }

    /**
     * The tier level gives a base index and a random offset from 0 to 5 is added, both modulo the
     * type count. Level 3 gives index 2; offset 5 gives 7 % 6 = 1, FROST_QUEEN. Because the offset
     * covers every value, each type is equally likely at any tier.
     */
    private BossType selectBossForTier(DungeonTier tier) {
        BossType[] types = BossType.values();
        int index = (tier.getLevel() - 1) % types.length;
        int randomOffset = (int) (Math.random() * types.length);
        return types[(index + randomOffset) % types.length];
    }

    private ConfigurationSection getBossSection(BossType type) {
        if (bossesConfig == null) return null;
        // Sections sit at bosses.<CONSTANT_NAME>, e.g. bosses.STORM_HERALD.
        return bossesConfig.getConfigurationSection("bosses." + type.name());
    }

    private EntityType defaultEntityType(BossType type) {
        return switch (type) {
            case INFERNAL_TITAN -> EntityType.WITHER_SKELETON;
            case FROST_QUEEN -> EntityType.STRAY;
            case SHADOW_REAPER -> EntityType.EVOKER;
            case STORM_HERALD -> EntityType.BLAZE;
            case NATURE_GUARDIAN -> EntityType.IRON_GOLEM;
            case VOID_BEHEMOTH -> EntityType.ENDERMAN;
        };
    }

    private EntityType resolveEntityType(String configuredType, BossType bossType) {
        EntityType fallback = defaultEntityType(bossType);
        // Blank text uses the default; otherwise input is trimmed and upper-cased, so " blaze "
        // becomes BLAZE, and an unknown name logs a warning and uses the default too.
        if (configuredType == null || configuredType.isBlank()) return fallback;
        try {
            EntityType parsed = EntityType.valueOf(configuredType.trim().toUpperCase(Locale.ROOT));
            // UNKNOWN cannot be spawned, so it resolves to the boss's default type.
            if (parsed == EntityType.UNKNOWN) return fallback;
            return parsed;
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid boss entity type '" + configuredType + "' for " + bossType.name() + ". Using fallback " + fallback.name() + ".");
            return fallback;
        }
    }
}
