/*
 * Loads per-waypoint action rules from the config section "waypoint-actions" and runs their
 * command lists when a waypoint is removed or stepped on. load must run first. It rebuilds the
 * rule map keyed by lowercased id, with "*" as a wildcard rule, clears the once-only records and
 * recomputes whether any rule has a radius. removed and stepped run a waypoint's own list and then
 * the wildcard list. Each list runs in order: console commands are dispatched after placeholder
 * substitution, and a wait step reschedules the rest of the list on the Bukkit scheduler.
 * PlaceholderAPI is looked up by reflection at most once per load and used when enabled.
 */
package com.evsario.customwaypointsplugin;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

final class WaypointActions {
    private static final String ANY_WAYPOINT = "*";

    record Rule(
            double removeRadius, boolean removeOnlyForPlayer, List<String> onRemove,
            double stepRadius, List<String> onStep, boolean executeOnlyOnce
    ) {
    }

    private final JavaPlugin plugin;
    private final Map<String, Rule> rules = new HashMap<>();
    /**
     * Backed by a WeakHashMap, and StoredWaypoint does not override equals, so entries match by
     * object identity. A waypoint rebuilt by fromJson counts as new.
     */
    private final Set<StoredWaypoint> steppedOnce = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean hasZones;
    private Method setPlaceholders;
    private boolean placeholderApiChecked;

