// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit;

public class Location {
    private final double x;
    private final double z;

    /**
     * Unlike Bukkit, keeps no world, y, yaw or pitch.
     */
    public Location(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
