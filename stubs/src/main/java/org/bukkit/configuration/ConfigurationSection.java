// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A section of a configuration: values and child sections in insertion (file) order, addressed by
 * paths separated by '.'. getX(path) falls back to the root's defaults; getX(path, def) does not.
 */
public class ConfigurationSection {

    /**
     * Unlike Bukkit, where ConfigurationSection is an interface that MemorySection implements,
     * this stub is a concrete class that holds its values itself and offers no getParent, getRoot
     * or options.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults are never added here, whereas Bukkit adds them when the root's
        // copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (Map.Entry<String, Object> sub : child.getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return values;
    }

    /** True if the path has a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** True if the path has a value here, defaults not counted. */
    public boolean isSet(String path) {
        // Bukkit's isSet also counts defaults when the root's copyDefaults option is on; this stub
        // has no such option and never counts them.
        return get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        // The separator is fixed at '.', whereas Bukkit takes it from the root's options, so a key
        // containing a dot is always split here.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** Sets a value; null removes it, a Map or another section becomes a child section. */
    public void set(String path, Object value) {
        if (value instanceof Map<?, ?> values) {
            createSection(path, values);
            return;
        }
        if (value instanceof ConfigurationSection other) {
            createSection(path, other.toMap());
            return;
        }
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : sectionFor(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : sectionFor(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        ConfigurationSection section = new ConfigurationSection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // As the real server does: a section that only the defaults have is created here, empty,
        // so that its getters fall back to the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0D);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** A new mutable list of the strings, numbers, booleans and characters of the list; empty when unset. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    /** The values as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof ConfigurationSection child ? child.toMap() : value);
        }
        return result;
    }

    protected void clear() {
        map.clear();
    }

    private ConfigurationSection sectionFor(String path, boolean create) {
        ConfigurationSection section = this;
        for (String part : path.split("\\.", -1)) {
            Object next = section.map.get(part);
            if (next instanceof ConfigurationSection child) {
                section = child;
            } else if (create) {
                ConfigurationSection child = new ConfigurationSection(section, part);
                section.map.put(part, child);
                section = child;
            } else {
                return null;
            }
        }
        return section;
    }

    private Object getDefault(String path) {
        if (!(root instanceof FileConfiguration file) || file.getDefaults() == null) {
            return null;
        }
        return file.getDefaults().get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
