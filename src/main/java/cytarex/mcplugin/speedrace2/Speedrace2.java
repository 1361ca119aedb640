/*
 * Bukkit plugin entry point for a race to a target X/Z position. On enable it loads the config and
 * language strings, then schedules a tick counter and a periodic arrival check. Each "/speedrace"
 * subcommand is first checked against its node in PERMISSIONS and then dispatched through a map of
 * lambdas, most of which hand off to SpeedraceCommandHandler with the shared SpeedraceGame. Config
 * getters clamp or default their values. getLang resolves messages from the chosen language file,
 * then the bundled default, then the key itself.
 */
package cytarex.mcplugin.speedrace2;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Speedrace2 extends JavaPlugin {
    /**
     * Single game state shared by the commands, the arrival check and the countdown thread.
     */
    @NotNull
    private final SpeedraceGame game = new SpeedraceGame();
    /**
     * Assigned in onEnable, so getTime must not be called before the plugin is enabled.
     */
    private SpeedraceTimer timer;

    @Override
    public void onEnable() {
        // Writes config.yml from the jar only if it is absent, so the getConfig reads below see
        // either the user's values or the defaults.
        saveDefaultConfig();
        // The bundled default language must load first, because it is the fallback for every key
        // the chosen file lacks.
        fillDefaultLangFile();

        // If the configured name is "lang.json5", fillLangFile skips it and leaves lang empty, so
        // every lookup falls through to the defaults.
        fillLangFile(getConfig().getString("language", "lang.json5"), false);

        game.setDestX(getDefaultTargetX());
        game.setDestZ(getDefaultTargetZ());
        // Runs on the main thread from the next tick and then every check-route ticks, which is at
        // least 1.
        new SpeedraceListener(this).runTaskTimer(this, 0L, getCheckRoute());
        timer = new SpeedraceTimer();
        // Increments once per server tick; race durations are differences of this count.
        timer.runTaskTimer(this, 0L, 1L);
    }

    @Override
    public void onDisable() {
        game.cleanup(this);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!"speedrace".equalsIgnoreCase(command.getName())) {
            return false;
        }
        // A bare "/speedrace" returns false, which makes Bukkit print the command's usage text.
        if (args.length == 0) {
            return false;
        }
        // Lowercased with ROOT so "START" and "start" hit the same map keys whatever the server's
        // locale.
        String arg0 = args[0].toLowerCase(Locale.ROOT);

        // An unknown subcommand is checked against a node literally named "false". A sender
        // lacking that node gets the permission error and true; one holding it reaches the null
        // executor below and gets false.
        if (handlePermission(sender, PERMISSIONS.getOrDefault(arg0, "false"))) {
            BiPredicate<CommandSender, String[]> executor = getCommandExecMap().get(arg0);
            if (executor == null) {
                return false;
            } else {
                return executor.test(sender, args);
            }
        } else {
            // True here suppresses the usage text, because handlePermission has already sent an
            // error.
            return true;
        }
    }

    /**
     * Permission node per subcommand; its keys also decide which entries help can list.
     */
    private static final Map<String, String> PERMISSIONS = ImmutableMap.<String, String>builder()
            .put("help", "perm.speedrace")
            .put("start", "perm.speedrace.gamehandle")
            .put("stop", "perm.speedrace.gamehandle")
            .put("restart", "perm.speedrace.gamehandle")
            .put("info", "perm.speedrace.info")
            .put("target", "perm.speedrace.target")
            .put("rejoin", "perm.speedrace.rejoin")
            .put("list", "perm.speedrace.list_arrival")
            .put("players", "perm.speedrace.list_arrival") // alias of "list"
            .build();
    /**
     * Subcommands shown by help, sorted alphabetically and without help itself, so "players" is
     * listed next to "list".
     */
    private static final List<String> COMMANDS = PERMISSIONS.keySet().stream()
            .filter(s -> !"help".equalsIgnoreCase(s))
            .sorted().collect(Collectors.toList());
    /**
     * Executors receive the full args array, so their own parameters start at args[1]. Returning
     * false triggers Bukkit's usage message.
     */
    private final Map<String, BiPredicate<CommandSender,String[]>> commands = ImmutableMap.<String, BiPredicate<CommandSender, String[]>>builder()
            .put("help", (sender,args) -> {
                COMMANDS.forEach((s) -> {
                    // Only lines for subcommands the sender may use are sent, each taken from the
                    // language key "command_<name>".
                    if (sender.hasPermission(PERMISSIONS.get(s))) {
                        sender.sendMessage(getLang("command_" + s));
                    }
                });
                return true;
            })
            .put("start", (sender,args) -> {
                SpeedraceCommandHandler.onStart(game, this, sender);
                return true;
            })
            .put("stop", (sender,args) -> {
                SpeedraceCommandHandler.onStop(game, this, sender);
                return true;
            })
            .put("restart", (sender,args) -> {
                // Restarting during a countdown only flags it as interrupted. onStart then still
                // sees the pending countdown and replies "game_starting" instead of starting
                // again.
                SpeedraceCommandHandler.onStop(game, this, sender);
                SpeedraceCommandHandler.onStart(game, this, sender);
                return true;
            })
            .put("info", (sender,args) -> {
                SpeedraceCommandHandler.sendInfo(game, this, sender);
                return true;
            })
            .put("target", (sender,args) -> {
                // Needs "target <x> <z>"; a missing or non-integer coordinate returns false and
                // shows the usage text.
                if (args.length < 3) {
                    return false;
                }
                try {
                    int x = Integer.parseInt(args[1]);
                    int z = Integer.parseInt(args[2]);
                    SpeedraceCommandHandler.setTarget(game, this, sender, x, z);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            })
            .put("rejoin", (sender,args) -> {
                if (args.length < 2) {
                    return false;
                }
                String playerName = args[1];
                SpeedraceCommandHandler.rejoin(game, this, sender, playerName);
                return true;
            })
            .put("list", (sender,args) -> {
                SpeedraceCommandHandler.listArrival(game, this, sender);
                return true;
            })
            .put("players", (sender,args) -> {
                // The map is looked up at call time, so "players" always runs the same executor as
                // "list".
                return getCommandExecMap().get("list").test(sender, args);
            })
            .build();
    Map<String, BiPredicate<CommandSender, String[]>> getCommandExecMap() {
        return commands;
    }
    /**
     * Must stay declared after commands: field initializers run in order, and getCommandExecMap
     * would return null if this came first.
     */
    private final List<String> commandsListCache = getCommandExecMap().keySet().stream().sorted().collect(Collectors.toList());

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String @NotNull [] args) {
        if (!"speedrace".equalsIgnoreCase(command.getName())) {
            return null;
        }

        // args.length counts the word being typed, so 1 is the subcommand and 2 and 3 are target's
        // x and z.
        switch (args.length) {
            case 1:
                return commandsListCache;
            case 2:
                if ("target".equalsIgnoreCase(args[0])) {
                    return completeTarget(sender, true);
                }
                // Null lets Bukkit fall back to its default suggestions of online player names,
                // which fits "rejoin <player>".
                return null;
            case 3:
                if ("target".equalsIgnoreCase(args[0])) {
                    return completeTarget(sender, false);
                }
                return null;
            // An empty list offers nothing past the last expected argument.
            default: return Collections.emptyList();
        }
    }

    /**
     * Suggests the sender's own block coordinate; for example, a player at X 123.7 gets "123".
     * Console and other non-entity senders get the configured default target instead.
     */
    private List<String> completeTarget(CommandSender sender, boolean isX) {
        String s = null;
        if (sender instanceof Entity) {
            Location location = ((Entity) sender).getLocation();
            s = Integer.toString(isX ? location.getBlockX() : location.getBlockZ());
        }
        if (s == null) {
            s = Integer.toString(isX ? getDefaultTargetX() : getDefaultTargetZ());
        }
        return Collections.singletonList(s);
    }

    private boolean handlePermission(CommandSender sender, String perm) {
        if (sender.hasPermission(perm)) {
            return true;
        } else {
            sender.spigot().sendMessage(SpeedraceCommandHandler.permError(perm, this));
            return false;
        }
    }

    /**
     * Lookup order is the chosen language, then the bundled default, then the key itself, so a
     * missing entry shows as its key rather than failing. Objects and arrays count as missing.
     */
    String getLang(String key) {
        JsonElement element = lang.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            element = langDefault.get(key);
        }
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return key;
    }

    /**
     * Lenient parsing tolerates non-strict JSON such as comments in the language files.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();
    /**
     * Stays null until the default file loads; if that load fails, the plugin is disabled.
     */
    private JsonObject langDefault;
    /**
     * Starts empty so that lookups work before a custom language is loaded, or without one.
     */
    private JsonObject lang = new JsonObject();

    private void fillDefaultLangFile() {
        fillLangFile("lang.json5", true);
    }

    /**
     * setDefault true stores the parsed file into langDefault, and false stores it into lang.
     */
    private void fillLangFile(String filename, Boolean setDefault) {
        // lang.json5 is already held as langDefault, so reading it again as the custom language
        // adds nothing.
        if (Boolean.FALSE.equals(setDefault)) {
            if ("lang.json5".equals(filename)) {
                return;
            }
        }
        File langFile = new File(getDataFolder(), filename);
        if (!langFile.exists()) {
            // Copies the same-named resource from the plugin jar into the data folder before it is
            // read.
            saveResource(filename, false);
            if (setDefault == null) {
                return;
            }
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(langFile))) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            if (setDefault) {
                langDefault = obj;
            } else {
                lang = obj;
            }
        } catch (IOException | JsonSyntaxException e) {
            getLogger().severe(() -> "Failed to save lang " + filename + " of " + getName() + ": " + e);
            if (setDefault) {
                getLogger().severe("This plugin is to be disabled.");
                Bukkit.getPluginManager().disablePlugin(this);
            }
        }
    }

    int getCountdownSec() {
        int countdown = getConfig().getInt("countdown", 5);
        // Negative values become 0, which skips the countdown entirely.
        return Math.max(countdown, 0);
    }

    long getCheckRoute() {
        long checkRoute = getConfig().getLong("check-route", 20);
        // Clamped to at least 1 tick between arrival checks; the default of 20 ticks is one
        // second.
        return Math.max(checkRoute, 1);
    }

    boolean broadcastsRejoin() {
        return getConfig().getBoolean("broadcast-rejoin", true);
    }

    int getDefaultTargetX() {
        // "default-target" is an [x, z] list. For example, [200, -300] gives 200 here and -300 for
        // Z, while an empty or missing list gives 1000.
        List<Integer> list = getConfig().getIntegerList("default-target");
        if (list.isEmpty()) {
            return 1000;
        }
        return list.get(0);
    }

    int getDefaultTargetZ() {
        List<Integer> list = getConfig().getIntegerList("default-target");
        // A one-element list such as [200] still sets X but leaves Z at 1000.
        if (list.size() < 2) {
            return 1000;
        }
        return list.get(1);
    }

    public boolean isGameRunning() {
        return game.isRunning();
    }

    boolean arrived(@NotNull Location location) {
        return game.arrived(location);
    }

    void setPlayerFinished(@NotNull UUID uuid, long time) {
        // The time is in ticks since the race start, as computed by SpeedraceListener.
        game.finishedPlayers.put(uuid, time);
    }

    boolean isPlayerFinished(@NotNull UUID uuid) {
        return game.finishedPlayers.containsKey(uuid);
    }

    long getTime() {
        // Server ticks counted since the timer was scheduled in onEnable.
        return timer.getTime();
    }

    long getStartTime() {
        return game.startTime;
    }

    boolean broadcastDuration() {
        // Both duration flags default to true when the "duration" section or the key is absent.
        ConfigurationSection sec = getConfig().getConfigurationSection("duration");
        if (sec == null) return true;
        return sec.getBoolean("broadcast-duration", true);
    }

    boolean showDurationMillis() {
        ConfigurationSection sec = getConfig().getConfigurationSection("duration");
        if (sec == null) return true;
        return sec.getBoolean("show-millis", true);
    }
}
