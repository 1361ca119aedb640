/*
 * Turns a tick count into a duration string at 20 ticks per second and 50 ms per tick. It picks
 * the shortest language pattern among seconds, minutes and hours, with or without milliseconds.
 */
package cytarex.mcplugin.speedrace2;

final class TimeFormatting {
    public static String fromTicks(long ticks, Speedrace2 plugin) {
        return plugin.showDurationMillis() ? fromTicksMillis(ticks, plugin) : fromTicksSec(ticks, plugin);
    }

    private static String fromTicksMillis(long ticks, Speedrace2 plugin) {
        // For example, 75610 ticks gives millis (75610 % 20) * 50 = 500, sec 3780 and min 63. Then
        // sec becomes 0, hour 1 and min 3, so "time_h_ms" gets 1, 3, 0 and 500.
        int millis = (int) (ticks % 20) * 50;
        long sec = ticks / 20;
        long min = sec / 60;
        if (min > 0) {
            sec %= 60;
            long hour = min / 60;
            if (hour > 0) {
                min %= 60;
                return String.format(plugin.getLang("time_h_ms"), hour, min, sec, millis);
            } else {
                return String.format(plugin.getLang("time_m_ms"), min, sec, millis);
            }
        } else {
            return String.format(plugin.getLang("time_s_ms"), sec, millis);
        }
    }

    private static String fromTicksSec(long ticks, Speedrace2 plugin) {
        long sec = ticks / 20;
        long min = sec / 60;
        if (min > 0) {
            sec %= 60;
            long hour = min / 60;
            if (hour > 0) {
                min %= 60;
                return String.format(plugin.getLang("time_h"), hour, min, sec);
            } else {
                return String.format(plugin.getLang("time_m"), min, sec);
            }
        } else {
            return String.format(plugin.getLang("time_s"), sec);
        }
    }
}
