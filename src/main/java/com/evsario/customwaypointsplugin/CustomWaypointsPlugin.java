/*
 * Bukkit plugin entry point: on enable it loads the waypoint store and actions, wires them into
 * the messenger, command handler, two listeners and two repeating tasks, and on disable saves the
 * store. The store is loaded before any consumer receives it, and the outgoing channel is
 * registered before any player is sent data.
 */
package com.evsario.customwaypointsplugin;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomWaypointsPlugin extends JavaPlugin {
    private WaypointStore store;
    private WaypointMessenger messenger;
    @Override
    public void onEnable() {
        store = new WaypointStore(this);
        store.load();
        messenger = new WaypointMessenger(this, store);
        WaypointActions actions = new WaypointActions(this);
        actions.load();
        getServer().getMessenger().registerOutgoingPluginChannel(this, WaypointMessenger.CHANNEL);

        WaypointCommand command = new WaypointCommand(this, store, messenger, actions);
        PluginCommand waypointPlugin = getCommand("waypointplugin");
        // getCommand returns null when the command is not declared in plugin.yml, so the handler
        // is skipped.
        if (waypointPlugin != null) {
            waypointPlugin.setExecutor(command);
            waypointPlugin.setTabCompleter(command);
        }
        Bukkit.getPluginManager().registerEvents(new WaypointPlayerListener(this, messenger), this);
        Bukkit.getPluginManager().registerEvents(new WaypointEntityListener(store, messenger, actions), this);
        Bukkit.getScheduler().runTaskTimer(this, new WaypointTicker(store, messenger, actions), 1L, 1L);
        // 20 ticks per second times 30 gives a 600-tick (30-second) interval.
        Bukkit.getScheduler().runTaskTimer(this, store::saveIfDirty, 20L * 30, 20L * 30);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already online at enable, such as after a reload, get a full sync after a
            // 20-tick (one-second) delay.
            Bukkit.getScheduler().runTaskLater(this, () -> messenger.sendFull(player), 20L);
        }
    }
    @Override
    public void onDisable() {
        // Null when onEnable stopped before the store was created.
        if (store != null) {
            store.save();
        }
    }
}
