package com.example.mythicdungeons.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Particle shapes for boss effects. Each point spawns one particle with no spread or speed, so the
 * shape stays sharp. Particles that need a data object (dust, block) are not supported here.
 */
public final class ParticleUtil {

    private ParticleUtil() {
    }

    /**
     * A horizontal ring of evenly spaced points around center, raised by yOffset.
     */
    public static void circle(World world, Location center, Particle particle, double radius, int points, double yOffset) {
        if (world == null || center == null || points <= 0) {
            return;
        }
        for (int i = 0; i < points; i++) {
            // i / points never reaches 1, so the last point does not land on the first. Four
            // points sit at 0, 90, 180 and 270 degrees.
            double angle = 2 * Math.PI * i / points;
            // Cloned because add changes the Location it is called on, and center must stay as
            // given.
            Location point = center.clone().add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0, 0, 0, 0);
        }
    }

    /**
     * A helix of the given radius rising from center to center + height, winding turns times;
     * the points are spread evenly along it, the first at the bottom and the last at the top.
     */
    public static void spiral(World world, Location center, Particle particle, double radius, double height, int turns, int points) {
        if (world == null || center == null || points <= 0) {
            return;
        }
        for (int i = 0; i < points; i++) {
            // Dividing by points - 1 puts the last point at the top. A single point takes progress
            // 0 instead, because 0 / 0 would give NaN.
            double progress = points == 1 ? 0 : (double) i / (points - 1);
            // With whole turns, the helix ends at the same angle it started from.
            double angle = 2 * Math.PI * turns * progress;
            Location point = center.clone().add(Math.cos(angle) * radius, height * progress, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0, 0, 0, 0);
        }
    }
}
