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
    static final String CHANNEL = "custom_waypoints:sync";
    private static final Gson GSON = new Gson();

    private final Plugin plugin;
    private final WaypointStore store;

    WaypointMessenger(Plugin plugin, WaypointStore store) {
        this.plugin = plugin;
        this.store = store;
    }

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
        JsonObject r = new JsonObject();
        r.addProperty("op", "remove_radius");
        r.addProperty("id", id);
        r.addProperty("radius", blocks);
        r.addProperty("fadeout", fadeout);
        send(player, r);
    }

    void sendTimerPause(UUID owner, String id, boolean paused) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject r = new JsonObject();
        r.addProperty("op", "timer_pause");
        r.addProperty("id", id);
        r.addProperty("paused", paused);
        send(player, r);
    }

    void sendTimerUpdate(UUID owner, StoredWaypoint waypoint) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject r = new JsonObject();
        r.addProperty("op", "timer_update");
        r.addProperty("id", waypoint.id);
        r.addProperty("timerRemainingTicks", waypoint.timerRemainingTicks);
        r.addProperty("counterTicks", waypoint.counterTicks);
        r.addProperty("paused", waypoint.timerPaused);
        send(player, r);
    }

    void sendMove(UUID owner, StoredWaypoint w, String interpolation, int duration) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject r = new JsonObject();
        r.addProperty("op", "move");
        r.addProperty("id", w.id);
        r.addProperty("x", w.x);
        r.addProperty("y", w.y);
        r.addProperty("z", w.z);
        r.addProperty("scale", w.scale);
        r.addProperty("rotationMode", w.rotationMode);
        r.addProperty("rotationDegrees", w.rotationDegrees);
        r.addProperty("interpolation", interpolation);
        r.addProperty("duration", duration);
        send(player, r);
    }

    void sendMoveReset(UUID owner, String id, String interpolation, int duration) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null) return;
        JsonObject r = new JsonObject();
        r.addProperty("op", "move_reset");
        r.addProperty("id", id);
        r.addProperty("interpolation", interpolation);
        r.addProperty("duration", duration);
        send(player, r);
    }

    void sendFull(Collection<? extends Player> players) {
        for (Player player : players) {
            sendFull(player);
        }
    }

    private void send(Player player, JsonObject root) {
        player.sendPluginMessage(plugin, CHANNEL, encodeUtf(GSON.toJson(root)));
    }

    private static byte[] encodeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 5);
        writeVarInt(out, bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
    }
}
