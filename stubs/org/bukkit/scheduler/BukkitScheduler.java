// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface BukkitScheduler {
    @NotNull
    BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);
}
