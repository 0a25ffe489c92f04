/*
 * Removes follow waypoints when a non-player entity dies. For every player, it collects the
 * waypoint ids whose followed UUID or name matches the dead entity, then removes each one,
 * notifies the owner through the messenger and runs the on_remove actions. The store is marked
 * dirty once, after all players are scanned, and only if something was removed.
 */
package com.evsario.customwaypointsplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

final class WaypointEntityListener implements Listener {
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    private final WaypointStore store;
    private final WaypointMessenger messenger;
    private final WaypointActions actions;

    WaypointEntityListener(WaypointStore store, WaypointMessenger messenger, WaypointActions actions) {
        this.store = store;
        this.messenger = messenger;
        this.actions = actions;
    }

    @EventHandler
    void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            // Player deaths leave follow waypoints in place.
            return;
        }
        boolean dirty = false;
        for (WaypointStore.PlayerWaypoints playerData : store.allPlayers()) {
            // Ids are gathered first and removed in a second loop, so the map is never changed
            // while its entry set is being iterated.
            List<String> removals = new ArrayList<>();
            for (Map.Entry<String, StoredWaypoint> entry : playerData.waypoints.entrySet()) {
                StoredWaypoint waypoint = entry.getValue();
                if (waypoint.isFollow() && followsEntity(waypoint, entity)) {
                    removals.add(entry.getKey());
                }
            }
            for (String id : removals) {
                playerData.waypoints.remove(id);
                messenger.sendRemove(playerData.uuid, id, 0);
                actions.removed(playerData.uuid, playerData.name, id);
                dirty = true;
            }
        }
        if (dirty) {
            store.markDirty();
        }
    }

    private static boolean followsEntity(StoredWaypoint waypoint, Entity entity) {
        // A UUID match is exact and checked first.
        if (waypoint.followUuid != null && waypoint.followUuid.equals(entity.getUniqueId())) {
            return true;
        }
        if (waypoint.followName == null) {
            return false;
        }
        Component customName = entity.customName();
        // Name matching is case-insensitive against the entity name or its plain-text custom name.
        // A name-only waypoint therefore goes when any entity bearing that name dies. A missing
        // custom name compares as an empty string.
        return waypoint.followName.equalsIgnoreCase(entity.getName())
            || waypoint.followName.equalsIgnoreCase(Objects.toString(
            customName == null ? null : PLAIN_TEXT.serialize(customName), ""));
    }
}
