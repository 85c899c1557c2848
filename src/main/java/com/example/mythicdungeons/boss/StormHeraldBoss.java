/*
 * Storm Herald behaviour. Each runBehaviour call tries lightning strike and the electric shield,
 * adds chain lightning from phase 2 and a thunderstorm at phase 3, and each ability is gated by
 * its named cooldown. All the lightning visuals use strikeLightningEffect, and the damage comes
 * from damagePlayersInRadius or a direct damage call. The shield works like thorn armor: metadata
 * set on the boss, with a tracked removal task that a new cast replaces. Chain lightning walks
 * from the boss to the nearest players, one after another, with falling damage. The thunderstorm
 * repeats every half second until its count runs out or the boss or party is gone.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;
import com.example.mythicdungeons.util.ParticleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Lightning caster: strikes and an Electric Shield in every phase, chain lightning from phase 2
 * and a thunderstorm in phase 3. The shield is md_reflect metadata that
 * BossManager.handleDamageReflection reads.
 */
public class StormHeraldBoss extends CustomBoss {

    /**
     * Pending removal of the current shield; replaced when a new shield goes up so an old removal
     * cannot cut the new one short.
     */
    private BukkitTask shieldRemoval;

    public StormHeraldBoss(JavaPlugin plugin,
                           DungeonInstance instance,
                           ConfigurationSection bossConfig,
                           DifficultyScaler difficultyScaler,
                           LootManager lootManager,
                           PartySystem partySystem,
                           InstanceManager instanceManager) {
        // Hands every argument to CustomBoss unchanged and tags the boss as BossType.STORM_HERALD.
        super(plugin, instance, BossType.STORM_HERALD, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    /**
     * Phase checks use >=, so phase 3 tries all four abilities, each behind its own cooldown.
     */
    @Override
    protected void runBehaviour() {
        lightningStrike();
        electricShield();

        if (phase >= 2) {
            chainLightning();
        }
        if (phase >= 3) {
            thunderstorm();
        }
    }

    private void lightningStrike() {
        if (!cooldownReady("lightningStrike", bossConfig.getInt("abilities.lightningStrike.cooldownSeconds", 7))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        // Shuffling in place makes the first min(phase, size) entries distinct random targets. For
        // example, phase 3 with 2 players gives 2 bolts, and an empty party gives none.
        Collections.shuffle(players);
        double radius = bossConfig.getDouble("abilities.lightningStrike.radius", 2.0);
        double damage = bossConfig.getDouble("abilities.lightningStrike.damage", 8.0);
        // One bolt per phase, each on a different player.
        for (int i = 0; i < Math.min(phase, players.size()); i++) {
            Location strike = players.get(i).getLocation().clone();
            // The bolt is visual only. The damage comes from the radius check, so a teammate
            // within 2 blocks is hit as well, and a player inside two bolts' areas is hit twice.
            strike.getWorld().strikeLightningEffect(strike);
            damagePlayersInRadius(strike, radius, damage);
        }
    }

    private void electricShield() {
        if (!cooldownReady("electricShield", bossConfig.getInt("abilities.electricShield.cooldownSeconds", 20))) {
            return;
        }

        entity.setMetadata("md_reflect", new FixedMetadataValue(plugin, true));
        // The reflect share defaults to 0.3. Both entries are stored under this plugin so the
        // removal below clears them.
        entity.setMetadata("md_reflect_percent", new FixedMetadataValue(plugin, bossConfig.getDouble("abilities.electricShield.reflectPercent", 0.3)));
        ParticleUtil.spiral(entity.getWorld(), entity.getLocation(), Particle.ELECTRIC_SPARK, 1.2, 2.5, 3, 60);
        entity.getWorld().playSound(entity.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.2f, 1.6f);
        for (Player player : getAlivePartyPlayers()) {
            // Each living party player gets the warning once per cast.
            player.sendMessage("The Storm Herald raises an Electric Shield: hits on it are reflected.");
        }

        // A new cast cancels the pending removal, so the shield always lasts its full duration
        // from the latest cast.
        if (shieldRemoval != null) {
            shieldRemoval.cancel();
        }
        // The default of 6 seconds gives 120 ticks. A null field means no removal is pending.
        shieldRemoval = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            entity.removeMetadata("md_reflect", plugin);
            entity.removeMetadata("md_reflect_percent", plugin);
            shieldRemoval = null;
        }, bossConfig.getInt("abilities.electricShield.durationSeconds", 6) * 20L);
    }

    private void chainLightning() {
        if (!cooldownReady("chainLightning", bossConfig.getInt("abilities.chainLightning.cooldownSeconds", 12))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        double damage = bossConfig.getDouble("abilities.chainLightning.damage", 7.0);
        double falloff = bossConfig.getDouble("abilities.chainLightning.falloff", 0.75);
        int jumps = bossConfig.getInt("abilities.chainLightning.jumps", 3);
        // The first link has no range limit; each later jump needs a new player within jumpRange.
        double range = Double.POSITIVE_INFINITY;
        double jumpRange = bossConfig.getDouble("abilities.chainLightning.jumpRange", 6.0);

        // The chain starts one block above the boss's feet. Each later link starts from the
        // previous target's matching height.
        Location from = entity.getLocation().clone().add(0, 1.0, 0);
        // Players in this list cannot be chosen again, so no one is hit twice by one chain.
        ArrayList<Player> hit = new ArrayList<>();
        // The loop includes jumps, so there are up to jumps + 1 targets: the default 3 gives four
        // links.
        for (int i = 0; i <= jumps; i++) {
            Player next = null;
            // For the first link the limit is infinity squared, so the nearest player at any
            // distance qualifies. Later links are limited to jumpRange squared (default 36).
            double best = range * range;
            for (Player player : players) {
                double distSq = player.getLocation().distanceSquared(from);
                // Because the test uses <=, a later player at exactly the same distance replaces
                // an earlier one.
                if (!hit.contains(player) && distSq <= best) {
                    best = distSq;
                    next = player;
                }
            }
            // The chain ends early when no player is left within range.
            if (next == null) {
                break;
            }
            Location to = next.getLocation().clone().add(0, 1.0, 0);
            drawArc(from, to);
            // The defaults trace as 7, 5.25, about 3.94 and about 2.95. The floor of 1 keeps a
            // long chain from doing less than 1 damage.
            next.damage(Math.max(1, damage), entity);
            next.getWorld().playSound(to, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.4f);
            hit.add(next);
            from = to;
            // Every link after the first uses jumpRange and a damage value reduced by falloff.
            range = jumpRange;
            damage *= falloff;
        }
    }

    private void thunderstorm() {
        if (!cooldownReady("thunderstorm", bossConfig.getInt("abilities.thunderstorm.cooldownSeconds", 18))) {
            return;
        }

        int strikes = bossConfig.getInt("abilities.thunderstorm.strikes", 6);
        double radius = bossConfig.getDouble("abilities.thunderstorm.strikeRadius", 2.5);
        double damage = bossConfig.getDouble("abilities.thunderstorm.damage", 6.0);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.5f, 0.6f);

        // Initial delay and period are both 10 ticks, so the first bolt falls half a second after
        // the cast and then every half second.
        new BukkitRunnable() {
            int done = 0;

            @Override
            public void run() {
                // A bolt every half second near a random player, up to 1.5 blocks off.
                List<Player> players = getAlivePartyPlayers();
                // The counter counts up before the other checks. With strikes = 6 there are six
                // bolts, and the seventh run cancels. The storm also ends once no party player is
                // alive.
                if (done++ >= strikes || players.isEmpty() || entity.isDead() || !entity.isValid()) {
                    this.cancel();
                    return;
                }
                // (random − 0.5) × 3 is in [−1.5, 1.5) on x and z around a randomly chosen player.
                Location strike = players.get((int) (Math.random() * players.size())).getLocation().clone()
                        .add((Math.random() - 0.5) * 3.0, 0.0, (Math.random() - 0.5) * 3.0);
                strike.getWorld().strikeLightningEffect(strike);
                // Damage comes from the radius (default 2.5) around the offset point, so a bolt
                // can miss its chosen player.
                damagePlayersInRadius(strike, radius, damage);
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * Uses 3 points per block with at least 1. For example, a 4-block gap gives 12 steps of 1/3
     * block, and the inclusive loop places 13 sparks from the start point to the end point.
     */
    private void drawArc(Location from, Location to) {
        Vector step = to.toVector().subtract(from.toVector());
        int points = Math.max(1, (int) (step.length() * 3));
        step.multiply(1.0 / points);
        Location point = from.clone();
        for (int i = 0; i <= points; i++) {
            point.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, point, 2, 0.05, 0.05, 0.05, 0.0);
            point.add(step);
        }
    }
}
