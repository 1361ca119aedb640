// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.StandInServer;
import org.jetbrains.annotations.NotNull;

public abstract class BukkitRunnable implements Runnable {
    @NotNull
    public BukkitTask runTaskTimer(@NotNull Plugin plugin, long delay, long period) {
        // Plugin is ignored, and no already-scheduled check, unlike Bukkit.
        return ((StandInServer) Bukkit.getServer()).runTaskTimer(this, delay, period);
    }
}
