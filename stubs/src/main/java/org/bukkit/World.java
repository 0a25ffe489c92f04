// Stand-in for Bukkit's org.bukkit.World, not the real one: a world known by its key.
package org.bukkit;

public interface World {
    NamespacedKey getKey();
}
