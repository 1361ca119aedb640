// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.scheduler;

/**
 * Unlike Bukkit's, it declares no cancel() or getTaskId().
 */
public interface BukkitTask {
}
