// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
