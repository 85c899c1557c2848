// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online (or formerly online) player. Messages are kept with colour codes stripped and go to the
 * server output as "[Name] message". A player who dies stays dead, in its world, until it respawns.
 */
public class Player extends HumanEntity implements CommandSender {

    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean online = true;
    private boolean op;
    private boolean sneaking;

    /** Stand-in: players are made by Server.join. */
    public Player(String name, UUID uuid, Location location, boolean op) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
        this.inventory = new PlayerInventory(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in internal: Server.quit takes the player offline. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    /** Messages to an offline player are dropped, as on a real server. */
    @Override
    public void sendMessage(String message) {
        if (!online || message == null) {
            return;
        }
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().print("[" + name + "] " + plain);
        }
    }

    /** Stand-in extra: everything this player was sent, colour codes stripped (a live list). */
    public List<String> getMessages() {
        return messages;
    }

    /** Op has every permission; otherwise a permission set on the player, else the plugin.yml default. */
    @Override
    public boolean hasPermission(String permission) {
        if (op) {
            return true;
        }
        Boolean set = permissions.get(permission.toLowerCase());
        if (set != null) {
            return set;
        }
        return Bukkit.getServer() != null && Bukkit.getPluginManager().getPermissionDefault(permission, false);
    }

    /** Stand-in extra: gives or takes away one permission (what a permissions plug-in would do). */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Fires PlayerDeathEvent and prints the death; the player stays dead until Server.respawn. */
    @Override
    protected void die() {
        dead = true;
        health = 0;
        setFireTicks(0);
        clearPotionEffects();
        // The drop list is always empty and the inventory stays, unlike Bukkit, whose drops hold
        // the inventory's items.
        fire(new PlayerDeathEvent(this, new ArrayList<>()));
        printDeath();
    }

    /** Stand-in internal for Server.respawn: alive again with full health at the location. */
    public void respawnAt(Location location) {
        dead = false;
        killer = null;
        lastDamager = null;
        health = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        teleport(location);
    }
}
