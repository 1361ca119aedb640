// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

public interface PluginManager {
    void disablePlugin(@NotNull Plugin plugin);
}
