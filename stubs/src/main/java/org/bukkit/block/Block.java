// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A view of one position in a world; two blocks at the same position are equal. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getBlockType(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** Throws IllegalArgumentException for a material that is not a block, as Bukkit does. */
    public void setType(Material type, boolean applyPhysics) {
        if (type == null || !type.isBlock()) {
            throw new IllegalArgumentException("Cannot set block type to non-block material " + type);
        }
        // applyPhysics is ignored here, while Bukkit updates neighbouring blocks when it is true.
        world.setBlockType(x, y, z, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + ",type=" + getType() + "}";
    }
}
