// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** A loaded plug-in; the PluginManager gives it its description, data folder, logger and commands. */
public abstract class Plugin {

    Server server;
    PluginDescriptionFile description;
    File dataFolder;
    ClassLoader classLoader;
    Logger logger;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    volatile boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** server folder/plugins/<name>; not created until something is saved there. */
    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A command of this plug-in's plugin.yml, by name or alias; null if it declares none such. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : getName() + " v" + description.getVersion();
    }
}
