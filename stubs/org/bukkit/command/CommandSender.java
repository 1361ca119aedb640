// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.jetbrains.annotations.NotNull;

public interface CommandSender {
    void sendMessage(@NotNull String message);

    boolean hasPermission(@NotNull String name);

    @NotNull
    Spigot spigot();

    class Spigot {
        public void sendMessage(@NotNull BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
