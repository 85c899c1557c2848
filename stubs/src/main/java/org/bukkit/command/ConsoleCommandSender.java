// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/** The server console: op with every permission; what it is told goes to the server output as "[Console] message". */
public class ConsoleCommandSender implements CommandSender {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().print("[Console] " + plain);
        }
    }

    /** Stand-in extra: everything the console was sent, colour codes stripped (a live list). */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here, though Bukkit's console, being op, still lacks permissions declared
        // default: false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
