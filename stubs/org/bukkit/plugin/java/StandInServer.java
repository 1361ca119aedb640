// A stand-in for a Spigot 1.16 server, not the real one: it loads the plugin that plugin.yml names, ticks its
// tasks 20 times a second and runs the console lines typed on standard input, both on one main thread.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    public final JavaPlugin plugin;
    private final Consumer<String> out;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;
    private final Map<String, Person> players = new ConcurrentHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final CommandSender console = new Console("");
    private long ticks;
    private boolean stopped;

    @SuppressWarnings("unchecked")
    public StandInServer(@NotNull File folder, @NotNull Consumer<String> out) throws IOException, ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(folder, "plugins/" + plugin.name);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e);
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            server.tick();
            for (String line = lines.poll(); line != null && !server.stopped; line = lines.poll()) {
                try {
                    server.line(line);
                } catch (RuntimeException e) {
                    System.out.println("Cannot run '" + line + "': " + e);
                }
            }
            Thread.sleep(50L);
        }
    }

    public void tick() {
        for (Task task : tasks) {
            if (task.next <= ticks) {
                if (task.period == 0) {
                    tasks.remove(task); // a task of runTask runs once
                }
                task.next = ticks + task.period;
                task.runnable.run();
            }
        }
        ticks++;
    }

    public void line(@NotNull String line) {
        String[] words = line.split(" ");
        Person player = words.length > 1 ? (Person) getPlayer(words[1]) : null;
        switch (words[0]) {
            case "":
                break;
            case "join":
                players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), name -> new Person(words[1])).online = true;
                break;
            case "quit":
                player.online = false;
                break;
            case "tp":
                player.location = new Location(Double.parseDouble(words[2]), Double.parseDouble(words[4]));
                break;
            case "as":
                run(player, line.split(" ", 3)[2]);
                break;
            case "stop":
                disablePlugin(plugin);
                stopped = true;
                break;
            default:
                run(console, line);
        }
    }

    private void run(@NotNull CommandSender sender, @NotNull String line) {
        boolean tab = line.startsWith("tab ");
        String[] words = (tab ? line.substring(4) : line).split(" ", tab ? -1 : 0);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Map<String, Object> command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (tab) {
            sender.sendMessage(String.valueOf(plugin.onTabComplete(sender, new Command(words[0]), words[0], args)));
        } else if (!plugin.onCommand(sender, new Command(words[0]), words[0], args)) {
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
        }
    }

    @NotNull
    public BukkitTask runTaskTimer(@NotNull Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, ticks + delay, period);
        tasks.add(task);
        return task;
    }

    @NotNull
    @Override
    public BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) {
        return runTaskTimer(task, 0L, 0L);
    }

    @Override
    public void disablePlugin(@NotNull Plugin plugin) {
        // Every task is dropped before onDisable runs, with no check that the plugin is enabled.
        // Bukkit disables only an enabled plugin and cancels its tasks after onDisable, so here a
        // task scheduled inside onDisable stays queued.
        tasks.clear();
        plugin.onDisable();
    }

    @NotNull
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Nullable
    @Override
    public Player getPlayer(@NotNull String name) {
        // Only an exact name, ignoring case, matches here; the real server also falls back to a
        // player whose name starts with the given text.
        Person player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @NotNull
    @Override
    public OfflinePlayer getOfflinePlayer(@NotNull UUID id) {
        // An unknown UUID throws here, whereas Bukkit returns an OfflinePlayer for any UUID.
        return players.values().stream().filter(player -> player.uuid.equals(id)).findFirst().orElseThrow(IllegalArgumentException::new);
    }

    @NotNull
    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @NotNull
    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @NotNull
    @Override
    public Server.Spigot spigot() {
        return new Server.Spigot() {
            @Override
            public void broadcast(@NotNull BaseComponent... components) {
                console.spigot().sendMessage(components);
                getOnlinePlayers().forEach(player -> player.spigot().sendMessage(components));
            }
        };
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private class Console implements CommandSender {
        private final String prefix;

        Console(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void sendMessage(@NotNull String message) {
            out.accept(prefix + message);
        }

        @Override
        public boolean hasPermission(@NotNull String name) {
            // The console passes every check here, even for a permission whose default is false,
            // which the real console fails.
            return true;
        }

        @NotNull
        @Override
        public CommandSender.Spigot spigot() {
            return new CommandSender.Spigot() {
                @Override
                public void sendMessage(@NotNull BaseComponent... components) {
                    // Components are flattened to plain text, so colours and click or hover
                    // actions are lost.
                    Console.this.sendMessage(BaseComponent.toPlainText(components));
                }
            };
        }
    }

    private final class Person extends Console implements Player {
        private final String name;
        private final UUID uuid = UUID.randomUUID();
        private volatile boolean online = true;
        private volatile Location location = new Location(0, 0);

        Person(String name) {
            super("[" + name + "] ");
            this.name = name;
        }

        @Override
        public boolean hasPermission(@NotNull String name) {
            Map<String, Object> permission = permissions.get(name);
            // No player is an operator here, so only a permission that plugin.yml declares with
            // default true is granted; Bukkit also grants op-default permissions, including
            // undeclared ones, to operators.
            return permission != null && Boolean.TRUE.equals(permission.get("default"));
        }

        @NotNull
        @Override
        public String getName() {
            return name;
        }

        @NotNull
        @Override
        public String getDisplayName() {
            return name;
        }

        @NotNull
        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @NotNull
        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public void playSound(@NotNull Location location, @NotNull Sound sound, @NotNull SoundCategory category, float volume, float pitch) {
            // Only the sound's name is recorded; location, category, volume and pitch are ignored.
            sendMessage("sound " + sound);
        }
    }
}
