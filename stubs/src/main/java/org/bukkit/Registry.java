// Stand-in for Bukkit's org.bukkit.Registry, not the real one: a few of the game's sound keys.
package org.bukkit;

import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    Registry<Sound> SOUNDS = () -> Stream.of(
        "block.note_block.pling", "block.note_block.bell", "block.bell.use",
        "entity.experience_orb.pickup", "entity.player.levelup", "ui.toast.challenge_complete"
    ).map(name -> (Sound) () -> NamespacedKey.fromString(name)).iterator();
}
