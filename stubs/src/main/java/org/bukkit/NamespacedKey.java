// Stand-in for Bukkit's org.bukkit.NamespacedKey, not the real one: a "namespace:key" name.
package org.bukkit;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NamespacedKey {
    private static final Pattern FORMAT = Pattern.compile("(?:([a-z0-9._-]*):)?([a-z0-9/._-]+)");

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** Parses "namespace:key" or "key" (namespace minecraft); null when the text is no valid key. */
    public static NamespacedKey fromString(String text) {
        // Empty text gives null here, where Bukkit throws IllegalArgumentException.
        Matcher matcher = FORMAT.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String namespace = matcher.group(1);
        return new NamespacedKey(namespace == null || namespace.isEmpty() ? "minecraft" : namespace, matcher.group(2));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
