// Stand-in for Paper's org.bukkit.entity.Entity, not the real one.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    String getName();

    Component customName();

    /** A copy of the entity's position. */
    Location getLocation();

    World getWorld();
}
