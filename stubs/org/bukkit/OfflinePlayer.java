// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {
    @Nullable
    String getName();

    @NotNull
    UUID getUniqueId();
}
