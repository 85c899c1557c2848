/*
 * Adjusts combat for players inside dungeon instances, using multipliers read from the plugin
 * config. Damage, regain and death handlers each look up the player's DungeonInstance through
 * InstanceManager and record per-player stats on it. Hits by a player are scaled by stacked sneak,
 * backstab and weapon-versus-target bonuses. Hits on a player may be boosted by an enraged marker,
 * and a lethal hit can be turned into a downed state through PartySystem. On death a token penalty
 * is applied through DataStorage, and the chat notice is sent back on the main thread.
 */
package com.example.mythicdungeons.combat;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class CombatMechanics {

    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;
    private final DataStorage dataStorage;

    /**
     * Fractional bonuses, each applied as a multiplier of 1 plus the value; reloadConfig
     * overwrites all four.
     */
    private double criticalSneakBonus;
    private double backstabBonus;
    private double elementalWeaknessBonus;
    private double deathPenaltyPercent;

    public CombatMechanics(JavaPlugin plugin, InstanceManager instanceManager, PartySystem partySystem, DataStorage dataStorage) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
        this.dataStorage = dataStorage;
        reloadConfig();
    }

    /**
     * Calling this again picks up edited config values without building a new object; values are
     * used as read, so a negative bonus would shrink damage.
     */
    public void reloadConfig() {
        FileConfiguration cfg = plugin.getConfig();
        this.criticalSneakBonus = cfg.getDouble("combat.criticalSneakBonus", 0.25D);
        this.backstabBonus = cfg.getDouble("combat.backstabBonus", 0.50D);
        this.elementalWeaknessBonus = cfg.getDouble("combat.elementalWeaknessBonus", 0.35D);
        this.deathPenaltyPercent = cfg.getDouble("combat.deathTokenPenaltyPercent", 0.10D);
    }

    public void handleDamageByEntity(EntityDamageByEntityEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        Entity damagerEntity = event.getDamager();
        Entity damagedEntity = event.getEntity();

        // Bonuses compound: with defaults, a sneaking backstab with a matching weapon scales by
        // 1.25 × 1.5 × 1.35 ≈ 2.53, turning 10 damage into about 25.3.
        if (damagerEntity instanceof Player attacker && damagedEntity instanceof LivingEntity target) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(attacker.getUniqueId());
            if (instance != null && damagedEntity.getWorld().equals(instance.getWorld())) {
                double damage = event.getDamage();
                if (attacker.isSneaking()) {
                    damage *= 1.0D + criticalSneakBonus;
                }
                if (isBackstab(attacker, target)) {
                    damage *= 1.0D + backstabBonus;
                }
                if (hasElementalWeaknessBonus(attacker.getInventory().getItemInMainHand(), target)) {
                    damage *= 1.0D + elementalWeaknessBonus;
                }
                event.setDamage(damage);
                // The recorded amount is the scaled base damage, before armor and other
                // reductions.
                instance.getCombatStats(attacker.getUniqueId()).addDamageDealt(damage);
            }
        }

        // Runs independently of the attacker branch, so a hit between two players in one instance
        // passes through both.
        if (damagedEntity instanceof Player defender) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(defender.getUniqueId());
            if (instance == null || !damagerEntity.getWorld().equals(instance.getWorld())) {
                return;
            }
            if (damagerEntity.hasMetadata("md_enraged")) {
                event.setDamage(event.getDamage() * 1.5D);
            }
            instance.getCombatStats(defender.getUniqueId()).addDamageTaken(event.getDamage());
            // getFinalDamage includes reductions, so this predicts whether the hit would kill the
            // defender.
            double after = defender.getHealth() - event.getFinalDamage();
            if (after <= 0D) {
                // If markDowned returns false, the event goes ahead and the hit may kill normally.
                boolean downed = partySystem.markDowned(defender, instance.getInstanceId());
                if (downed) {
                    event.setCancelled(true);
                    defender.setHealth(Math.max(1D, defender.getHealth()));
                }
            }
        }
    }

    /**
     * Credits the event's amount as healing to the player who receives it, not to whoever caused
     * it.
     */
    public void handleRegain(EntityRegainHealthEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }
        if (event.getEntity() instanceof Player player) {
            DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
            if (instance != null) {
                instance.getCombatStats(player.getUniqueId()).addHealingDone(event.getAmount());
            }
        }
    }

    public void handleDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null) {
            return;
        }
        instance.incrementDeathCount();
        instance.getCombatStats(player.getUniqueId()).incrementDeaths();

        // The callback may run off the main thread, so the message is scheduled back with runTask
        // and checks isOnline in case the player left. Example: 57 tokens × 0.10 = 5.7, floored to
        // 5; below 10 tokens the penalty is 0 and nothing is removed or sent.
        dataStorage.getTokensAsync(player.getUniqueId()).thenAccept(tokens -> {
            int penalty = (int) Math.floor(tokens * deathPenaltyPercent);
            if (penalty > 0) {
                dataStorage.removeTokens(player.getUniqueId(), penalty);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(ChatColor.RED + "Death penalty: lost " + penalty + " Dungeon Tokens.");
                    }
                });
            }
        });
    }

    /**
     * Dot product of the target's facing and the direction to the attacker; below -0.55 means the
     * attacker stands within about 57 degrees of directly behind the target.
     */
    private boolean isBackstab(Player attacker, LivingEntity target) {
        Location targetLoc = target.getLocation();
        Vector toAttacker = attacker.getLocation().toVector().subtract(targetLoc.toVector()).normalize();
        Vector targetDirection = targetLoc.getDirection().normalize();
        double dot = targetDirection.dot(toAttacker);
        // The target is facing away from the attacker
        return dot < -0.55D;
    }

    /**
     * Matches by substring of enum names, and the first target group that matches decides the
     * result. For example IRON_GOLEM with NETHERITE_SWORD gives true, and any name containing AXE,
     * such as PICKAXE, also counts.
     */
    private boolean hasElementalWeaknessBonus(ItemStack weapon, LivingEntity target) {
        if (weapon == null) {
            return false;
        }
        String targetName = target.getType().name();
        String weaponName = weapon.getType().name();
        if (targetName.contains("BLAZE") || targetName.contains("WITHER") || targetName.contains("MAGMA")) {
            return weaponName.contains("TRIDENT") || weaponName.contains("SNOW");
        }
        if (targetName.contains("STRAY") || targetName.contains("SNOW") || targetName.contains("ICE")) {
            return weaponName.contains("BLAZE") || weaponName.contains("FIRE");
        }
        if (targetName.contains("EVOKER") || targetName.contains("ENDERMAN")) {
            return weaponName.contains("SMITE") || weaponName.contains("GOLD");
        }
        if (targetName.contains("GOLEM") || targetName.contains("SLIME")) {
            return weaponName.contains("AXE") || weaponName.contains("NETHERITE");
        }
        return false;
    }

    /**
     * Sets health to 70% of max health, never below 1: a 20-health player gets 14. Falls back to
     * 20 when the attribute is missing.
     */
    public void applyRespawnCompensation(Player player) {
        if (player == null) {
            return;
        }
        AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double baseline = maxHealth == null ? 20D : maxHealth.getValue();
        player.setHealth(Math.max(1D, Math.min(baseline, baseline * 0.70D)));
    }
}
