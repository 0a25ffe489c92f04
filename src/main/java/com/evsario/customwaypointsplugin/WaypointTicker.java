/*
 * Runs one step of waypoint upkeep for every stored player and is meant to be called repeatedly.
 * Each run counts down timers and counts up counters, and sends their values on every 20th run.
 * For online owners it also removes waypoints inside their own removal radius and applies
 * configured step and removal zones. Removals for each player are gathered while that player's map
 * is walked and applied afterwards. Zone removals wait until all players are done, and a store
 * change marks the store dirty.
 */
package com.evsario.customwaypointsplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class WaypointTicker implements Runnable {
    private final WaypointStore store;
    private final WaypointMessenger messenger;
    private final WaypointActions actions;
    /**
     * For each player, the normalized ids of step zones they are inside right now; used to detect
     * entering a zone.
     */
    private final Map<UUID, Set<String>> insideStep = new HashMap<>();
    /**
     * Counts calls to run; only its value modulo 20 is used.
     */
    private int tick;

    WaypointTicker(WaypointStore store, WaypointMessenger messenger, WaypointActions actions) {
        this.store = store;
        this.messenger = messenger;
        this.actions = actions;
    }

    private record ZoneRemoval(WaypointStore.PlayerWaypoints player, String id, boolean onlyForPlayer) {}

    @Override
    public void run() {
        tick++;
        boolean changed = false;
        // With one run per server tick this comes to once a second, so clients get timer values at
        // a fixed rate and not on every decrement.
        boolean syncThisSecond = tick % 20 == 0;
        boolean zonesConfigured = actions.hasZones();
        List<ZoneRemoval> zoneRemovals = new ArrayList<>();

        for (WaypointStore.PlayerWaypoints data : store.allPlayers()) {
            // Keyed by id, so one waypoint is removed once, and in insertion order; the value is
            // the fadeout to send.
            Map<String, Integer> ownerRemovals = new LinkedHashMap<>();
            Player owner = Bukkit.getPlayer(data.uuid);
            if (owner == null) {
                // An offline owner loses their step state, so an owner who comes back already
                // standing in a step zone triggers it again.
                insideStep.remove(data.uuid);
            }
            for (StoredWaypoint waypoint : data.waypoints.values()) {
                if (waypoint.isTimer() && !waypoint.timerPaused) {
                    // A timer already at zero is not decremented again but is still queued for
                    // removal by the check below.
                    if (waypoint.timerRemainingTicks > 0) {
                        waypoint.timerRemainingTicks--;
                        changed = true;
                        if (syncThisSecond) {
                            messenger.sendTimerUpdate(data.uuid, waypoint);
                        }
                    }
                    // Example: with 1 tick left this run drops it to 0 and queues its removal with
                    // no fadeout.
                    if (waypoint.timerRemainingTicks <= 0) {
                        ownerRemovals.put(waypoint.normalizedId(), 0);
                    }
                } else if (waypoint.isCounter() && !waypoint.timerPaused) {
                    waypoint.counterTicks++;
                    changed = true;
                    if (syncThisSecond) {
                        messenger.sendTimerUpdate(data.uuid, waypoint);
                    }
                }
                // Timers and counters still advance for offline owners; only the distance-based
                // checks need the player.
                if (owner == null || ownerRemovals.containsKey(waypoint.normalizedId())) {
                    continue;
                }
                double distanceSq = distanceSquared(owner, position(waypoint));
                // Example: with removeRadius 3 and the owner 2 blocks away, 4 <= 9 and the
                // waypoint is removed; a radius of 0 turns the check off.
                if (waypoint.removeRadius > 0D && distanceSq <= waypoint.removeRadius * waypoint.removeRadius) {
                    ownerRemovals.put(waypoint.normalizedId(), waypoint.removeRadiusFadeoutTicks);
                    // A waypoint removed by radius is not checked against zones in the same run.
                    continue;
                }
                if (zonesConfigured) {
                    checkZones(owner, data, waypoint, distanceSq, zoneRemovals);
                }
            }
            for (Map.Entry<String, Integer> removal : ownerRemovals.entrySet()) {
                String id = removal.getKey();
                // Removal happens here, after the loop over data.waypoints.values(), so that map
                // is not changed while it is being iterated.
                data.waypoints.remove(id);
                changed = true;
                messenger.sendRemove(data.uuid, id, removal.getValue());
                // The removal is reported under the map's owner, after the client has been told.
                actions.removed(data.uuid, data.name, id);
            }
        }
        // Zone removals can clear the waypoint for other players too, so they
        // run after the per-player loop has finished.
        for (ZoneRemoval removal : zoneRemovals) {
            changed |= removeByZone(removal);
        }
        if (changed) {
            store.markDirty();
        }
    }

    /** Handles step and removal zones for one waypoint. */
    private void checkZones(Player player, WaypointStore.PlayerWaypoints data, StoredWaypoint waypoint,
                            double distanceSq, List<ZoneRemoval> zoneRemovals) {
        String id = waypoint.normalizedId();
        WaypointActions.Rule step = actions.stepZone(id);
        // A position that cannot be found gives Double.MAX_VALUE, which counts as being outside
        // and clears the entry.
        Set<String> inside = insideStep.computeIfAbsent(data.uuid, uuid -> new HashSet<>());
        if (step != null && distanceSq <= step.stepRadius() * step.stepRadius()) {
            // The guard keeps a player staying inside from re-triggering every tick.
            if (inside.add(id) && actions.canStep(step, waypoint)) {
                actions.stepped(data.uuid, player.getName(), id);
            }
        } else {
            inside.remove(id);
        }
        WaypointActions.Rule remove = actions.removeZone(id);
        if (remove != null && distanceSq <= remove.removeRadius() * remove.removeRadius()) {
            // Only recorded here; removeByZone applies it after every player has been processed.
            zoneRemovals.add(new ZoneRemoval(data, id, remove.removeOnlyForPlayer()));
        }
    }

    private boolean removeByZone(ZoneRemoval removal) {
        WaypointStore.PlayerWaypoints stepper = removal.player();
        // An earlier zone removal in the same run may have cleared this id for every player
        // already, and that duplicate is then skipped.
        if (!stepper.waypoints.containsKey(removal.id())) {
            return false;
        }
        if (removal.onlyForPlayer()) {
            removeFor(stepper, removal.id());
        } else {
            // Removes the id from every player who has it, not only the one who entered the zone.
            for (WaypointStore.PlayerWaypoints data : store.allPlayers()) {
                if (data.waypoints.containsKey(removal.id())) {
                    removeFor(data, removal.id());
                }
            }
        }
        // Reported once, under the player who entered the zone, even when several players lost the
        // waypoint.
        actions.removed(stepper.uuid, stepper.name, removal.id());
        return true;
    }

    private void removeFor(WaypointStore.PlayerWaypoints data, String id) {
        data.waypoints.remove(id);
        // Clearing the step state means a later waypoint with the same id can trigger its step
        // zone again.
        Set<String> inside = insideStep.get(data.uuid);
        if (inside != null) {
            inside.remove(id);
        }
        messenger.sendRemove(data.uuid, id, 0);
    }

    // Squared distance; Double.MAX_VALUE when the position is unknown or in
    // another world than the player's.
    private static double distanceSquared(Player player, Location location) {
        if (location == null) {
            return Double.MAX_VALUE;
        }
        // A location with no world, made for a waypoint without a dimension, is measured against
        // the player's own world.
        if (location.getWorld() != null && !location.getWorld().equals(player.getWorld())) {
            return Double.MAX_VALUE;
        }
        Location p = player.getLocation();
        double dx = p.getX() - location.getX();
        double dy = p.getY() - location.getY();
        double dz = p.getZ() - location.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static Location position(StoredWaypoint waypoint) {
        // A follow waypoint is found by entity UUID first, then by exact player name; if neither
        // resolves, its position is unknown.
        if (waypoint.isFollow()) {
            Entity target = waypoint.followUuid != null ? Bukkit.getEntity(waypoint.followUuid)
                : waypoint.followName != null ? Bukkit.getPlayerExact(waypoint.followName) : null;
            return target == null ? null : target.getLocation().add(waypoint.offsetX, waypoint.offsetY, waypoint.offsetZ);
        }
        // No dimension gives a world-less location, which distanceSquared treats as being in any
        // player's world.
        if (waypoint.dimension == null) {
            return new Location(null, waypoint.x, waypoint.y, waypoint.z);
        }
        // An unparsable dimension string or a world not found by that key makes the position
        // unknown.
        NamespacedKey key = NamespacedKey.fromString(waypoint.dimension);
        World world = key == null ? null : Bukkit.getWorld(key);
        return world == null ? null : new Location(world, waypoint.x, waypoint.y, waypoint.z);
    }
}
