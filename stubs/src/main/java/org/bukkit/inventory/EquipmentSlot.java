// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
