/*
 * Builds small JSON messages about waypoint changes and sends each one to a single player over one
 * plugin channel. Every message carries an "op" string naming the change, plus that change's
 * fields. The body is the UTF-8 JSON text prefixed with its byte length as a VarInt. Methods
 * addressed by owner UUID look up the online player first and drop the message when that player is
 * offline. sendFull instead sends the player's whole stored set at once.
 */
package com.evsario.customwaypointsplugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class WaypointMessenger {
    /**
     * Bukkit's sendPluginMessage throws unless this channel has been registered as an outgoing
     * channel for the plugin before any send.
     */
    static final String CHANNEL = "custom_waypoints:sync";
    private static final Gson GSON = new Gson();

    private final Plugin plugin;
    private final WaypointStore store;

    WaypointMessenger(Plugin plugin, WaypointStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Puts every value of the player's waypoint map into one "waypoints" array, so the receiver
     * gets the complete set in a single message.
     */
    void sendFull(Player player) {
        WaypointStore.PlayerWaypoints data = store.getOrCreate(player);
        JsonObject root = new JsonObject();
        root.addProperty("op", "full");
        JsonArray array = new JsonArray();
        for (StoredWaypoint waypoint : data.waypoints.values()) {
            array.add(waypoint.toJson());
        }
        root.add("waypoints", array);
        send(player, root);
    }

    void sendUpsert(UUID owner, StoredWaypoint waypoint) {
        // Bukkit.getPlayer returns null for an owner who is not online; the update is then
        // discarded, not queued or retried.
        Player player = Bukkit.getPlayer(owner);
        if (player == null) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("op", "upsert");
        root.add("waypoint", waypoint.toJson());
        send(player, root);
    }

    void sendRemove(UUID owner, String id, int fadeoutTicks) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("op", "remove");
        root.addProperty("id", id);
        // Passed through unchanged; the ticker sends 0 for timer and zone removals and the
        // waypoint's own removeRadiusFadeoutTicks for radius removals.
        root.addProperty("fadeout", fadeoutTicks);
        send(player, root);
    }

    void sendRemoveAll(UUID owner, int fadeoutTicks) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("op", "remove_all");
        root.addProperty("fadeout", fadeoutTicks);
        send(player, root);
    }

    void sendRemoveRadius(UUID owner, String id, double blocks, int fadeout) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("op", "remove_radius");
        root.addProperty("id", id);
        // The radius goes out as a double property named "radius", next to the id and fadeout.
        root.addProperty("radius", blocks);
        root.addProperty("fadeout", fadeout);
        send(player, root);
    }

    void sendTimerPause(UUID owner, String id, boolean paused) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("op", "timer_pause");
        root.addProperty("id", id);
        root.addProperty("paused", paused);
        send(player, root);
    }

    void sendTimerUpdate(UUID owner, StoredWaypoint waypoint) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("op", "timer_update");
        root.addProperty("id", waypoint.id);
        // Both the timer and the counter fields are sent whatever the waypoint's kind, together
        // with its pause flag.
        root.addProperty("timerRemainingTicks", waypoint.timerRemainingTicks);
        root.addProperty("counterTicks", waypoint.counterTicks);
        root.addProperty("paused", waypoint.timerPaused);
        send(player, root);
    }

    void sendMove(UUID owner, StoredWaypoint waypoint, String interpolation, int duration) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("op", "move");
        root.addProperty("id", waypoint.id);
        root.addProperty("x", waypoint.x);
        root.addProperty("y", waypoint.y);
        root.addProperty("z", waypoint.z);
        root.addProperty("scale", waypoint.scale);
        root.addProperty("rotationMode", waypoint.rotationMode);
        root.addProperty("rotationDegrees", waypoint.rotationDegrees);
        // Position, scale and rotation come from the waypoint as it is now; only the interpolation
        // name and duration come from the caller.
        root.addProperty("interpolation", interpolation);
        root.addProperty("duration", duration);
        send(player, root);
    }

    void sendMoveReset(UUID owner, String id, String interpolation, int duration) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("op", "move_reset");
        root.addProperty("id", id);
        root.addProperty("interpolation", interpolation);
        root.addProperty("duration", duration);
        send(player, root);
    }

    /**
     * Sends a separate full message to each player in turn; an empty collection sends nothing.
     */
    void sendFull(Collection<? extends Player> players) {
        for (Player player : players) {
            sendFull(player);
        }
    }

    private void send(Player player, JsonObject root) {
        // The JSON is serialized first and then framed by encodeUtf, so the receiver reads the
        // length before the text.
        player.sendPluginMessage(plugin, CHANNEL, encodeUtf(GSON.toJson(root)));
    }

    /**
     * Produces the length-prefixed form; for a 300-byte JSON string the result is 302 bytes, two
     * VarInt bytes followed by the text.
     */
    private static byte[] encodeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The extra 5 bytes cover the longest VarInt an int can need, so the buffer never has to
        // grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 5);
        writeVarInt(out, bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Emits 7 bits per byte, low bits first, setting the high bit while more follow; 300 is
        // written as 0xAC (44 | 128) and then 0x02. The unsigned shift ends the loop after at most
        // five bytes, even for a negative value.
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
    }
}
