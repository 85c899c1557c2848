// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {

    private double x;
    private double y;
    private double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setX(double x) {
        this.x = x;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector setZ(double z) {
        this.z = z;
        return this;
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(Vector v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Vector multiply(int m) {
        return multiply((double) m);
    }

    /** Divides by the length; a zero vector becomes NaN, as in Bukkit. */
    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public double dot(Vector v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double distanceSquared(Vector v) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Vector v) {
        return Math.sqrt(distanceSquared(v));
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    /**
     * Always returns a plain Vector here, whereas Bukkit's clone uses Object.clone and keeps the
     * subclass.
     */
    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    /**
     * Unlike Bukkit, the classes of the two vectors are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector v)) {
            return false;
        }
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    /**
     * Hashes coordinates rounded to five decimals here; Bukkit hashes their exact bits.
     */
    @Override
    public int hashCode() {
        return Double.hashCode(Math.round(x * 1e5)) * 31 * 31 + Double.hashCode(Math.round(y * 1e5)) * 31
                + Double.hashCode(Math.round(z * 1e5));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
