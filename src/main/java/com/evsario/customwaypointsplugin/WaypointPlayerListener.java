/*
 * On each player join, schedules a task through the Bukkit scheduler that sends that player the
 * messenger's full output.
 */
package com.evsario.customwaypointsplugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

final class WaypointPlayerListener implements Listener {
    private final Plugin plugin;
    private final WaypointMessenger messenger;

    WaypointPlayerListener(Plugin plugin, WaypointMessenger messenger) {
        this.plugin = plugin;
        this.messenger = messenger;
    }

    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        // The lambda runs on the server thread 20 ticks after the join, which is about one second
        // at the normal tick rate.
        event.getPlayer().getServer().getScheduler().runTaskLater(
            plugin,
            () -> messenger.sendFull(event.getPlayer()),
            20L
        );
    }
}
