// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue extends MetadataValue {

    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        super(owningPlugin);
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }
}
