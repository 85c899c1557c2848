// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.command;

public class Command {

    private final String name;
    private final String usage;
    private final String permission;

    public Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    /** The plugin.yml usage ("/name" if none); "<command>" in it stands for the label typed. */
    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }
}
