package com.example.mythicdungeons.command;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Runs a shared handler with fixed words put before the typed arguments, so /pinvite Bob acts as
 * /party invite Bob.
 */
public class AliasCommandExecutor implements CommandExecutor {

    private final CommandExecutor delegate;
    private final String[] prefix;

    public AliasCommandExecutor(CommandExecutor delegate, String fixedPrefix) {
        this.delegate = delegate;
        // Trimmed, then split on runs of whitespace, so extra spaces in the configured prefix
        // never become empty arguments.
        this.prefix = fixedPrefix.trim().split("\\s+");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The copy leaves room for the typed arguments after the prefix. The label is passed on
        // unchanged, so the delegate still sees the alias that was typed.
        String[] full = Arrays.copyOf(prefix, prefix.length + args.length);
        System.arraycopy(args, 0, full, prefix.length, args.length);
        return delegate.onCommand(sender, command, label, full);
    }
}