    WaypointActions(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    int load() {
        // saveDefaultConfig writes the bundled config.yml only if none exists. reloadConfig then
        // rereads the file, so edits made on disk take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        rules.clear();
        steppedOnce.clear();
        hasZones = false;
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("waypoint-actions");
        if (root != null) {
            // getKeys(false) returns only the direct children, so each key is one waypoint id or
            // "*".
            for (String id : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(id);
                // An entry that is a plain value rather than a section is skipped.
                if (section == null) {
                    continue;
                }
                // A radius defaults to -1, which zone treats as disabled. remove_only_for_player
                // defaults to true.
                Rule rule = new Rule(
                        section.getDouble("remove_radius", -1D),
                        section.getBoolean("remove_only_for_player", true),
                        actions(section, "on_remove", "onremove"),
                        section.getDouble("step_radius", -1D),
                        actions(section, "on_step", "onstep"),
                        section.getBoolean("execute_only_once", false)
                );
                // The rule is still stored. Its step list simply never matches a zone until a
                // positive step_radius is set.
                if (!rule.onStep().isEmpty() && rule.stepRadius() <= 0) {
                    plugin.getLogger().warning("waypoint-actions." + id + ".on_step needs a step_radius greater than 0.");
                }
                hasZones |= rule.removeRadius() > 0 || rule.stepRadius() > 0;
                // Lookups lowercase their ids too. Keys differing only in case collide, and the
                // one met later replaces the earlier one.
                rules.put(id.toLowerCase(Locale.ROOT), rule);
            }
        }
        // Resetting the flag makes the next placeholder use check PlaceholderAPI again, in case it
        // was enabled or disabled since.
        placeholderApiChecked = false;
        return rules.size();
    }

    private static List<String> actions(ConfigurationSection section, String key, String legacyKey) {
        // The new key wins when present, even with an empty list. The list is copied unmodifiable,
        // so wait continuations still scheduled keep the lists from the load that created them.
        return List.copyOf(section.contains(key) ? section.getStringList(key) : section.getStringList(legacyKey));
    }

    boolean hasZones() {
        return hasZones;
    }

    /** Returns the removal rule that applies to this waypoint (its own rule, else the {@code *} rule), or null. */
    Rule removeZone(String waypointId) {
        return zone(waypointId, true);
    }

    /** Returns the step rule that applies to this waypoint (its own rule, else the {@code *} rule), or null. */
    Rule stepZone(String waypointId) {
        return zone(waypointId, false);
    }

    private Rule zone(String waypointId, boolean remove) {
        Rule own = rules.get(waypointId.toLowerCase(Locale.ROOT));
        // The own rule is used only if the radius for this purpose is positive; otherwise the "*"
        // rule is tried. For example, own step_radius -1 with "*" step_radius 3 makes stepZone
        // return "*".
        if (own != null && (remove ? own.removeRadius() : own.stepRadius()) > 0) {
            return own;
        }
        Rule any = rules.get(ANY_WAYPOINT);
        return any != null && (remove ? any.removeRadius() : any.stepRadius()) > 0 ? any : null;
    }

    /** Runs the on_remove actions for this waypoint and for the wildcard '*' rule. */
    void removed(UUID owner, String playerName, String waypointId) {
        String id = waypointId.toLowerCase(Locale.ROOT);
        run(actionsFor(id, true), owner, playerName, id);
        run(actionsFor(ANY_WAYPOINT, true), owner, playerName, id);
    }

    /** Once-only records are held weakly, so they vanish when the waypoint object is no longer referenced. */
    boolean canStep(Rule rule, StoredWaypoint waypoint) {
        // Without execute_only_once this is always true. With it, Set.add succeeds only on the
        // first call per waypoint object until load clears the set.
        return !rule.executeOnlyOnce() || steppedOnce.add(waypoint);
    }

    /** Runs the on_step actions for this waypoint and for the wildcard '*' rule. */
    void stepped(UUID owner, String playerName, String waypointId) {
        String id = waypointId.toLowerCase(Locale.ROOT);
        run(actionsFor(id, false), owner, playerName, id);
        run(actionsFor(ANY_WAYPOINT, false), owner, playerName, id);
    }

    private List<String> actionsFor(String id, boolean remove) {
        Rule rule = rules.get(id);
        // Null means no rule for this id, and run treats that as nothing to do.
        return rule == null ? null : remove ? rule.onRemove() : rule.onStep();
    }

    private void run(List<String> actions, UUID owner, String playerName, String id) {
        if (actions != null && !actions.isEmpty()) {
            run(actions, 0, owner, playerName, id);
        }
    }

    private void run(List<String> actions, int start, UUID owner, String playerName, String id) {
        for (int i = start; i < actions.size(); i++) {
            String action = actions.get(i);
            int colon = action.indexOf(':');
            // Splits at the first colon only. "console_command: say a:b" gives type
            // "console_command" and value "say a:b". Without a colon, the whole text is the type
            // and the value is empty.
            String type = (colon < 0 ? action : action.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
            String value = colon < 0 ? "" : action.substring(colon + 1).trim();
            switch (type) {
                case "wait", "wait_ticks" -> {
                    // wait counts seconds at 20 ticks each, and wait_ticks counts ticks: "wait:
                    // 1.5" becomes 30 ticks and "wait_ticks: 5" becomes 5.
                    long ticks = parseDelay(value, type.equals("wait") ? 20D : 1D, action);
                    int next = i + 1;
                    if (ticks > 0) {
                        // The rest of the list resumes from the next index in a later task, and
                        // this call returns. A delay of zero or less skips scheduling and
                        // continues at once.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> run(actions, next, owner, playerName, id), ticks);
                        return;
                    }
                }
                case "console_command" -> {
                    String commandLine = replace(value, owner, playerName, id);
                    if (commandLine.startsWith("/")) {
                        // dispatchCommand takes the command line without a leading slash.
                        commandLine = commandLine.substring(1);
                    }
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine);
                }
                // An unknown type is only logged, and the actions after it still run.
                default -> plugin.getLogger()
                    .warning("Unknown waypoint action '" + action + "' (use console_command, wait or wait_ticks).");
            }
        }
    }

    private long parseDelay(String value, double ticksPerUnit, String action) {
        try {
            return Math.round(Double.parseDouble(value) * ticksPerUnit);
        } catch (NumberFormatException exception) {
            plugin.getLogger().warning("Invalid delay in waypoint action '" + action + "'.");
            // An unparsable or empty delay counts as 0, so the wait is skipped instead of stopping
            // the list.
            return 0L;
        }
    }

    private String replace(String text, UUID owner, String playerName, String id) {
        // The built-in tokens are replaced before PlaceholderAPI sees the text. playerName must
        // not be null, since String.replace rejects a null replacement.
        String result = text.replace("%player%", playerName).replace("%waypoint%", id);
        Method method = placeholderApi();
        if (method == null) {
            return result;
        }
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(owner);
            // The method is static, so it is invoked with a null target, for the owner as an
            // OfflinePlayer.
            return (String) method.invoke(null, player, result);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("PlaceholderAPI failed: " + exception.getMessage());
            return result;
        }
    }

    private Method placeholderApi() {
        // Caches the lookup, a null result included, until load resets the flag.
        if (!placeholderApiChecked) {
            placeholderApiChecked = true;
            setPlaceholders = null;
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                try {
                    setPlaceholders = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                        .getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                } catch (ReflectiveOperationException exception) {
                    plugin.getLogger().warning("PlaceholderAPI found but setPlaceholders is missing: " + exception.getMessage());
                }
            }
        }
        return setPlaceholders;
    }
}
