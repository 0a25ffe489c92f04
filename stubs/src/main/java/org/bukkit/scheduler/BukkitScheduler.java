// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler, not the real one.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Returns void here; Bukkit returns the scheduled BukkitTask.
     */
    void runTaskLater(Plugin plugin, Runnable task, long delay);

    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
