// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public interface Entity extends CommandSender {
    @NotNull
    Location getLocation();
}
