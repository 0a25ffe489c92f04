// Stand-in for Bukkit's org.bukkit.entity.LivingEntity, not the real one.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
