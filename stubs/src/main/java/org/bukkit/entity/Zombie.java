// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

/** Zombies and their kinds (husk, drowned, zombie villager). */
public class Zombie extends LivingEntity {

    private boolean adult = true;

    public Zombie(EntityType type, Location location) {
        super(type, location);
    }

    public void setAdult() {
        adult = true;
    }

    public boolean isAdult() {
        return adult;
    }
}
