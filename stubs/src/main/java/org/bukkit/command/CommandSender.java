// Stand-in for Bukkit's org.bukkit.command.CommandSender, not the real one.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
