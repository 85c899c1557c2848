// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml says: name, version, main class, commands and permissions. */
public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Reads plugin.yml; throws IllegalArgumentException when name, version or main is missing. */
    public PluginDescriptionFile(InputStream stream) {
        // Bad input throws IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException.
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // Bukkit also rejects a name outside [a-zA-Z0-9 _.-] and turns its spaces into
        // underscores; this stub keeps the name as written.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, properties) -> commands.put(String.valueOf(command), properties instanceof Map<?, ?> p
                    ? stringKeys(p) : new LinkedHashMap<>()));
        }
        String fallback = map.containsKey("default-permission") ? String.valueOf(map.get("default-permission")) : "op";
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, properties) -> {
                Object value = properties instanceof Map<?, ?> p ? p.get("default") : null;
                permissionDefaults.put(String.valueOf(permission), value == null ? fallback : String.valueOf(value));
            });
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its properties (usage, aliases, permission, description...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Stand-in extra: permission name to its default (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }

    /** The aliases of a command: a single string or a list in plugin.yml. */
    static List<String> aliases(Map<String, Object> properties) {
        List<String> aliases = new ArrayList<>();
        Object value = properties.get("aliases");
        if (value instanceof List<?> list) {
            list.forEach(alias -> aliases.add(String.valueOf(alias)));
        } else if (value != null) {
            aliases.add(String.valueOf(value));
        }
        return aliases;
    }
}
