// Stand-in for Bukkit's org.bukkit.event.Listener, not the real one.
package org.bukkit.event;

public interface Listener {
}
