package com.evsario.customwaypointsplugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Keeps all players' waypoints in memory and persists them to waypoints.json in the plugin data
 * folder. Per-player maps are keyed by normalizedId(). get and remove lower-case with Locale.ROOT,
 * so they only find entries stored under that form.
 */
final class WaypointStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Plugin plugin;
    private final Path path;
    private final Map<UUID, PlayerWaypoints> players = new LinkedHashMap<>();
    private boolean dirty;

    WaypointStore(Plugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("waypoints.json");
    }

    void load() {
        // A reload replaces everything, and a missing file leaves the store empty.
        players.clear();
        if (!Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null || !root.has("players")) {
                return;
            }
            JsonObject playerRoot = root.getAsJsonObject("players");
            for (Map.Entry<String, JsonElement> entry : playerRoot.entrySet()) {
                // A bad player entry is logged and skipped so the remaining players still load.
                try {
                    UUID uuid = UUID.fromString(entry.getKey());
                    JsonObject object = entry.getValue().getAsJsonObject();
                    PlayerWaypoints data = new PlayerWaypoints(uuid, getString(object, "name", uuid.toString()));
                    JsonArray array = object.has("waypoints") ? object.getAsJsonArray("waypoints") : new JsonArray();
                    for (JsonElement element : array) {
                        // A bad waypoint is skipped on its own, and its player keeps the rest.
                        try {
                            StoredWaypoint waypoint = StoredWaypoint.fromJson(element.getAsJsonObject());
                            data.waypoints.put(waypoint.normalizedId(), waypoint);
                        } catch (RuntimeException exception) {
                            plugin.getLogger().warning("Skipped a waypoint of " + data.name + " in waypoints.json: "
                                + exception.getMessage());
                        }
                    }
                    players.put(uuid, data);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Skipped player " + entry.getKey() + " in waypoints.json: "
                        + exception.getMessage());
                }
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to load waypoints.json: " + exception.getMessage());
            // The next save overwrites waypoints.json, so the unreadable copy is kept aside first.
            // An existing .broken file is replaced.
            try {
                Files.copy(path, path.resolveSibling("waypoints.json.broken"), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().warning("Kept the unread file as waypoints.json.broken.");
            } catch (IOException copyException) {
                plugin.getLogger().warning("Failed to keep waypoints.json: " + copyException.getMessage());
            }
        }
    }

    void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    /**
     * dirty is cleared only after the write finishes. After an IOException it stays set, so
     * saveIfDirty tries again.
     */
    void save() {
        try {
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            // load does not read this field.
            root.addProperty("version", 1);
            JsonObject playerRoot = new JsonObject();
            for (PlayerWaypoints data : players.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("name", data.name);
                JsonArray array = new JsonArray();
                for (StoredWaypoint waypoint : data.waypoints.values()) {
                    array.add(waypoint.toJson());
                }
                object.add("waypoints", array);
                playerRoot.add(data.uuid.toString(), object);
            }
            root.add("players", playerRoot);
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(root, writer);
            }
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save waypoints.json: " + exception.getMessage());
        }
    }

    /**
     * Refreshes the stored name on every call and marks the store dirty only when the name
     * actually changed.
     */
    PlayerWaypoints getOrCreate(OfflinePlayer player) {
        PlayerWaypoints data = players.computeIfAbsent(
            player.getUniqueId(),
            uuid -> new PlayerWaypoints(uuid, fallbackName(player))
        );
        String name = fallbackName(player);
        if (!name.equals(data.name)) {
            data.name = name;
            dirty = true;
        }
        return data;
    }

    PlayerWaypoints get(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * This is the live map view. Adding players while a caller iterates it would throw
     * ConcurrentModificationException.
     */
    Collection<PlayerWaypoints> allPlayers() {
        return players.values();
    }

    void markDirty() {
        dirty = true;
    }

    /**
     * getName can be null for a player the server has never seen, so the UUID string stands in for
     * the name.
     */
    private static String fallbackName(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    private static String getString(JsonObject object, String key, String fallback) {
        // A missing key or a JSON null both yield the fallback.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    static final class PlayerWaypoints {
        final UUID uuid;
        String name;
        final Map<String, StoredWaypoint> waypoints = new LinkedHashMap<>();

        PlayerWaypoints(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        void put(StoredWaypoint waypoint) {
            waypoints.put(waypoint.normalizedId(), waypoint);
        }

        StoredWaypoint get(String id) {
            return waypoints.get(id.toLowerCase(Locale.ROOT));
        }

        boolean remove(String id) {
            return waypoints.remove(id.toLowerCase(Locale.ROOT)) != null;
        }
    }
}
