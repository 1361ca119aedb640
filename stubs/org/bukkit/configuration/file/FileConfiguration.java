// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileConfiguration implements ConfigurationSection {
    private final Map<?, ?> values;

    public FileConfiguration(@Nullable Map<?, ?> values) {
        this.values = values != null ? values : Collections.emptyMap();
    }

    @Nullable
    public String getString(@NotNull String path, @Nullable String def) {
        // The path is one literal top-level key here; Bukkit splits it at dots into nested
        // sections.
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(@NotNull String path, int def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(@NotNull String path, long def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @NotNull
    public List<Integer> getIntegerList(@NotNull String path) {
        Object value = values.get(path);
        List<Integer> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                // Only numbers are kept; Bukkit also converts numeric strings and characters.
                if (element instanceof Number) {
                    list.add(((Number) element).intValue());
                }
            }
        }
        return list;
    }

    @Nullable
    public ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object value = values.get(path);
        return value instanceof Map ? new FileConfiguration((Map<?, ?>) value) : null;
    }
}
