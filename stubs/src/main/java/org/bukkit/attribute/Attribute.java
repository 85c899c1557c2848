// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.attribute;

/** With the default value and the range a value is clamped to (Spigot's defaults: max health up to 2048). */
public enum Attribute {
    GENERIC_MAX_HEALTH(20, 1, 2048),
    GENERIC_FOLLOW_RANGE(32, 0, 2048),
    GENERIC_KNOCKBACK_RESISTANCE(0, 0, 1),
    GENERIC_MOVEMENT_SPEED(0.7, 0, 2048),
    GENERIC_FLYING_SPEED(0.4, 0, 1024),
    GENERIC_ATTACK_DAMAGE(2, 0, 2048),
    GENERIC_ATTACK_KNOCKBACK(0, 0, 5),
    GENERIC_ATTACK_SPEED(4, 0, 1024),
    GENERIC_ARMOR(0, 0, 30),
    GENERIC_ARMOR_TOUGHNESS(0, 0, 20),
    GENERIC_LUCK(0, -1024, 1024);

    private final double defaultValue;
    private final double min;
    private final double max;

    Attribute(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** Stand-in extra: the value an entity has when nothing sets it (max health comes from the entity type). */
    public double getDefaultValue() {
        return defaultValue;
    }

    /** Stand-in extra: a value clamped into the attribute's range. */
    public double clamp(double value) {
        return Math.max(min, Math.min(max, value));
    }
}
