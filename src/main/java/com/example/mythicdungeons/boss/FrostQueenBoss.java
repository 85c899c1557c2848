/*
 * Frost Queen behaviour. Each runBehaviour call tries frost nova and ice shard, adds blizzard once
 * phase reaches 2 and adds deep freeze at 3. Every ability returns early unless cooldownReady
 * reports its own named cooldown ready. Tuning comes from bossConfig under abilities.<name>, with
 * the shown defaults used when a key is missing. Area abilities measure from the boss's position,
 * and the single-target shard picks a random living party player. Blizzard and the deep-freeze
 * shatter keep running on the Bukkit scheduler after runBehaviour returns, and each later step
 * first checks that the boss entity is still alive and valid.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Cold caster: frost nova and ice shards in every phase, a blizzard from phase 2 and a deep freeze
 * that shatters in phase 3. The cold is slowness; the stand-in has no freeze ticks.
 */
public class FrostQueenBoss extends CustomBoss {

    /**
     * Hands every argument to CustomBoss unchanged and tags the boss as BossType.FROST_QUEEN.
     */
    public FrostQueenBoss(JavaPlugin plugin,
                          DungeonInstance instance,
                          ConfigurationSection bossConfig,
                          DifficultyScaler difficultyScaler,
                          LootManager lootManager,
                          PartySystem partySystem,
                          InstanceManager instanceManager) {
        super(plugin, instance, BossType.FROST_QUEEN, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    /**
     * The phase checks use >=, so phase 3 tries all four abilities in this order. Any of them may
     * do nothing on a given call if its cooldown is not ready.
     */
    @Override
    protected void runBehaviour() {
        frostNova();
        iceShard();

        if (phase >= 2) {
            blizzard();
        }
        if (phase >= 3) {
            deepFreeze();
        }
    }

    private void frostNova() {
        // The cooldown key is the ability name, and cooldownSeconds defaults to 10.
        if (!cooldownReady("frostNova", bossConfig.getInt("abilities.frostNova.cooldownSeconds", 10))) {
            return;
        }

        Location center = entity.getLocation();
        double radius = bossConfig.getDouble("abilities.frostNova.radius", 6.0);
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.4f, 0.6f);
        // The ring of 60 snowflakes uses the same radius as the damage and slow, so it marks the
        // area that is hit.
        spawnCircle(center, Particle.SNOWFLAKE, radius, 60);

        // Nova damage is the flat config value (default 7), not scaledDamage as the shard uses.
        damagePlayersInRadius(center, radius, bossConfig.getDouble("abilities.frostNova.damage", 7.0));
        // Seconds become ticks at 20 per second, so the default 4 gives 80 ticks. Amplifier 2 is
        // Slowness III.
        slowInRadius(center, radius,
                bossConfig.getInt("abilities.frostNova.slowSeconds", 4) * 20,
                bossConfig.getInt("abilities.frostNova.slowAmplifier", 2));
    }

    private void iceShard() {
        if (!cooldownReady("iceShard", bossConfig.getInt("abilities.iceShard.cooldownSeconds", 6))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        // Math.random() is in [0,1), so the index stays between 0 and size-1. For example, 0.7
        // with 3 players gives index 2.
        Player target = players.get((int) (Math.random() * players.size()));
        // The shard follows the boss's scaled damage, so it grows with party size, tier and hard mode.
        target.damage(scaledDamage * bossConfig.getDouble("abilities.iceShard.damageMultiplier", 1.0), entity);
        // The default of 2 seconds gives 40 ticks. The amplifier is fixed at 1 (Slowness II) and
        // cannot be configured.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, bossConfig.getInt("abilities.iceShard.slowSeconds", 2) * 20, 1));
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 1.0f);
        target.getWorld().spawnParticle(Particle.SNOWFLAKE, target.getLocation().clone().add(0, 1.0, 0), 30, 0.3, 0.5, 0.3, 0.05);
    }

    /**
     * A pulsing storm centred on the boss that deals damage and refreshes a short slow once per
     * pulse.
     */
    private void blizzard() {
        if (!cooldownReady("blizzard", bossConfig.getInt("abilities.blizzard.cooldownSeconds", 16))) {
            return;
        }

        double radius = bossConfig.getDouble("abilities.blizzard.radius", 10.0);
        double damagePerSecond = bossConfig.getDouble("abilities.blizzard.damagePerSecond", 2.0);
        int slowAmplifier = bossConfig.getInt("abilities.blizzard.slowAmplifier", 1);
        // durationSeconds is used as a pulse count because the timer below fires once per second.
        int pulses = bossConfig.getInt("abilities.blizzard.durationSeconds", 5);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.5f, 0.5f);

        // The values read above are captured at cast time, so config changes do not affect a storm
        // that is already running. With delay 0 and period 20 ticks, the first pulse lands at once
        // and the next ones follow every second.
        new BukkitRunnable() {
            int done = 0;

            @Override
            public void run() {
                // One pulse per second around wherever the boss stands now; stops early if it died.
                if (done++ >= pulses || entity.isDead() || !entity.isValid()) {
                    // With pulses = 5, the runs for done 0 to 4 each pulse and the sixth run
                    // cancels. A value of zero or less cancels on the first run, before any pulse.
                    this.cancel();
                    return;
                }
                Location center = entity.getLocation();
                center.getWorld().spawnParticle(Particle.SNOWFLAKE, center.clone().add(0, 2.0, 0), 120, radius / 2, 1.5, radius / 2, 0.02);
                center.getWorld().spawnParticle(Particle.CLOUD, center.clone().add(0, 3.0, 0), 30, radius / 2, 0.5, radius / 2, 0.01);
                // Flat damage per pulse: with the defaults, a player who stays in range takes 2 ×
                // 5 = 10 in all.
                damagePlayersInRadius(center, radius, damagePerSecond);
                // 40 ticks, so the slowness lasts until the next pulse renews it.
                slowInRadius(center, radius, 40, slowAmplifier);
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void deepFreeze() {
        if (!cooldownReady("deepFreeze", bossConfig.getInt("abilities.deepFreeze.cooldownSeconds", 20))) {
            return;
        }

        // Every living party player is frozen, whatever their distance. This list is kept and
        // decides who can shatter later.
        List<Player> frozen = getAlivePartyPlayers();
        if (frozen.isEmpty()) {
            return;
        }

        // The default of 3 seconds gives 60 ticks. The same value is the shatter delay, so the
        // shatter lands as the slowness runs out.
        int durationTicks = bossConfig.getInt("abilities.deepFreeze.durationSeconds", 3) * 20;
        for (Player player : frozen) {
            // Slowness 7 (amplifier 6) all but stops walking; zero velocity stops any knock-back.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, durationTicks, 6));
            player.setVelocity(new Vector(0, 0, 0));
            player.getWorld().spawnParticle(Particle.SNOWFLAKE, player.getLocation().clone().add(0, 1.0, 0), 40, 0.3, 0.8, 0.3, 0.01);
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.5f, 0.4f);

        // Read at cast time and captured by the delayed task.
        double shatterDamage = bossConfig.getDouble("abilities.deepFreeze.shatterDamage", 8.0);
        // The ice shatters when the freeze ends, hurting the frozen players who are still alive here.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the boss is dead or removed when the freeze ends, the whole shatter is skipped.
            if (entity.isDead() || !entity.isValid()) {
                return;
            }
            // The list is fetched again so that frozen players who died or dropped out in the
            // meantime are skipped. The check depends on the contains equality between Player
            // objects.
            List<Player> alive = getAlivePartyPlayers();
            for (Player player : frozen) {
                if (!alive.contains(player)) {
                    continue;
                }
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().clone().add(0, 1.0, 0), 20, 0.4, 0.6, 0.4, 0.05);
                player.damage(shatterDamage, entity);
            }
        }, durationTicks);
    }

    /**
     * Compares squared distances so no square root is needed, and the edge counts as inside. Both
     * frost nova and the blizzard pulses use this helper.
     */
    private void slowInRadius(Location center, double radius, int durationTicks, int amplifier) {
        double radiusSq = radius * radius;
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSq) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, durationTicks, amplifier));
            }
        }
    }
}
