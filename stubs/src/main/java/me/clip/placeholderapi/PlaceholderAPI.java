// Stand-in for the PlaceholderAPI plug-in, not the real one: it knows the placeholder %player_name% only.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return player.getName() == null ? text : text.replace("%player_name%", player.getName());
    }
}
