// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the server send the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
