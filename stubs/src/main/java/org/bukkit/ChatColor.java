// Stand-in for Bukkit's org.bukkit.ChatColor, not the real one: the colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'),
    RED('c'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
