// Stand-in for Bukkit's org.bukkit.block.Block, not the real one.
package org.bukkit.block;

import org.bukkit.World;

public interface Block {
    World getWorld();
}
