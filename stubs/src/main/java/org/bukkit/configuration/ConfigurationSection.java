// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection, not the real one:
// one level of a YAML mapping as SnakeYAML reads it.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection(Map<?, ?> values) {
        values.forEach((key, value) -> this.values.put(String.valueOf(key), value));
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The keys of this level; nested keys ({@code deep}) are not kept apart by the stand-in. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public double getDouble(String path, double fallback) {
        return values.get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return values.get(path) instanceof Boolean value ? value : fallback;
    }

    /** The list's text, number and boolean items as strings; other items are left out, as Bukkit does. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    public boolean contains(String path) {
        return values.get(path) != null;
    }
}
