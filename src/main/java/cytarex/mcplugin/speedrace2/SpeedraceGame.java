/*
 * Holds the state of one race: whether it runs, the target block column, the start time and the
 * arrivals keyed by player UUID in the order they were put. The fields are volatile or sit behind
 * a synchronized map, so a write on one thread is seen on another.
 */
package cytarex.mcplugin.speedrace2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SpeedraceGame {
    final Object lock = new Object();
    @Nullable
    Boolean startInterrupted;
    final Map<UUID, Long> finishedPlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    volatile long startTime;
    private volatile boolean running;
    private volatile int destX;
    private volatile int destZ;

    boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        if (running) {
            // Starting a race empties the previous race's arrivals.
            finishedPlayers.clear();
        }
        this.running = running;
    }

    int getDestX() {
        return destX;
    }

    void setDestX(int destX) {
        this.destX = destX;
    }

    int getDestZ() {
        return destZ;
    }

    void setDestZ(int destZ) {
        this.destZ = destZ;
    }

    boolean arrived(@NotNull Location location) {
        return location.getBlockX() == destX && location.getBlockZ() == destZ;
    }

    void cleanup(@NotNull Speedrace2 plugin) {
        SpeedraceCommandHandler.onStop(this, plugin, null);
    }
}
