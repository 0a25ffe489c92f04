// Stand-in for Paper's org.bukkit.Sound, not the real one: a sound known by its key.
package org.bukkit;

public interface Sound {
    NamespacedKey getKey();
}
