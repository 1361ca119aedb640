// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;

public interface ConfigurationSection {
    boolean getBoolean(@NotNull String path, boolean def);
}
