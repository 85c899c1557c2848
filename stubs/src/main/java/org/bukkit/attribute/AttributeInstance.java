// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.attribute;

/** One attribute of one entity; there are no modifiers here, so the value is the base value clamped to the range. */
public class AttributeInstance {

    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    public double getValue() {
        return attribute.clamp(baseValue);
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
