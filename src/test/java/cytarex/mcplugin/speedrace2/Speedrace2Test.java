/*
 * Runs the plugin end to end on a StandInServer. Each test writes config.yml into a temporary
 * plugin folder, builds a server that enables the plugin, types console and player lines and
 * compares the text that every sender received. Time moves only when a test calls tick, and one
 * tick counts 50 ms of race time. Countdown output shows up only after the Speedrace- thread has
 * ended and one more tick has run, which await arranges before it checks a line.
 */
package cytarex.mcplugin.speedrace2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Speedrace2Test {
    /**
     * Config used by most tests: no countdown, check-route 1 and the target at block x=3, z=4,
     * which the tp lines aim at.
     */
    private static final String FAST = "countdown: 0\ncheck-route: 1\ndefault-target: [3, 4]\n";

    @TempDir
    File folder;
    /**
     * Every line that any sender got: console lines bare, player lines with a [name] prefix.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private StandInServer server;

    private File dataFile(String name) {
        return new File(folder, "plugins/Speedrace2/" + name);
    }

    private void write(String name, String text) throws IOException {
        dataFile(name).getParentFile().mkdirs();
        Files.write(dataFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void enable(String config) throws Exception {
        write("config.yml", config);
        // The constructor enables the plugin, so the config is written first; a new server
        // replaces the previous one and starts with no players.
        server = new StandInServer(folder, out::add);
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private void countdownEnds() throws InterruptedException {
        // Threads that have ended are not listed, so this returns at once when no countdown runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Speedrace-")) {
                thread.join(); // the countdown's thread has handed all its lines on once it ends
            }
        }
    }

    private void await(String line) throws InterruptedException {
        countdownEnds();
        ticks(1); // the main thread sends them
        assertTrue(out.contains(line), line);
    }

    private void race() throws InterruptedException {
        run("speedrace start");
        await("[Speedrace] Go!");
        out.clear();
    }

    private List<String> linesOf(String prefix) {
        return out.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void enablingSavesTheDefaultsAndReadsTheNamedLanguageFile() throws Exception {
        server = new StandInServer(folder, out::add);
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("lang.json5").isFile());

        write("config.yml", "language: custom.json5\ndefault-target: [7, -8]\n");
        write("custom.json5", "// German\n{game_not_running: \"Keine Runde.\"}");
        server = new StandInServer(folder, out::add);
        run("speedrace info");
        // The custom file sets only game_not_running; the target line, which it lacks, still comes
        // out in English, with -8 from default-target.
        assertEquals(Arrays.asList("[Speedrace] Keine Runde.", "[Speedrace] The target is at x=7, z=-8."), out);
    }

    @Test
    void helpListsTheCommandsThatTheSenderMayRun() throws Exception {
        enable(FAST);
        run("join Alice", "speedrace help", "as Alice speedrace help");
        // Alice's lines carry her prefix, so the 8 are all console lines; Alice is shown only
        // these three.
        assertEquals(8, linesOf("/speedrace ").size());
        assertEquals(Arrays.asList("[Alice] /speedrace info - shows whether a race runs, and its target",
                "[Alice] /speedrace list - lists the players who have arrived",
                "[Alice] /speedrace players - the same as list"), linesOf("[Alice] "));
    }

    @Test
    void aPlayerWithoutThePermissionIsRefused() throws Exception {
        enable(FAST);
        run("join Alice", "as Alice speedrace start", "speedrace stop");
        // Alice's refused start leaves no race for the console to stop.
        assertEquals(Arrays.asList("[Alice] [Speedrace] You lack the permission perm.speedrace.gamehandle.",
                "[Speedrace] There is no race to stop."), out);
    }

    @Test
    void startCountsDownThenStartsTheRace() throws Exception {
        enable("countdown: 2\n");
        run("speedrace start", "speedrace start");
        countdownEnds();
        assertFalse(out.contains("[Speedrace] Go!")); // only the main thread broadcasts
        await("[Speedrace] Go!");
        run("speedrace start");
        // remove returns true only if the second start, typed during the countdown, was refused;
        // the lines left must then match in order.
        assertTrue(out.remove("[Speedrace] A race is starting already."));
        assertEquals(Arrays.asList("[Speedrace] The target is at x=1000, z=1000.",
                "[Speedrace] Starting in 2...", "[Speedrace] Starting in 1...", "[Speedrace] Go!",
                "[Speedrace] The target is at x=1000, z=1000.", "[Speedrace] A race is running already."), out);
    }

    @Test
    void stopEndsTheRaceOrAbortsItsCountdown() throws Exception {
        enable("countdown: 1\n");
        run("speedrace stop");
        assertEquals(Arrays.asList("[Speedrace] There is no race to stop."), out);

        run("speedrace start", "speedrace stop");
        // Stopping during the countdown aborts it, so Go! never follows.
        await("[Speedrace] The start was aborted.");
        assertFalse(out.contains("[Speedrace] Go!"));

        race();
        run("speedrace stop", "speedrace info");
        assertEquals(Arrays.asList("[Speedrace] The race is over.", "[Speedrace] No race is running.",
                "[Speedrace] The target is at x=1000, z=1000."), out);
    }

    @Test
    void restartStartsTheRaceAnewWithoutItsArrivals() throws Exception {
        enable(FAST);
        run("join Alice", "tp Alice 3 64 4");
        race();
        // With Alice moved off the target before the restart, an empty list can only mean that the
        // restart dropped any arrival she had.
        run("tp Alice 0 64 0", "speedrace restart");
        await("[Speedrace] Go!");
        out.clear();
        run("speedrace list");
        assertEquals(Arrays.asList("[Speedrace] Nobody has arrived yet."), out);
    }

    @Test
    void infoTellsWhetherARaceRunsAndItsTarget() throws Exception {
        enable(FAST);
        race();
        run("speedrace info");
        assertEquals(Arrays.asList("[Speedrace] A race is running.", "[Speedrace] The target is at x=3, z=4."), out);
    }

    @Test
    void targetSetsTheTargetOrPrintsTheUsage() throws Exception {
        enable(FAST);
        // Target works without a running race; a missing or non-numeric coordinate makes the
        // command fail, so the usage from plugin.yml is printed.
        run("speedrace target 5 -7", "speedrace target 1", "speedrace target a b", "speedrace info");
        String usage = "/speedrace <help|start|stop|restart|info|target <x> <z>|rejoin <player>|list|players>";
        assertEquals(Arrays.asList("[Speedrace] The target is now at x=5, z=-7.", usage, usage,
                "[Speedrace] No race is running.", "[Speedrace] The target is at x=5, z=-7."), out);
    }

    @Test
    void rejoinLetsAPlayerArriveAgain() throws Exception {
        enable(FAST);
        run("join Alice");
        race();
        run("tp Alice 3 64 4");
        ticks(2);
        // Bob never joined; lowercase alice still finds Alice, because names match regardless of
        // case.
        run("speedrace rejoin Bob", "speedrace rejoin alice");
        ticks(1);
        // The first tick after the tp records 1 tick, 0.050 s; rejoin leaves the race clock
        // running, so her second arrival, on the third tick, reads 0.150 s.
        assertEquals(Arrays.asList("[Speedrace] Alice reached the target in 0.050 s!",
                "[Speedrace] Alice reached the target in 0.150 s!"), linesOf("[Speedrace] Alice reached"));
        assertTrue(out.contains("[Speedrace] Bob is not online."));
        assertTrue(out.contains("[Alice] [Speedrace] Alice races again."));

        enable(FAST + "broadcast-rejoin: false\n");
        out.clear();
        run("join Alice", "speedrace rejoin Alice");
        // With broadcast-rejoin false, only the console, which sent the command, is told; Alice
        // gets nothing.
        assertEquals(Arrays.asList("[Speedrace] Alice races again."), out);
    }

    @Test
    void listAndPlayersShowTheArrivalsInOrder() throws Exception {
        enable(FAST);
        run("speedrace list");
        assertEquals(Arrays.asList("[Speedrace] No race is running."), out);

        run("join Alice", "join Bob");
        race();
        run("speedrace players");
        assertEquals(Arrays.asList("[Speedrace] Nobody has arrived yet."), out);
        run("tp Bob 3 64 4");
        // Bob arrives on the first tick, 0.050 s; Alice's tp follows 21 ticks, so she arrives on
        // tick 22, 22 × 50 ms = 1.100 s.
        ticks(21);
        run("tp Alice 3 64 4");
        ticks(1);
        out.clear();
        run("speedrace list");
        assertEquals(Arrays.asList("[Speedrace] Arrivals:", "[Speedrace] Bob:\t0.050 s", "[Speedrace] Alice:\t1.100 s"), out);
    }

    @Test
    void anArrivalOnTheTargetBlockIsAnnouncedOnce() throws Exception {
        enable(FAST);
        // Bob stands at x=4, next to the target, so he never arrives.
        run("join Alice", "join Bob", "tp Bob 4 64 4");
        race();
        ticks(40);
        // 3.9 and 4.1 floor to block 3, 4, the target.
        run("tp Alice 3.9 64 4.1");
        ticks(5);
        // Tick 41 after the start gives 2.050 s; the four later ticks add no second announcement.
        assertEquals(Arrays.asList("[Speedrace] Alice reached the target in 2.050 s!"), linesOf("[Speedrace] "));
        assertTrue(out.contains("[Alice] sound UI_TOAST_CHALLENGE_COMPLETE"));
        assertTrue(out.contains("[Bob] sound ENTITY_EXPERIENCE_ORB_PICKUP"));

        // broadcast-duration is read from the duration section, and false drops the time from the
        // announcement.
        enable(FAST + "duration:\n  broadcast-duration: false\n");
        run("join Alice");
        race();
        run("tp Alice 3 64 4");
        ticks(1);
        assertEquals(Arrays.asList("[Speedrace] Alice reached the target!"), linesOf("[Speedrace] "));
    }

    @Test
    void tabCompletionOffersTheCommandsAndTheTarget() throws Exception {
        enable(FAST);
        // A trailing space leaves an empty last argument. The console is offered the target's z,
        // 4, and Alice her own block, 3 and floor(-4.5) = -5.
        run("join Alice", "tp Alice 3.5 64 -4.5", "tab speedrace ", "tab speedrace target 5 ",
                "as Alice tab speedrace target ", "as Alice tab speedrace target 3 ");
        assertEquals(Arrays.asList("[help, info, list, players, rejoin, restart, start, stop, target]", "[4]",
                "[Alice] [3]", "[Alice] [-5]"), out);
    }

    @Test
    void disablingStopsTheRace() throws Exception {
        enable(FAST);
        race();
        run("stop");
        // The stop line disables the plugin, which ends the running race.
        assertEquals(Arrays.asList("[Speedrace] The race is over."), out);
    }

    @Test
    void timesAreFormattedInSecondsMinutesAndHours() throws Exception {
        enable(FAST);
        Speedrace2 plugin = (Speedrace2) server.plugin;
        // 41 ticks are 2.05 s, 1220 ticks are 61 s = 1:01, and 73230 ticks are 3661.5 s = 1 h 1
        // min 1.5 s.
        assertEquals("2.050 s", TimeFormatting.fromTicks(41, plugin));
        assertEquals("1:01.000", TimeFormatting.fromTicks(1220, plugin));
        assertEquals("1:01:01.500", TimeFormatting.fromTicks(73230, plugin));

        enable("duration:\n  show-millis: false\n");
        plugin = (Speedrace2) server.plugin;
        assertEquals("2 s", TimeFormatting.fromTicks(41, plugin));
        assertEquals("1:01", TimeFormatting.fromTicks(1220, plugin));
        // Without millis, the half second of 73230 ticks is dropped, not rounded up.
        assertEquals("1:01:01", TimeFormatting.fromTicks(73230, plugin));
    }
}
