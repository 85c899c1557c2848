/*
 * Nature Guardian behaviour. Each runBehaviour call tries thorn armor, roots and vine lash, adds
 * self-healing from phase 2 and spore burst at phase 3, and each ability returns early until its
 * named cooldown is ready. Thorn armor puts a flag and a damage value on the boss entity as
 * metadata and schedules their removal. The field thornsRemoval tracks that removal, so a second
 * cast cancels the first removal before scheduling its own. Roots and spores affect living party
 * players within a radius of the boss. The lash pulls one random player and deals scaled damage.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Tank: thorn armor, roots and vine lash in every phase, self-healing from phase 2 and poison
 * spores in phase 3. Thorns are md_thorns metadata that BossManager.handleDamageReflection reads.
 */
public class NatureGuardianBoss extends CustomBoss {

    /**
     * Pending removal of the current thorn armor; replaced when new armor goes up so an old
     * removal cannot cut the new one short.
     */
    private BukkitTask thornsRemoval;

    public NatureGuardianBoss(JavaPlugin plugin,
                              DungeonInstance instance,
                              ConfigurationSection bossConfig,
                              DifficultyScaler difficultyScaler,
                              LootManager lootManager,
                              PartySystem partySystem,
                              InstanceManager instanceManager) {
        // Hands every argument to CustomBoss unchanged and tags the boss as
        // BossType.NATURE_GUARDIAN.
        super(plugin, instance, BossType.NATURE_GUARDIAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    /**
     * Phase checks use >=, so phase 3 tries all five abilities, each behind its own cooldown.
     */
    @Override
    protected void runBehaviour() {
        thornArmor();
        entanglingRoots();
        vineLash();

        if (phase >= 2) {
            naturesBlessing();
        }
        if (phase >= 3) {
            sporeBurst();
        }
    }

    private void thornArmor() {
        if (!cooldownReady("thornArmor", bossConfig.getInt("abilities.thornArmor.cooldownSeconds", 18))) {
            return;
        }

        // Both values are stored under this plugin, and the removal task removes them with the
        // same plugin, so only these entries are cleared. The thorn damage defaults to 4.
        entity.setMetadata("md_thorns", new FixedMetadataValue(plugin, true));
        entity.setMetadata("md_thorns_damage", new FixedMetadataValue(plugin, bossConfig.getDouble("abilities.thornArmor.damage", 4.0)));
        entity.getWorld().spawnParticle(Particle.CRIT, entity.getLocation().clone().add(0, 1.2, 0), 40, 0.7, 0.9, 0.7, 0.1);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENCHANT_THORNS_HIT, 1.2f, 0.7f);

        // A new cast refreshes the armor instead of stacking it. For example, with a 5-second
        // cooldown and an 8-second duration, the second cast at 5 seconds cancels the removal due
        // at 8 and schedules a new one for 13.
        if (thornsRemoval != null) {
            thornsRemoval.cancel();
        }
        // The default of 8 seconds gives 160 ticks. Setting the field back to null records that no
        // removal is pending any more.
        thornsRemoval = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            entity.removeMetadata("md_thorns", plugin);
            entity.removeMetadata("md_thorns_damage", plugin);
            thornsRemoval = null;
        }, bossConfig.getInt("abilities.thornArmor.durationSeconds", 8) * 20L);
    }

    private void entanglingRoots() {
        if (!cooldownReady("entanglingRoots", bossConfig.getInt("abilities.entanglingRoots.cooldownSeconds", 12))) {
            return;
        }

        Location center = entity.getLocation();
        double radius = bossConfig.getDouble("abilities.entanglingRoots.radius", 8.0);
        // The default of 3 seconds gives 60 ticks. The default amplifier 6 is Slowness VII.
        int durationTicks = bossConfig.getInt("abilities.entanglingRoots.durationSeconds", 3) * 20;
        int amplifier = bossConfig.getInt("abilities.entanglingRoots.slowAmplifier", 6);
        center.getWorld().playSound(center, Sound.BLOCK_GRASS_BREAK, 1.5f, 0.5f);
        spawnCircle(center, Particle.VILLAGER_HAPPY, radius, 60);

        // The damage comes first and is flat (default 3). The slow then goes to every player in
        // the same radius.
        damagePlayersInRadius(center, radius, bossConfig.getDouble("abilities.entanglingRoots.damage", 3.0));
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            // The edge counts as inside, the same as in the damage check.
            if (player.getLocation().distanceSquared(center) > radiusSq) {
                continue;
            }
            // High slowness holds the player in place; zero velocity stops the current movement.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, durationTicks, amplifier));
            player.setVelocity(new Vector(0, 0, 0));
            player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation(), 15, 0.4, 0.1, 0.4, 0.0);
        }
    }

    private void vineLash() {
        if (!cooldownReady("vineLash", bossConfig.getInt("abilities.vineLash.cooldownSeconds", 8))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        Player target = players.get((int) (Math.random() * players.size()));
        // This vector runs from the target towards the boss, so applying it pulls the target in.
        Vector pull = entity.getLocation().toVector().subtract(target.getLocation().toVector());
        // A player standing on the boss has no direction to be pulled in, so only the hit lands.
        if (pull.lengthSquared() > 0.01) {
            // Example: a boss 5 blocks east gives (5,0,0), which is normalised to (1,0,0), scaled
            // to (1.2,0,0), and then given a fixed lift to end at (1.2,0.3,0).
            pull.normalize().multiply(bossConfig.getDouble("abilities.vineLash.pullStrength", 1.2)).setY(0.3);
            target.setVelocity(pull);
        }
        // The lash follows the boss's scaled damage, so it grows with party size, tier and hard mode.
        target.damage(scaledDamage * bossConfig.getDouble("abilities.vineLash.damageMultiplier", 1.1), entity);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.6f);
        target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().clone().add(0, 1.0, 0), 20, 0.3, 0.4, 0.3, 0.1);
    }

    private void naturesBlessing() {
        if (!cooldownReady("naturesBlessing", bossConfig.getInt("abilities.naturesBlessing.cooldownSeconds", 20))) {
            return;
        }

        AttributeInstance maxHealth = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // If the entity has no max-health attribute, nothing is healed.
        if (maxHealth == null) {
            return;
        }
        // Heals a share of max health, capped at the max; enough healing can return it to an
        // earlier phase.
        double max = maxHealth.getValue();
        // Example: max 400 × 0.06 = 24. At 390 health, Math.min(400, 414) caps the result at 400.
        double heal = max * bossConfig.getDouble("abilities.naturesBlessing.healPercent", 0.06);
        entity.setHealth(Math.min(max, entity.getHealth() + heal));
        ParticleUtil.spiral(entity.getWorld(), entity.getLocation(), Particle.VILLAGER_HAPPY, 1.5, 3.0, 3, 60);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, 1.2f, 0.8f);
    }

    private void sporeBurst() {
        if (!cooldownReady("sporeBurst", bossConfig.getInt("abilities.sporeBurst.cooldownSeconds", 16))) {
            return;
        }

        Location center = entity.getLocation();
        double radius = bossConfig.getDouble("abilities.sporeBurst.radius", 7.0);
        // The default of 5 seconds gives 100 ticks. The default amplifier 1 is Poison II.
        int poisonTicks = bossConfig.getInt("abilities.sporeBurst.poisonSeconds", 5) * 20;
        int amplifier = bossConfig.getInt("abilities.sporeBurst.poisonAmplifier", 1);
        center.getWorld().playSound(center, Sound.BLOCK_GRASS_BREAK, 1.5f, 1.5f);
        center.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, center.clone().add(0, 1.5, 0), 150, radius / 2, 1.0, radius / 2, 0.02);

        // Flat damage (default 5) lands first, and then poison is applied within the same radius.
        damagePlayersInRadius(center, radius, bossConfig.getDouble("abilities.sporeBurst.damage", 5.0));
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            // Squared distances with the edge counted as inside, matching roots and the damage
            // check.
            if (player.getLocation().distanceSquared(center) <= radiusSq) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, poisonTicks, amplifier));
            }
        }
    }
}
