// Stand-in for Bukkit's org.bukkit.entity.Player, not the real one.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    Server getServer();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
