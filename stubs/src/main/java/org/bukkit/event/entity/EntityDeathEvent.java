// Stand-in for Bukkit's org.bukkit.event.entity.EntityDeathEvent, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Extends no Event class and takes no drops, unlike Bukkit's.
 */
public class EntityDeathEvent {
    private final LivingEntity entity;

    public EntityDeathEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
