// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value set on an entity under a key by one plug-in, with Bukkit's lenient conversions. */
public abstract class MetadataValue {

    private final Plugin owningPlugin;

    protected MetadataValue(Plugin owningPlugin) {
        this.owningPlugin = owningPlugin;
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    public abstract Object value();

    public int asInt() {
        return (int) asDouble();
    }

    public long asLong() {
        Object v = value();
        if (v instanceof Number n) {
            return n.longValue();
        }
        return (long) asDouble();
    }

    public double asDouble() {
        Object v = value();
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    public boolean asBoolean() {
        Object v = value();
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        if (v instanceof String s) {
            return Boolean.parseBoolean(s);
        }
        return v != null;
    }

    public String asString() {
        Object v = value();
        return v == null ? "" : v.toString();
    }
}
