/*
 * Runs the Shadow Reaper boss. Each AI tick tries teleport, shadow strike and void zone, adds
 * minion summons from phase 2 and a ring burst in phase 3. Every ability checks its own cooldown
 * key, read from abilities.<name>.cooldownSeconds with a default. A failed check simply skips that
 * ability for this tick.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ShadowReaperBoss extends CustomBoss {

    public ShadowReaperBoss(JavaPlugin plugin,
                            DungeonInstance instance,
                            ConfigurationSection bossConfig,
                            DifficultyScaler difficultyScaler,
                            LootManager lootManager,
                            PartySystem partySystem,
                            InstanceManager instanceManager) {
        super(plugin, instance, BossType.SHADOW_REAPER, bossConfig, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        teleportShadow();
        shadowStrike();
        voidZone();

        if (phase >= 2) {
            summonShadows();
        }
        if (phase >= 3) {
            duskBurst();
        }
    }

    private void teleportShadow() {
        if (!cooldownReady("teleport", bossConfig.getInt("abilities.teleport.cooldownSeconds", 8))) {
            return;
        }

        Location origin = entity.getLocation();
        // Math.random is in [0, 1), so each horizontal offset is in [-6, 6) blocks.
        Location destination = origin.clone().add((Math.random() - 0.5) * 12.0, 0.0, (Math.random() - 0.5) * 12.0);
        destination.setY(origin.getY());

        // Smoke is placed at the old position before the teleport moves the boss.
        origin.getWorld().spawnParticle(Particle.SMOKE_LARGE, origin.clone().add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.02);
        entity.teleport(destination);
        // 40 ticks, about 2 s, of invisibility with amplifier 1, no particles and the effect icon
        // shown.
        entity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 1, false, false, true));

        destination.getWorld().spawnParticle(Particle.SPELL_WITCH, destination.clone().add(0, 1, 0), 50, 0.6, 0.8, 0.6, 0.03);
        destination.getWorld().playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 0.6f);
    }

    private void shadowStrike() {
        if (!cooldownReady("shadowStrike", bossConfig.getInt("abilities.shadowStrike.cooldownSeconds", 9))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        // Uniform random index in [0, size); the empty list was rejected above.
        Player target = players.get((int) (Math.random() * players.size()));
        // 1.8 blocks opposite the target's view direction; the boss keeps its own facing.
        Location behind = target.getLocation().clone().subtract(target.getLocation().getDirection().normalize().multiply(1.8));
        // Keeps the boss level with the target even when the target looks up or down.
        behind.setY(target.getLocation().getY());
        behind.setDirection(entity.getLocation().getDirection());
        entity.teleport(behind);

        double strikeDamage = bossConfig.getDouble("abilities.shadowStrike.damage", 11.0);
        // Boss and target facing roughly the same way means the strike lands from behind
        boolean backstab = target.getLocation().getDirection().normalize().dot(entity.getLocation().getDirection().normalize()) > 0.2;
        // For example, the default 11 damage becomes 22 on a backstab. The damage is the
        // configured value, not scaledDamage.
        if (backstab) {
            strikeDamage *= 2.0;
        }
        target.damage(strikeDamage, entity);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
        target.getWorld().spawnParticle(Particle.CRIT_MAGIC, target.getLocation().clone().add(0, 1.0, 0), 25, 0.4, 0.4, 0.4, 0.2);
    }

    private void voidZone() {
        if (!cooldownReady("voidZone", bossConfig.getInt("abilities.voidZone.cooldownSeconds", 12))) {
            return;
        }

        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        ArrayList<Location> zones = new ArrayList<>();
        // At most one zone per player, taken from the first players in list order. For example,
        // phase 2 with 3 players gives min(5, 3) = 3 zones.
        for (int i = 0; i < Math.min(3 + phase, players.size()); i++) {
            Player target = players.get(i % players.size());
            // Cloned so each zone stays where the player stood at cast time.
            zones.add(target.getLocation().clone());
        }

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs immediately and then every 20 ticks. The counter reaches 100 on the fifth
                // run, so each zone pulses five times over about four seconds.
                ticks += 20;
                for (Location zone : zones) {
                    spawnCircle(zone, Particle.SQUID_INK, 2.8, 45);
                    zone.getWorld().spawnParticle(Particle.PORTAL, zone.clone().add(0, 0.2, 0), 18, 1.2, 0.1, 1.2, 0.03);
                    for (Player player : getAlivePartyPlayers()) {
                        // A squared distance of 8 is about 2.83 blocks, close to the 2.8 circle
                        // drawn. A player inside two zones is hit once per zone each pulse.
                        if (player.getLocation().distanceSquared(zone) <= 8) {
                            player.damage(bossConfig.getDouble("abilities.voidZone.damagePerSecond", 5.0), entity);
                        }
                    }
                }
                if (ticks >= 100) {
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void summonShadows() {
        if (!cooldownReady("summonShadows", bossConfig.getInt("abilities.summonShadows.cooldownSeconds", 14))) {
            return;
        }

        // Default 4 minions, each placed within 3 blocks of the boss on x and z at the boss's
        // height.
        int count = bossConfig.getInt("abilities.summonShadows.count", 4);
        for (int i = 0; i < count; i++) {
            Location spawn = entity.getLocation().clone().add((Math.random() - 0.5) * 6.0, 0.0, (Math.random() - 0.5) * 6.0);
            // The cast holds because EntityType.ZOMBIE spawns a Zombie.
            Zombie zombie = (Zombie) spawn.getWorld().spawnEntity(spawn, EntityType.ZOMBIE);
            zombie.setAdult();
            zombie.setCustomName(ChatColor.DARK_PURPLE + "Shadow Minion");
            zombie.setMetadata("md_boss_minion", new FixedMetadataValue(plugin, true));
            spawn.getWorld().spawnParticle(Particle.SMOKE_NORMAL, spawn, 20, 0.5, 0.5, 0.5, 0.02);
        }
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.2f, 0.6f);
    }

    private void duskBurst() {
        if (!cooldownReady("duskBurst", bossConfig.getInt("abilities.duskBurst.cooldownSeconds", 16))) {
            return;
        }

        Location center = entity.getLocation();
        center.getWorld().playSound(center, Sound.ENTITY_WITHER_SPAWN, 1.1f, 1.2f);
        // Six rings, r = 1.5, 3.0, …, 9.0, each reaching r + 0.2 with damage 2 + r/2. A player 4
        // blocks away is in range of the rings 4.5, 6.0, 7.5 and 9.0, which call damage with 4.25,
        // 5, 5.75 and 6.5.
        for (double r = 1.5; r <= 9.0; r += 1.5) {
            spawnCircle(center, Particle.DRAGON_BREATH, r, 54);
            damagePlayersInRadius(center, r + 0.2, 2.0 + r * 0.5);
        }
    }
}
