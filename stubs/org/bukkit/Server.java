// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Server {
    @NotNull
    Collection<? extends Player> getOnlinePlayers();

    @Nullable
    Player getPlayer(@NotNull String name);

    @NotNull
    OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    @NotNull
    PluginManager getPluginManager();

    @NotNull
    BukkitScheduler getScheduler();

    @NotNull
    Spigot spigot();

    class Spigot {
        public void broadcast(@NotNull BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
