/*
 * Infernal Titan behaviour. Each runBehaviour call tries flame slam and ignite, adds meteor shower
 * from phase 2 and the inferno ring at phase 3, and every ability stops early while its named
 * cooldown is not ready. Fire is applied through setFireInRadius, which only ever lengthens a
 * player's burn, except for ignite, which sets the burn directly. Meteors fix their impact points
 * at cast time and strike them after a scheduled delay. The inferno pulses on a repeating task,
 * and both delayed paths stop if the boss entity is dead or invalid.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Fire brute: flame slam and ignite in every phase, meteors from phase 2 and a burning inferno
 * ring in phase 3; each ability is gated by its own cooldown.
 */
public class InfernalTitanBoss extends CustomBoss {

    public InfernalTitanBoss(JavaPlugin plugin,
                             DungeonInstance instance,
                             ConfigurationSection bossConfig,
                             DifficultyScaler difficultyScaler,
                             LootManager lootManager,
                             PartySystem partySystem,
                             InstanceManager instanceManager) {
        // Hands every argument to CustomBoss unchanged and tags the boss as
        // BossType.INFERNAL_TITAN.
        super(plugin, instance, BossType.INFERNAL_TITAN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    /**
     * Phase checks use >=, so phase 3 tries all four abilities. Each one is still gated by its own
     * cooldown.
     */
    @Override
    protected void runBehaviour() {
        flameSlam();
        ignite();

        if (phase >= 2) {
            meteorShower();
        }
        if (phase >= 3) {
            inferno();
        }
    }

    private void flameSlam() {
        if (!cooldownReady("flameSlam", bossConfig.getInt("abilities.flameSlam.cooldownSeconds", 10))) {
            return;
        }

        Location center = entity.getLocation();
        double radius = bossConfig.getDouble("abilities.flameSlam.radius", 5.0);
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.7f);
        // The flame ring matches the damage radius (default 5), so players can see the area that
        // is hit.
        spawnCircle(center, Particle.FLAME, radius, 60);

        // The slam follows the boss's scaled damage, so it grows with party size, tier and hard mode.
        damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("abilities.flameSlam.damageMultiplier", 1.2));
        // The default of 4 seconds gives 80 ticks. A longer burn the player already has is kept.
        setFireInRadius(center, radius, bossConfig.getInt("abilities.flameSlam.fireSeconds", 4) * 20);
        // This runs after the damage and fire, so all three effects use the same slam centre. The
        // push strength defaults to 1.4.
        pushPlayers(center, radius, bossConfig.getDouble("abilities.flameSlam.knockback", 1.4));
    }

    private void ignite() {
        if (!cooldownReady("ignite", bossConfig.getInt("abilities.ignite.cooldownSeconds", 8))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        // Math.random() is in [0,1), so the index is always a valid list position.
        Player target = players.get((int) (Math.random() * players.size()));
        // This sets the burn directly, so it can replace a longer burn. The default of 5 seconds
        // gives 100 ticks.
        target.setFireTicks(bossConfig.getInt("abilities.ignite.fireSeconds", 5) * 20);
        // Flat config damage (default 4), not scaled with the boss.
        target.damage(bossConfig.getDouble("abilities.ignite.damage", 4.0), entity);
        target.getWorld().playSound(target.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
        target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().clone().add(0, 1.0, 0), 30, 0.4, 0.6, 0.4, 0.02);
    }

    private void meteorShower() {
        if (!cooldownReady("meteorShower", bossConfig.getInt("abilities.meteorShower.cooldownSeconds", 14))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        int count = bossConfig.getInt("abilities.meteorShower.count", 3);
        double radius = bossConfig.getDouble("abilities.meteorShower.radius", 3.0);
        double damage = bossConfig.getDouble("abilities.meteorShower.damage", 10.0);
        // The impact points are copied now, so meteors land where players stood at cast time and
        // not where they move to. The delay below defaults to 2 × 20 = 40 ticks.
        ArrayList<Location> impacts = new ArrayList<>();
        // The first meteors land on each player; any beyond the player count land up to 2 blocks off.
        for (int i = 0; i < count; i++) {
            // The modulo wraps the meteors round the players. With 2 players and count 3, meteor 0
            // targets player 0, meteor 1 targets player 1, and meteor 2 targets player 0 again,
            // shifted by (random − 0.5) × 4, which is in [−2, 2) on x and z.
            Location impact = players.get(i % players.size()).getLocation().clone();
            if (i >= players.size()) {
                impact.add((Math.random() - 0.5) * 4.0, 0.0, (Math.random() - 0.5) * 4.0);
            }
            impacts.add(impact);
            spawnCircle(impact, Particle.FLAME, radius, 40);
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.3f, 0.5f);

        // Players get the warning circles for delaySeconds to step out before the impacts.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the boss is dead or removed before the impacts, no meteor lands.
            if (entity.isDead() || !entity.isValid()) {
                return;
            }
            for (Location impact : impacts) {
                impact.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, impact.clone().add(0, 0.5, 0), 3, 0.6, 0.3, 0.6, 0.02);
                impact.getWorld().spawnParticle(Particle.LAVA, impact, 20, 0.8, 0.2, 0.8, 0.1);
                impact.getWorld().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                // Each impact deals damage on its own, so a player standing inside two overlapping
                // circles is hit twice.
                damagePlayersInRadius(impact, radius, damage);
                // Impact fire is fixed at 60 ticks (3 seconds) and does not come from config.
                setFireInRadius(impact, radius, 60);
            }
        }, bossConfig.getInt("abilities.meteorShower.delaySeconds", 2) * 20L);
    }

    private void inferno() {
        if (!cooldownReady("inferno", bossConfig.getInt("abilities.inferno.cooldownSeconds", 18))) {
            return;
        }

        double radius = bossConfig.getDouble("abilities.inferno.radius", 7.0);
        double damagePerSecond = bossConfig.getDouble("abilities.inferno.damagePerSecond", 3.0);
        // durationSeconds is used as a pulse count because the timer fires once per second.
        int pulses = bossConfig.getInt("abilities.inferno.durationSeconds", 5);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.3f);

        // Delay 0 and period 20: the first pulse is immediate. With pulses = 5 there are five
        // pulses, and the sixth run cancels.
        new BukkitRunnable() {
            int done = 0;

            @Override
            public void run() {
                // One pulse per second around wherever the boss stands now; stops early if it died.
                if (done++ >= pulses || entity.isDead() || !entity.isValid()) {
                    this.cancel();
                    return;
                }
                Location center = entity.getLocation();
                spawnCircle(center, Particle.FLAME, radius, 70);
                damagePlayersInRadius(center, radius, damagePerSecond);
                // The 40 ticks outlast the 20-tick gap between pulses, and taking the max keeps
                // players burning for as long as they stay in the ring.
                setFireInRadius(center, radius, 40);
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Never shortens a burn: a player already at 100 fire ticks who is caught by a 40-tick effect
     * keeps 100. The edge counts as inside.
     */
    private void setFireInRadius(Location center, double radius, int fireTicks) {
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSq) {
                player.setFireTicks(Math.max(player.getFireTicks(), fireTicks));
            }
        }
    }
}
