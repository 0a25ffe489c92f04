// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger, not the real one.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
}
