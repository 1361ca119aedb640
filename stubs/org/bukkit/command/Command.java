// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public class Command {
    private final String name;

    public Command(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
