// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit;

public class WorldCreator {

    private final String name;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * This is stored only and never read back, while Bukkit generates terrain by it.
     */
    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    /** The loaded world of that name, or a new one (with its folder in the world container). */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
