/*
 * Runs the Void Behemoth boss, picking abilities by phase. Void pull is tried every tick, shadow
 * blindness is added from phase 2, and teleport assault in phase 3. Any unexpected phase falls
 * back to pull alone. Each ability fires only when its own cooldown key is ready.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class VoidBehemothBoss extends CustomBoss {

    public VoidBehemothBoss(JavaPlugin plugin,
                            DungeonInstance instance,
                            ConfigurationSection bossConfig,
                            DifficultyScaler difficultyScaler,
                            LootManager lootManager,
                            PartySystem partySystem,
                            InstanceManager instanceManager) {
        super(plugin, instance, BossType.VOID_BEHEMOTH, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        if (entity == null) {
            return;
        }

        switch (phase) {
            case 1 -> voidPull();
            case 2 -> {
                voidPull();
                shadowBlindness();
            }
            case 3 -> {
                voidPull();
                shadowBlindness();
                teleportAssault();
            }
            default -> voidPull();
        }
    }

    private void voidPull() {
        if (!cooldownReady("voidPull", bossConfig.getInt("abilities.voidPull.cooldownSeconds", 12))) {
            return;
        }

        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 1.5f, 0.5f);
        spawnCircle(center, Particle.PORTAL, 6.0, 80);

        // Grows with phase, e.g. the default 6 in phase 3 gives 12.
        double damage = bossConfig.getDouble("abilities.voidPull.damage", 6.0) + (phase * 2.0);
        for (Player player : getAlivePartyPlayers()) {
            // 400 is 20 squared, so players farther than 20 blocks are untouched.
            if (player.getLocation().distanceSquared(center) > 400) {
                continue;
            }
            // A unit vector toward the boss, scaled to 1.2.
            Vector pull = center.toVector()
                    .subtract(player.getLocation().toVector())
                    .normalize()
                    .multiply(1.2);
            // Added to the current velocity, unlike pushPlayers, which replaces it.
            player.setVelocity(player.getVelocity().add(pull));
            player.damage(damage, entity);
        }
    }

    private void shadowBlindness() {
        if (!cooldownReady("shadowBlindness", bossConfig.getInt("abilities.shadowBlindness.cooldownSeconds", 15))) {
            return;
        }

        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_WITHER_AMBIENT, 1.2f, 0.6f);

        // Hits every counted party player, whatever their distance.
        for (Player player : getAlivePartyPlayers()) {
            // 100 ticks, about 5 s, at amplifiers 1 and 2, i.e. Blindness II and Slowness III.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 2));
            player.getWorld().spawnParticle(Particle.ASH, player.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.05);
        }
    }

    private void teleportAssault() {
        if (!cooldownReady("teleportAssault", bossConfig.getInt("abilities.teleportAssault.cooldownSeconds", 8))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }
        Player target = players.get((int) (Math.random() * players.size()));

        Location bossLoc = entity.getLocation();
        bossLoc.getWorld().spawnParticle(Particle.REVERSE_PORTAL, bossLoc, 50, 0.5, 1, 0.5, 0.1);

        // Two blocks back along the full look vector, which is not flattened. A target looking
        // down therefore gets the boss placed up to 2 blocks above.
        Location targetLoc = target.getLocation().clone().add(target.getLocation().getDirection().multiply(-2));
        entity.teleport(targetLoc);
        targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_ENDERMAN_SCREAM, 1.3f, 0.8f);
        targetLoc.getWorld().spawnParticle(Particle.PORTAL, targetLoc, 50, 0.5, 1, 0.5, 0.1);
        // Configured damage, default 15, applied directly rather than from scaledDamage.
        target.damage(bossConfig.getDouble("abilities.teleportAssault.damage", 15.0), entity);
    }
}
