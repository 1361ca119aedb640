/*
 * Static helpers behind each /speedrace subcommand, plus the shared chat formatting. Starting runs
 * a countdown on its own thread. That thread hands every broadcast and sound to the main thread
 * through the scheduler, and it coordinates with stop through game.lock and the three-state
 * game.startInterrupted: null means idle, false a countdown in progress, and true a stop requested
 * during it. Every message is built from builder, so it begins with the bold "msg_title" text, and
 * all wording comes from language keys.
 */
package cytarex.mcplugin.speedrace2;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Entity;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SpeedraceCommandHandler {
    private SpeedraceCommandHandler() {}

    /**
     * Only one countdown may exist. The check and the switch to false happen under one lock, so
     * two concurrent starts cannot both pass.
     */
    static void onStart(@NotNull SpeedraceGame game, Speedrace2 plugin, CommandSender sender) {
        synchronized (game.lock) {
            if (game.isRunning()) {
                sender.spigot().sendMessage(plainError("game_running_already", plugin));
                return;
            }
            if (game.startInterrupted != null) {
                sender.spigot().sendMessage(plainError("game_starting", plugin));
                return;
            }
            game.startInterrupted = false;
        }

        // Runs off the main thread so the one-second sleeps do not stall the server, which is why
        // the Bukkit calls inside are wrapped in runTask.
        Thread thread = new Thread(() -> {
            BaseComponent[] targetTips = builder(plugin).append(
                    plainText(plugin.getLang("target_info_pref"))).append(plainText("x=")).append(boldText(Integer.toString(game.getDestX()))).append(
                            plainText(", z=")).append(boldText(Integer.toString(game.getDestZ()))).append(
                                    plainText(plugin.getLang("target_info_suff"))).create();
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(targetTips)); // notify players of the target
            int countdown = plugin.getCountdownSec();
            // With countdown 0 the loop is skipped and the game starts at once.
            if (countdown > 0) {
                // For example, countdown 3 sends 3, 2 and 1 a second apart, and the game starts
                // about three seconds after the command.
                for (int i = countdown; i > 0; i--) {
                    synchronized (game.lock) {
                        // A stop during the countdown sets the flag to true, and it is noticed
                        // here at the start of the next second. Resetting to null allows a later
                        // start.
                        if (!Boolean.FALSE.equals(game.startInterrupted)) {
                            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(builder(plugin).append(boldText(plugin.getLang("game_aborted"))).create()));
                            game.startInterrupted = null;
                            Bukkit.getScheduler().runTask(plugin, SpeedraceCommandHandler::playAnvilSound);
                            return;
                        }
                    }
                    BaseComponent[] countdownMsg = countdownMsg(i, plugin);
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(countdownMsg));
                    Bukkit.getScheduler().runTask(plugin, SpeedraceCommandHandler::playExpBottleSound);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        synchronized (game.lock) {
                            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(builder(plugin).append(boldText(plugin.getLang("game_aborted_unexpected"))).create()));
                            game.startInterrupted = null;
                        }
                        Bukkit.getScheduler().runTask(plugin, SpeedraceCommandHandler::playAnvilSound);
                        return;
                    }
                }
            }
            // Checked again after the last sleep, because a stop may have arrived during the final
            // second.
            synchronized (game.lock) {
                if (Boolean.FALSE.equals(game.startInterrupted)) {
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(builder(plugin).append(boldText(plugin.getLang("game_starts"))).create()));
                    Bukkit.getScheduler().runTask(plugin, SpeedraceCommandHandler::playExpBottleSound);
                    game.setRunning(true);
                    // The start is stamped from the tick counter, so arrival times are tick
                    // differences against it.
                    game.startTime = plugin.getTime();
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(targetTips)); // notify players the target again
                    // Back to idle; from here on, isRunning rather than startInterrupted marks the
                    // game as active.
                    game.startInterrupted = null;
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.spigot().broadcast(builder(plugin).append(boldText(plugin.getLang("game_aborted"))).create()));
                    game.startInterrupted = null;
                    Bukkit.getScheduler().runTask(plugin, SpeedraceCommandHandler::playAnvilSound);
                }
            }
        }, "Speedrace-" + UUID.randomUUID());
        thread.start();
    }

    /**
     * A null sender suppresses the "already stopped" reply.
     */
    static void onStop(SpeedraceGame game, Speedrace2 plugin, @Nullable CommandSender sender) {
        synchronized (game.lock) {
            // During a countdown only the flag is set; the countdown thread does the abort
            // broadcast and the reset.
            if (Boolean.FALSE.equals(game.startInterrupted)) {
                game.startInterrupted = true;
            } else {
                if (game.isRunning()) {
                    Bukkit.spigot().broadcast(builder(plugin).append(boldText(plugin.getLang("game_stops"))).create());
                    game.setRunning(false);
                    playAnvilSound();
                } else if (sender != null) {
                    sender.spigot().sendMessage(plainError("game_stops_already", plugin));
                }
            }
        }
    }

    static void sendInfo(SpeedraceGame game, Speedrace2 plugin, CommandSender sender) {
        BaseComponent[] startOrNot = builder(plugin).append(
                game.isRunning() ? nonBold(plugin.getLang("game_running"), ChatColor.DARK_GREEN) :
                        nonBold(plugin.getLang("game_not_running"), ChatColor.RED))
                .create();
        // Same target text as the start broadcast.
        BaseComponent[] targetTips = builder(plugin).append(
                plainText(plugin.getLang("target_info_pref"))).append(plainText("x=")).append(boldText(Integer.toString(game.getDestX()))).append(
                        plainText(", z=")).append(boldText(Integer.toString(game.getDestZ()))).append(
                                plainText(plugin.getLang("target_info_suff"))).create();
        sender.spigot().sendMessage(startOrNot);
        sender.spigot().sendMessage(targetTips);
    }

    static void setTarget(SpeedraceGame game, Speedrace2 plugin, CommandSender sender, int x, int z) {
        game.setDestX(x);
        game.setDestZ(z);
        // The reply reads the values back from game, so it shows what was actually stored.
        sender.spigot().sendMessage(builder(plugin).append(
                plainText(plugin.getLang("target_set_pref"))
        ).append(plainText("x=")).append(boldText(Integer.toString(game.getDestX()))).append(
                plainText(", z=")).append(boldText(Integer.toString(game.getDestZ()))).append(
                        plainText(plugin.getLang("target_set_suff"))
        ).create());
    }

    static void rejoin(SpeedraceGame game, Speedrace2 plugin, CommandSender sender, String rejoinPlayer) {
        // Resolves an online player by name. Anyone not found gets the player_absent error with
        // the given name filled in.
        @Nullable Player player = Bukkit.getPlayer(rejoinPlayer);
        if (player == null) {
            sender.spigot().sendMessage(plainError("player_absent", plugin, rejoinPlayer));
        } else {
            // Removing the finish mark lets the arrival check record this player again, with a
            // time still measured from the original start.
            game.finishedPlayers.remove(player.getUniqueId());
            BaseComponent[] msg = builder(plugin)
                    .append(plainText(plugin.getLang("rejoin_pref")))
                    .append(playerName(player))
                    .append(plainText(plugin.getLang("rejoin_suff")))
                    .create();
            // The broadcast-rejoin setting decides whether everyone sees the message or only the
            // sender.
            if (plugin.broadcastsRejoin()) {
                Bukkit.spigot().broadcast(msg);
            } else {
                sender.spigot().sendMessage(msg);
            }
        }
    }

    static void listArrival(SpeedraceGame game, Speedrace2 plugin, CommandSender sender) {
        if (!game.isRunning()) {
            sender.spigot().sendMessage(plainError("game_not_running", plugin));
            return;
        }

        // Entries map each player's UUID to ticks since the start, as stored by SpeedraceListener.
        Map<UUID, Long> finishedPlayers = game.finishedPlayers;

        if (finishedPlayers.isEmpty()) {
            sender.spigot().sendMessage(plainError("arrival_none", plugin));
        } else {
            // header
            sender.spigot().sendMessage(builder(plugin).append(boldText(plugin.getLang("arrival_header"))).create());
            finishedPlayers.forEach((uuid, time) -> {
                // Uses the offline lookup so that players who left after finishing are still
                // listed.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                sender.spigot().sendMessage(builder(plugin)
                        .append(playerName(offlinePlayer)).append(plainText(":\t"))
                        .append(plainText(TimeFormatting.fromTicks(time, plugin)))
                        .create());
            });
        }
    }

    public static ComponentBuilder builder(Speedrace2 plugin) {
        // Every message starts with the bold gold title; the parts appended after it set their own
        // bold and colour.
        return new ComponentBuilder(boldText(plugin.getLang("msg_title")));
    }

    public static BaseComponent boldText(String text) {
        TextComponent c = new TextComponent(text);
        c.setColor(ChatColor.GOLD);
        c.setBold(true);
        return c;
    }

    public static BaseComponent plainText(String plainText) {
        return nonBold(plainText, ChatColor.GOLD);
    }

    /**
     * Bold is set to false explicitly rather than left unset, so appended text does not stay bold
     * after the title.
     */
    private static BaseComponent nonBold(String text, ChatColor color) {
        TextComponent c = new TextComponent(text);
        c.setBold(false);
        c.setColor(color);
        return c;
    }

    public static BaseComponent playerName(OfflinePlayer player) {
        // Uses the display name for online players, else the stored account name, else "<uuid>"
        // when the server knows no name.
        String name = player instanceof Player ? ((Player) player).getDisplayName() : player.getName();
        name = name != null ? name : ("<" + player.getUniqueId() + ">");
        TextComponent c = new TextComponent(name);
        c.setBold(true);
        c.setColor(ChatColor.AQUA);
        // Hovering over the name shows the player's entity details in the chat client.
        c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ENTITY, new Entity("player", player.getUniqueId().toString(), new TextComponent(name))));
        return c;
    }

    private static BaseComponent[] countdownMsg(int sec, Speedrace2 plugin) {
        // The language string receives the remaining seconds as its only format argument.
        return builder(plugin).append(plainText(String.format(plugin.getLang("game_starts_in"), sec))).create();
    }

    static BaseComponent[] permError(String perm, Speedrace2 plugin) {
        return plainError("permission_lack", plugin, perm);
    }

    /**
     * Java picks this overload when no extra arguments are passed, so the text skips String.format
     * and a literal % in it is printed as is.
     */
    static BaseComponent[] plainError(String msg, Speedrace2 plugin) {
        TextComponent c = new TextComponent(plugin.getLang(msg));
        c.setColor(ChatColor.RED);
        c.setBold(false);
        return builder(plugin).append(c).create();
    }

    /**
     * Fills the language string's placeholders with args, such as the missing permission node or
     * the player name.
     */
    static BaseComponent[] plainError(String msg, Speedrace2 plugin, Object... args) {
        TextComponent c = new TextComponent(String.format(plugin.getLang(msg), args));
        c.setColor(ChatColor.RED);
        c.setBold(false);
        return builder(plugin).append(c).create();
    }

    private static void playSound(Sound sound) {
        // Iterates a snapshot of the online players.
        for (Player player : ImmutableList.copyOf(Bukkit.getOnlinePlayers())) {
            // Played at each listener's own location so that everyone hears it at the same volume.
            player.playSound(player.getLocation(), sound, SoundCategory.AMBIENT, 0.9f, 1.0f);
        }
    }

    static void playExpBottleSound() {
        playSound(Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    static void playAnvilSound() {
        playSound(Sound.BLOCK_ANVIL_PLACE);
    }
}
