// Stand-in for Bukkit's org.bukkit.plugin.Plugin, not the real one.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();
}
