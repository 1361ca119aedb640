/*
 * Periodic arrival check, run on the main thread every check-route ticks while a game is running.
 * Each online player who has not yet finished and is at the target is announced and then recorded
 * with their ticks since the start. Each player is therefore announced only once, until rejoin
 * removes the mark.
 */
package cytarex.mcplugin.speedrace2;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SpeedraceListener extends BukkitRunnable {
    private final Speedrace2 plugin;

    SpeedraceListener(Speedrace2 plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (!plugin.isGameRunning()) {
            return;
        }
        Bukkit.getOnlinePlayers().forEach((player) -> {
            if (!plugin.isPlayerFinished(player.getUniqueId()) && plugin.arrived(player.getLocation())) {
                // Measured when the arrival is detected, so it can lag the real arrival by up to
                // one check interval, which is 20 ticks with the default check-route.
                long timeSinceStart = plugin.getTime() - plugin.getStartTime();
                broadcastPlayerArrival(player, timeSinceStart);
                plugin.setPlayerFinished(player.getUniqueId(), timeSinceStart);
            }
        });
    }

    private void broadcastPlayerArrival(Player winner, long timeSinceStart) {
        BaseComponent[] msg;
        ComponentBuilder builder = SpeedraceCommandHandler.builder(plugin).append(SpeedraceCommandHandler.playerName(winner));
        // The duration flag chooses between "arrival_with_time", which receives the formatted time
        // as its argument, and "arrival_without_time".
        if (plugin.broadcastDuration()) {
            msg = builder.append(SpeedraceCommandHandler.plainText(String.format(plugin.getLang("arrival_with_time"), TimeFormatting.fromTicks(timeSinceStart, plugin)))).create();
        } else {
            msg = builder.append(SpeedraceCommandHandler.plainText(plugin.getLang("arrival_without_time"))).create();
        }

        Bukkit.spigot().broadcast(msg);
        for (Player player : ImmutableList.copyOf(Bukkit.getOnlinePlayers())) {
            // The finisher hears the challenge-complete toast; everyone else hears the orb pickup.
            if (Objects.equals(player, winner)) {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, SoundCategory.AMBIENT, 0.8f, 1.0f);
            } else {
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, SoundCategory.AMBIENT, 0.9f, 1.0f);
            }
        }
    }
}
