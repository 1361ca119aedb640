/*
 * Counts server ticks since scheduling; synchronized because the countdown thread reads it too.
 */
package cytarex.mcplugin.speedrace2;

import org.bukkit.scheduler.BukkitRunnable;

public class SpeedraceTimer extends BukkitRunnable {
    private long time;

    @Override
    public synchronized void run() {
        time++;
    }

    public synchronized long getTime() {
        return this.time;
    }
}
