// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in from a jar: config.yml in its data folder over the jar's config.yml, and the jar's resources. */
public abstract class JavaPlugin extends Plugin {

    private FileConfiguration config;

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Rereads the data folder's config.yml, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Could not read the default config.yml", ex);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), ex);
        }
    }

    /** Copies the jar's config.yml to the data folder unless one is there already. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a resource of the jar into the data folder. Throws IllegalArgumentException for a
     * resource the jar lacks; an existing file is left alone (with a warning) unless replace is true.
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
        }
        File out = new File(getDataFolder(), resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** A resource of the plug-in's own jar (for a plug-in loaded from a class path: of that class path), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        ClassLoader loader = getClassLoader();
        URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }
}
