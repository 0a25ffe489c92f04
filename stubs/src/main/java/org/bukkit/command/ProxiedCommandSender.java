// Stand-in for Bukkit's org.bukkit.command.ProxiedCommandSender, not the real one (/execute as ...).
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
