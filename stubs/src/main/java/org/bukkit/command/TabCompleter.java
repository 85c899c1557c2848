// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** Completions for the last argument (which may be empty); null for the server's default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
