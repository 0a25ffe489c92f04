// Stand-in for Bukkit's org.bukkit.command.Command, not the real one.
package org.bukkit.command;

public abstract class Command {
}
