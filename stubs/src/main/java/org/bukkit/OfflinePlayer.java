// Stand-in for Bukkit's org.bukkit.OfflinePlayer, not the real one.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
