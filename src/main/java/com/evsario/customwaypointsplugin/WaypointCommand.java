/*
 * Runs the permission-gated /waypointplugin admin command and its tab completion. onCommand
 * dispatches on the first argument to an execute method. That method parses positional arguments
 * through helpers that throw CommandException, then builds or changes StoredWaypoint objects for
 * the players chosen by select. Every command that changes data writes to WaypointStore, tells
 * WaypointMessenger per target and calls markDirty, and removals also fire WaypointActions.
 * Creation commands fill one template waypoint, and upsert stores a separate JSON round-trip copy
 * for each target. Tab completion follows the same argument positions, and tailSuggestions walks
 * the same optional fields that readBackgroundAndTail parses.
 */
package com.evsario.customwaypointsplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Handles the permission-gated /waypointplugin command.
 */
final class WaypointCommand implements CommandExecutor, TabCompleter {
    /**
     * Captures the first double-quoted time with exactly two digits per field, so text like Ends
     * "00:05:00" yields group 1 "00:05:00", and hours are capped at 99.
     */
    private static final Pattern TIMER_PATTERN = Pattern.compile("\"(\\d{2}:\\d{2}:\\d{2})\"");
    /**
     * Lets a rotation such as follow_vertical_45 carry an angle: parseRotation turns it into mode
     * FOLLOW_VERTICAL with 45 degrees.
     */
    private static final String FOLLOW_VERTICAL_PREFIX = "follow_vertical_";

    /**
     * Only used to suggest the first argument; onCommand dispatches through its own switch, so a
     * new subcommand must be added in both places.
     */
    private static final List<String> ROOT = List.of(
        "set", "remove", "remove_radius", "list", "timer", "counter", "stoptimer", "resumetimer",
        "move", "move_reset", "follow", "figure", "reload"
    );
    /**
     * Suggestion lists for tab completion; parseRender, parseStyle and parseInterpolation validate
     * against their own upper-case lists, so changing a value here does not change what a command
     * accepts.
     */
    private static final List<String> RENDERS = List.of("behind", "front", "far_behind", "far_front");
    private static final List<String> ROTATIONS = List.of("follow", "follow_horizontal", "follow_vertical", "0", "90", "180", "270");
    /**
     * Also covers follow_180, which parseFigureRotation turns into FOLLOW_CAMERA with a 180 degree
     * offset.
     */
    private static final List<String> FIGURE_ROTATIONS = List.of("0", "90", "180", "270", "follow", "follow_180");
    private static final List<String> BOOLEANS = List.of("true", "false");
    private static final List<String> STYLES = List.of("square", "square_small", "rounded", "rounded_small");
    /**
     * Besides suggestions, figureAnimation validates figure animations against this list and
     * ANIM_OUT; other waypoint kinds store their animation names as typed.
     */
    private static final List<String> ANIM_IN = List.of("none", "scale_in", "left_in", "right_in", "up_in", "down_in",
        "bounce_in", "spin_in", "pixelate_in", "glitch_in");
    private static final List<String> ANIM_OUT = List.of("none", "scale_out", "left_out", "right_out", "up_out", "down_out",
        "bounce_out", "spin_out", "pixelate_out", "glitch_out");
    private static final List<String> INTERPOLATIONS = List.of("smooth", "linear", "step", "bounce");
    /**
     * Seeds soundNames(); these entries always come first in the sound suggestions, ahead of
     * registry sounds.
     */
    private static final List<String> SOUNDS = List.of(
        "none",
        "block.note_block.pling", "block.note_block.hat", "block.note_block.bell",
        "block.amethyst_block.chime", "entity.experience_orb.pickup", "ui.button.click"
    );
    /**
     * Besides suggestions, executeFigure uses this list to decide whether width_x and width_z are
     * allowed.
     */
    private static final List<String> SHAPES = List.of(
        "circle", "square", "star", "triangle", "diamond", "pentagon", "hexagon", "octagon",
        "heart", "plus", "cross", "arrow", "lightning", "moon", "crown", "check", "question", "exclamation", "pin"
    );
    /**
     * Index-aligned with the values array in the static block; reordering one without the other
     * maps names to the wrong color.
     */
    private static final List<String> COLORS = List.of(
        "BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_AQUA", "DARK_RED", "DARK_PURPLE", "GOLD", "GRAY",
        "DARK_GRAY", "BLUE", "GREEN", "AQUA", "RED", "LIGHT_PURPLE", "YELLOW", "WHITE"
    );
    /**
     * Lower-case color name to 24-bit RGB, read by parseColor, so color names match in any case.
     */
    private static final Map<String, Integer> COLOR_VALUES = new LinkedHashMap<>();
    static {
        // The array must hold at least COLORS.size() entries, or class initialization fails with
        // an index error.
        int[] values = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
        for (int i = 0; i < COLORS.size(); i++) {
            COLOR_VALUES.put(COLORS.get(i).toLowerCase(Locale.ROOT), values[i]);
        }
    }

    private final Plugin plugin;
    private final WaypointStore store;
    private final WaypointMessenger messenger;
    private final WaypointActions actions;
    /**
     * Static lazy cache shared by all instances; it stays null until the first sound completion
     * and is then kept for the life of the class.
     */
    private static List<String> soundNames;

    WaypointCommand(Plugin plugin, WaypointStore store, WaypointMessenger messenger, WaypointActions actions) {
        this.plugin = plugin;
        this.store = store;
        this.messenger = messenger;
        this.actions = actions;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage; errors and help are sent
     * by this class instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so a sender without the permission gets no usage text
        // either.
        if (!sender.hasPermission("customwaypoints.admin")) {
            sendMessage(sender, ChatColor.RED + "You need OP to use this command.");
            return true;
        }
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        try {
            // Subcommands match in any case; an unknown word falls through to the usage text
            // rather than an error.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "set" -> executeSet(sender, args);
                case "remove" -> executeRemove(sender, args);
                case "remove_radius" -> executeRemoveRadius(sender, args);
                case "list" -> executeList(sender, args);
                case "timer" -> executeTimer(sender, args);
                case "counter" -> executeCounter(sender, args);
                case "stoptimer" -> executeTimerPause(sender, args, true);
                case "resumetimer" -> executeTimerPause(sender, args, false);
                case "move" -> executeMove(sender, args);
                case "move_reset" -> executeMoveReset(sender, args);
                case "follow" -> executeFollow(sender, args);
                case "figure" -> executeFigure(sender, args);
                case "reload" -> executeReload(sender);
                default -> sendUsage(sender);
            }
        } catch (CommandException exception) {
            // CommandException messages are written for the user and are shown as they are,
            // without being logged.
            sendMessage(sender, ChatColor.RED + exception.getMessage());
        } catch (Exception exception) {
            // Any other runtime failure is both shown to the sender and logged as a warning, so an
            // unexpected parse error cannot reach Bukkit's own command error handling.
            sendMessage(sender, ChatColor.RED + "Invalid command: " + exception.getMessage());
            plugin.getLogger().warning("Command error: " + exception.getMessage());
        }
        return true;
    }

    private void executeSet(CommandSender sender, String[] args) {
        // Layout is target, id, x, y, z, scale, rotation, render, then background at index 9. The
        // smallest valid form, with background false and no fade pair, is fade_in, anim_in,
        // anim_out, textbackground and one text word, for 15 tokens.
        requireLength(args, 15);
        Selection selection = select(args[1]);
        StoredWaypoint waypoint = baseWaypoint(args[2], "STATIC", args, 3);
        int textIndex = readVisual(waypoint, args, 9, Tail.NONE);
        // All tokens from textIndex onward are joined with single spaces, so the text may contain
        // spaces without quoting.
        waypoint.rawText = join(args, textIndex);
        // Null when the console runs the command, because senderDimension only resolves a world
        // for entities and command blocks.
        waypoint.dimension = senderDimension(sender);
        // Records the starting position, scale and rotation so that move_reset can return here
        // after any number of moves.
        setHomeToCurrent(waypoint);
        upsert(selection, waypoint);
        sendMessage(sender, ChatColor.GREEN + "Waypoint '" + waypoint.id + "' set for " + selection.size() + " target(s).");
    }

    private void executeTimer(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].equalsIgnoreCase("set")) {
            throw new CommandException("Usage: /waypointplugin timer set <@a|player> <id> ...");
        }
        // Index 1 is the literal set, so every field sits one place later than in set. The minimum
        // of 17 adds the sound token to set's 15 tokens, plus the shift.
        requireLength(args, 17);
        Selection selection = select(args[2]);
        StoredWaypoint waypoint = baseWaypoint(args[3], "TIMER", args, 4);
        // Full visual tail plus a single sound.
        int textIndex = readVisual(waypoint, args, 10, Tail.SOUND);
        // The template keeps the original text with its quoted time, and rawText starts out equal
        // to it.
        waypoint.timerTemplate = join(args, textIndex);
        waypoint.rawText = waypoint.timerTemplate;
        // Countdown based on the first quoted "HH:MM:SS" found in the text.
        waypoint.timerRemainingTicks = parseTimerTicks(waypoint.timerTemplate);
        waypoint.dimension = senderDimension(sender);
        setHomeToCurrent(waypoint);
        upsert(selection, waypoint);
        sendMessage(sender, ChatColor.GREEN + "Timer waypoint '" + waypoint.id + "' set for " + selection.size() + " target(s).");
    }

    private void executeCounter(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].equalsIgnoreCase("set")) {
            throw new CommandException("Usage: /waypointplugin counter set <@a|player> <id> ...");
        }
        // One more token than timer: the counter tail also carries a decimals flag after the
        // sound.
        requireLength(args, 18);
        Selection selection = select(args[2]);
        StoredWaypoint waypoint = baseWaypoint(args[3], "COUNTER", args, 4);
        // Full visual tail plus a single sound plus a decimals flag.
        int textIndex = readVisual(waypoint, args, 10, Tail.SOUND_DECIMALS);
        waypoint.counterTemplate = join(args, textIndex);
        waypoint.rawText = waypoint.counterTemplate;
        // Elapsed counter starts at zero.
        waypoint.counterTicks = 0L;
        waypoint.dimension = senderDimension(sender);
        setHomeToCurrent(waypoint);
        upsert(selection, waypoint);
        sendMessage(sender, ChatColor.GREEN + "Counter waypoint '" + waypoint.id + "' set for " + selection.size() + " target(s).");
    }

    private void executeFollow(CommandSender sender, String[] args) {
        requireLength(args, 15);
        Selection selection = select(args[1]);
        // Built by hand instead of with baseWaypoint because follow takes a follow target and
        // offsets in place of coordinates and a rotation.
        StoredWaypoint waypoint = new StoredWaypoint(args[2]);
        waypoint.kind = "FOLLOW";
        // Sets either followUuid or followName, never both, depending on whether the token parses
        // as a UUID.
        parseFollowTarget(waypoint, args[3]);
        waypoint.offsetX = parseDouble(args[4], "offsetx");
        waypoint.offsetY = parseDouble(args[5], "offsety");
        waypoint.offsetZ = parseDouble(args[6], "offsetz");
        waypoint.scale = parseFloat(args[7], "scale");
        waypoint.renderMode = parseRender(args[8]);
        // Background sits at index 9 as in set, so the 15-token minimum is the same. No home
        // values are recorded, and move and move_reset both skip FOLLOW waypoints.
        int textIndex = readBackgroundAndTail(waypoint, args, 9, Tail.NONE);
        waypoint.rawText = join(args, textIndex);
        upsert(selection, waypoint);
        sendMessage(sender, ChatColor.GREEN + "Follow waypoint '" + waypoint.id + "' set for " + selection.size() + " target(s).");
    }

    private void executeFigure(CommandSender sender, String[] args) {
        // Twelve tokens cover the required fields up to fade_in at index 11; the optional fields
        // after it come in nested pairs.
        requireLength(args, 12);
        Selection selection = select(args[1]);
        StoredWaypoint waypoint = new StoredWaypoint(args[2]);
        waypoint.kind = "FIGURE";
        // The shape is stored as typed and doubles as the text, so any word outside SHAPES acts as
        // a text figure.
        waypoint.figureShape = args[3];
        waypoint.rawText = args[3];
        waypoint.x = parseDouble(args[4], "x");
        waypoint.y = parseDouble(args[5], "y");
        waypoint.z = parseDouble(args[6], "z");
        Rotation rotation = parseFigureRotation(args[7]);
        waypoint.rotationMode = rotation.mode();
        waypoint.rotationDegrees = rotation.degrees();
        // Radius must be strictly positive; height has no such check and may be zero or negative.
        waypoint.figureRadius = parsePositive(args[8], "radius");
        waypoint.figureHeight = parseFloat(args[9], "height");
        // Takes a chat color name or a six-digit hex value; see parseColor.
        waypoint.figureColor = parseColor(args[10]);
        waypoint.fadeInTicks = parseInt(args[11], "fade_in");
        // Each optional pair requires both of its tokens: for example 13 tokens passes this test
        // but then fails requireLength(14) with "Missing arguments." A later pair is read only
        // when every earlier pair is present.
        if (args.length > 12) {
            requireLength(args, 14);
            waypoint.fadeOutTicks = parseInt(args[12], "fade_out");
            waypoint.opacity = parseOpacity(args[13]);
            if (args.length > 14) {
                requireLength(args, 16);
                // Unlike the other kinds, figure animations are checked against the allowed lists
                // and stored in lower case.
                waypoint.animationIn = figureAnimation(args[14], ANIM_IN, "anim_in");
                waypoint.animationOut = figureAnimation(args[15], ANIM_OUT, "anim_out");
                if (args.length > 16) {
                    requireLength(args, 18);
                    waypoint.figurePitch = parseFloat(args[16], "pitch");
                    waypoint.figureRoll = parseFloat(args[17], "roll");
                    if (args.length > 18) {
                        requireLength(args, 20);
                        // Horizontal stretch is accepted for shapes only.
                        if (!SHAPES.contains(args[3].toLowerCase(Locale.ROOT))) {
                            throw new CommandException("width_x and width_z only apply to shapes, not to text figures.");
                        }
                        waypoint.figureWidthX = parsePositive(args[18], "width_x");
                        waypoint.figureWidthZ = parsePositive(args[19], "width_z");
                    }
                }
            }
        }
        waypoint.dimension = senderDimension(sender);
        setHomeToCurrent(waypoint);
        upsert(selection, waypoint);
        sendMessage(sender, ChatColor.GREEN + "Figure '" + waypoint.id + "' set for " + selection.size() + " target(s).");
    }

    private void executeRemove(CommandSender sender, String[] args) {
        requireLength(args, 3);
        Selection selection = select(args[1]);
        String id = args[2];
        // The fadeout is optional and defaults to 0 when only target and id are given.
        int fadeout = args.length >= 4 ? parseInt(args[3], "fadeout") : 0;
        int changed = 0;
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            // The id all, in any case, clears every waypoint of each target instead of looking up
            // a waypoint with that id.
            if (id.equalsIgnoreCase("all")) {
                // The ids are copied before clear() so each one can still be passed to the remove
                // action afterward.
                List<String> removed = new ArrayList<>(data.waypoints.keySet());
                changed += removed.size();
                data.waypoints.clear();
                // One remove-all message is sent per target rather than one message per waypoint.
                messenger.sendRemoveAll(target.getUniqueId(), fadeout);
                // Fire the remove action for every cleared waypoint.
                removed.forEach(removedId -> actions.removed(data.uuid, data.name, removedId));
            } else if (data.remove(id)) {
                changed++;
                messenger.sendRemove(target.getUniqueId(), id, fadeout);
                actions.removed(data.uuid, data.name, id);
            }
        }
        // The store is marked dirty even when no waypoint changed.
        store.markDirty();
        sendMessage(sender, ChatColor.GREEN + "Removed " + changed + " waypoint(s).");
    }

    private void executeReload(CommandSender sender) {
        // load() returns the number of waypoints that have actions configured, and that number is
        // reported back to the sender.
        int configured = actions.load();
        sendMessage(sender, ChatColor.GREEN + "Reloaded config.yml (" + configured + " waypoint(s) with actions).");
    }

    private void executeRemoveRadius(CommandSender sender, String[] args) {
        requireLength(args, 5);
        Selection selection = select(args[1]);
        String id = args[2];
        double radius = parseDouble(args[3], "radius");
        // Negative radii are rejected here, so the stored -1.0 below can only mean disabled.
        if (radius < 0.0) {
            throw new CommandException("Radius must be 0 or greater.");
        }
        int fadeout = parseInt(args[4], "fade_out");
        if (fadeout < 0) {
            throw new CommandException("fade_out must be 0 or greater.");
        }
        int changed = 0;
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            StoredWaypoint waypoint = data.get(id);
            if (waypoint != null) {
                // A radius of 0 disables the feature by storing -1.0: for example radius 0 leads
                // to removeRadius -1.0 and the message Disabled, while radius 5 stores 5.0.
                waypoint.removeRadius = radius > 0.0 ? radius : -1.0D;
                waypoint.removeRadiusFadeoutTicks = fadeout;
                changed++;
                // The stored value is sent, so clients receive -1.0 rather than 0 when the feature
                // is disabled.
                messenger.sendRemoveRadius(target.getUniqueId(), id, waypoint.removeRadius, fadeout);
            }
        }
        store.markDirty();
        if (radius <= 0.0) {
            sendMessage(sender, ChatColor.GREEN + "Disabled remove_radius for " + changed + " waypoint(s).");
        } else {
            sendMessage(sender, ChatColor.GREEN + "Configured remove_radius for " + changed + " waypoint(s).");
        }
    }

    private void executeList(CommandSender sender, String[] args) {
        requireLength(args, 2);
        Selection selection = select(args[1]);
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            if (data.waypoints.isEmpty()) {
                sendMessage(sender, ChatColor.YELLOW + data.name + " has no waypoints.");
                continue;
            }
            // Ids are listed in the iteration order of the player's waypoint map.
            sendMessage(sender, ChatColor.GREEN + data.name + " waypoints (" + data.waypoints.size() + "): " + String.join(", ", data.waypoints.keySet()));
        }
    }

    private void executeTimerPause(CommandSender sender, String[] args, boolean paused) {
        requireLength(args, 3);
        Selection selection = select(args[1]);
        String id = args[2];
        int changed = 0;
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            StoredWaypoint waypoint = data.get(id);
            // Only timer and counter waypoints are affected; a static waypoint with the same id is
            // skipped and not counted.
            if (waypoint != null && (waypoint.isTimer() || waypoint.isCounter())) {
                waypoint.timerPaused = paused;
                changed++;
                messenger.sendTimerPause(target.getUniqueId(), id, paused);
            }
        }
        store.markDirty();
        sendMessage(sender, ChatColor.GREEN + (paused ? "Stopped " : "Resumed ") + changed + " timer/counter waypoint(s).");
    }

    private void executeMove(CommandSender sender, String[] args) {
        requireLength(args, 10);
        Selection selection = select(args[1]);
        String id = args[2];
        double x = parseDouble(args[3], "x");
        double y = parseDouble(args[4], "y");
        double z = parseDouble(args[5], "z");
        float scale = parseFloat(args[6], "scale");
        Rotation rotation = parseRotation(args[7]);
        String interpolation = parseInterpolation(args[8]);
        // Parsed under the name speed but passed to the messenger as the move duration; neither it
        // nor the interpolation is stored on the waypoint.
        int duration = parseInt(args[9], "speed");
        int changed = 0;
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            StoredWaypoint waypoint = data.get(id);
            // Follow waypoints have no fixed position and are skipped. Home values are left alone,
            // so move_reset still returns to the position set originally.
            if (waypoint != null && !waypoint.isFollow()) {
                waypoint.x = x;
                waypoint.y = y;
                waypoint.z = z;
                waypoint.scale = scale;
                waypoint.rotationMode = rotation.mode();
                waypoint.rotationDegrees = rotation.degrees();
                changed++;
                // The messenger receives the already updated waypoint, so its fields carry the
                // target position of the move.
                messenger.sendMove(target.getUniqueId(), waypoint, interpolation, duration);
            }
        }
        store.markDirty();
        sendMessage(sender, ChatColor.GREEN + "Moving " + changed + " waypoint(s).");
    }

    private void executeMoveReset(CommandSender sender, String[] args) {
        requireLength(args, 5);
        Selection selection = select(args[1]);
        String id = args[2];
        String interpolation = parseInterpolation(args[3]);
        int duration = parseInt(args[4], "time");
        int changed = 0;
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            StoredWaypoint waypoint = data.get(id);
            if (waypoint != null && !waypoint.isFollow()) {
                // Copies the home snapshot from setHomeToCurrent back into the live fields, so the
                // saved state and the client agree after the animation.
                waypoint.x = waypoint.homeX;
                waypoint.y = waypoint.homeY;
                waypoint.z = waypoint.homeZ;
                waypoint.scale = waypoint.homeScale;
                waypoint.rotationMode = waypoint.homeRotationMode;
                waypoint.rotationDegrees = waypoint.homeRotationDegrees;
                changed++;
                messenger.sendMoveReset(target.getUniqueId(), id, interpolation, duration);
            }
        }
        store.markDirty();
        sendMessage(sender, ChatColor.GREEN + "Reset-moving " + changed + " waypoint(s).");
    }

    /**
     * Reads six consecutive tokens starting at index: x, y, z, scale, rotation and render. Callers
     * must have checked the length, because this method indexes args directly.
     */
    private StoredWaypoint baseWaypoint(String id, String kind, String[] args, int index) {
        StoredWaypoint waypoint = new StoredWaypoint(id);
        waypoint.kind = kind;
        waypoint.x = parseDouble(args[index], "x");
        waypoint.y = parseDouble(args[index + 1], "y");
        waypoint.z = parseDouble(args[index + 2], "z");
        waypoint.scale = parseFloat(args[index + 3], "scale");
        Rotation rotation = parseRotation(args[index + 4]);
        waypoint.rotationMode = rotation.mode();
        waypoint.rotationDegrees = rotation.degrees();
        waypoint.renderMode = parseRender(args[index + 5]);
        return waypoint;
    }

    /**
     * Snapshots only position, scale and rotation; the remaining fields have no home copy.
     */
    private static void setHomeToCurrent(StoredWaypoint waypoint) {
        waypoint.homeX = waypoint.x;
        waypoint.homeY = waypoint.y;
        waypoint.homeZ = waypoint.z;
        waypoint.homeScale = waypoint.scale;
        waypoint.homeRotationMode = waypoint.rotationMode;
        waypoint.homeRotationDegrees = waypoint.rotationDegrees;
    }

    /**
     * Thin delegate that keeps the call sites of set, timer and counter separate from follow,
     * which calls readBackgroundAndTail directly with the same arguments.
     */
    private int readVisual(StoredWaypoint waypoint, String[] args, int backgroundIndex, Tail tail) {
        return readBackgroundAndTail(waypoint, args, backgroundIndex, tail);
    }

    /**
     * Consumes the shared tail in a fixed order: background, four background fields if it is true,
     * fade_in, an optional fade_out and opacity pair, anim_in, anim_out, a sound and a decimals
     * flag by tail, and textbackground. It returns the index of the first text token.
     */
    private int readBackgroundAndTail(StoredWaypoint waypoint, String[] args, int index, Tail tail) {
        requireLength(args, index + 1);
        waypoint.background = parseBoolean(args[index], "background");
        index++;
        // The four background fields exist only when background is true; with false, the very next
        // token is fade_in.
        if (waypoint.background) {
            requireLength(args, index + 4);
            waypoint.backgroundColor = parseColor(args[index++]);
            waypoint.backgroundOpacity = parseFloat(args[index++], "bgopacity");
            waypoint.backgroundScale = parseFloat(args[index++], "bgscale");
            waypoint.backgroundStyle = parseStyle(args[index++]);
        }
        requireLength(args, index + 1);
        waypoint.fadeInTicks = parseInt(args[index++], "fade_in");
        // Optional fade_out and opacity pair, detected by an integer after fade_in.
        if (index < args.length && isInteger(args[index])) {
            requireLength(args, index + 2);
            waypoint.fadeOutTicks = parseInt(args[index++], "fade_out");
            waypoint.opacity = parseOpacity(args[index++]);
        }
        // The four extra tokens are anim_in, anim_out, textbackground and at least one text word;
        // the sound and decimals tokens add to this count.
        int requiredLength = index + 4;
        if (tail == Tail.SOUND) {
            requiredLength++;
        } else if (tail == Tail.SOUND_DECIMALS) {
            requiredLength += 2;
        }
        requireLength(args, requiredLength);
        // Animation names are stored as typed here; only figures check them against ANIM_IN and
        // ANIM_OUT.
        waypoint.animationIn = args[index++];
        waypoint.animationOut = args[index++];
        if (tail == Tail.SOUND || tail == Tail.SOUND_DECIMALS) {
            // Surrounding double quotes are stripped, so "none" and none store the same sound.
            waypoint.sound = unquote(args[index++]);
        }
        if (tail == Tail.SOUND_DECIMALS) {
            waypoint.counterDecimals = parseBoolean(args[index++], "decimals");
        }
        waypoint.textBackground = parseBoolean(args[index++], "textbackground");
        if (index >= args.length) {
            throw new CommandException("Missing text.");
        }
        return index;
    }

    private void upsert(Selection selection, StoredWaypoint template) {
        for (OfflinePlayer target : selection.targets()) {
            WaypointStore.PlayerWaypoints data = store.getOrCreate(target);
            // Each target gets its own copy, so later per-player changes such as remove_radius or
            // move never affect another player's waypoint through a shared object.
            StoredWaypoint waypoint = copy(template);
            data.put(waypoint);
            messenger.sendUpsert(target.getUniqueId(), waypoint);
        }
        // Marked dirty once after all targets are stored instead of once per target.
        store.markDirty();
    }

    private StoredWaypoint copy(StoredWaypoint source) {
        // The copy is made through the JSON form, so any field that toJson and fromJson do not
        // carry would be lost for every target.
        return StoredWaypoint.fromJson(source.toJson());
    }

    private Selection select(String token) {
        // @a takes a snapshot of the players online now; with nobody online the selection is empty
        // and commands report 0 targets.
        if (token.equalsIgnoreCase("@a")) {
            return new Selection(new ArrayList<>(Bukkit.getOnlinePlayers()));
        }
        // An exact name match among online players comes first; only otherwise is the name looked
        // up as an offline player.
        Player online = Bukkit.getPlayerExact(token);
        if (online != null) {
            return new Selection(List.of(online));
        }
        // Bukkit returns a player object for any name, so a plain name always gives exactly one
        // target, even for a player who has never joined.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(token);
        return new Selection(List.of(offline));
    }

    private static String senderDimension(CommandSender sender) {
        // Commands run through execute as/at arrive as a ProxiedCommandSender, so the callee is
        // used to find the real entity or block.
        CommandSender source = sender instanceof ProxiedCommandSender proxied ? proxied.getCallee() : sender;
        World world = null;
        if (source instanceof Entity entity) {
            world = entity.getWorld();
        } else if (source instanceof BlockCommandSender block) {
            world = block.getBlock().getWorld();
        }
        // Returns the world's namespaced key as text, or null for the console and any other sender
        // without a world.
        return world == null ? null : world.getKey().toString();
    }

    private void parseFollowTarget(StoredWaypoint waypoint, String target) {
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // is what routes the token to the name branch.
            waypoint.followUuid = UUID.fromString(target);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID: follow by player name.
            waypoint.followName = target;
        }
    }

    private Rotation parseRotation(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive. For example, follow gives FOLLOW_CAMERA at 0 degrees,
        // follow_vertical_30 gives FOLLOW_VERTICAL at 30, and 90 gives STATIC at 90; any other
        // word fails as an invalid rotation number.
        return switch (lower) {
            case "follow" -> new Rotation("FOLLOW_CAMERA", 0.0f);
            case "follow_horizontal" -> new Rotation("FOLLOW_HORIZONTAL", 0.0f);
            case "follow_vertical" -> new Rotation("FOLLOW_VERTICAL", 0.0f);
            default -> lower.startsWith(FOLLOW_VERTICAL_PREFIX)
                ? new Rotation("FOLLOW_VERTICAL", parseFloat(lower.substring(FOLLOW_VERTICAL_PREFIX.length()), "rotation"))
                : new Rotation("STATIC", parseFloat(value, "rotation"));
        };
    }

    /** Figure rotations also accept follow_<degrees> for a camera-following rotation with an offset. */
    private Rotation parseFigureRotation(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // For example, follow_180 gives FOLLOW_CAMERA at 180 degrees. follow_horizontal and the
        // follow_vertical forms skip this branch, and plain follow has no underscore, so all of
        // them go through parseRotation.
        if (lower.startsWith("follow_") && !lower.equals("follow_horizontal")
            && !lower.startsWith("follow_vertical")) {
            return new Rotation("FOLLOW_CAMERA", parseFloat(lower.substring("follow_".length()), "rotation"));
        }
        return parseRotation(value);
    }

    private static String unquote(String value) {
        // The length check keeps a lone quote character from being stripped into an empty string.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
            ? value.substring(1, value.length() - 1)
            : value;
    }

    private static List<String> soundNames() {
        if (soundNames == null) {
            // The LinkedHashSet keeps the default names first and drops duplicates as registry
            // sounds are added.
            LinkedHashSet<String> names = new LinkedHashSet<>(SOUNDS);
            try {
                for (Sound sound : Registry.SOUNDS) {
                    NamespacedKey key = sound.getKey();
                    // Sounds in the minecraft namespace drop the prefix: for example
                    // minecraft:block.note_block.pling becomes block.note_block.pling, which
                    // merges with the default entry.
                    names.add(key.getNamespace().equals("minecraft") ? key.getKey() : key.toString());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Fall back to the built-in defaults when the registry is unavailable.
            }
            // The list is cached even when the registry lookup failed, so the default-only list
            // then stays in use.
            soundNames = List.copyOf(names);
        }
        return soundNames;
    }

    private static List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /** Validates a figure animation name against the allowed list and returns it in lower case. */
    private static String figureAnimation(String value, List<String> allowed, String name) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (!allowed.contains(lower)) {
            throw new CommandException("Invalid " + name + ": " + value);
        }
        return lower;
    }

    private String parseRender(String value) {
        // Accepts any case and hyphens: for example far-behind becomes FAR_BEHIND.
        String normalized = value.toUpperCase(Locale.ROOT).replace('-', '_');
        if (!List.of("BEHIND", "FRONT", "FAR_BEHIND", "FAR_FRONT").contains(normalized)) {
            throw new CommandException("Invalid render mode: " + value);
        }
        return normalized;
    }

    private String parseStyle(String value) {
        // Matching is case-insensitive, but unlike parseRender, hyphens are not converted to
        // underscores.
        String normalized = value.toUpperCase(Locale.ROOT);
        if (!List.of("SQUARE", "SQUARE_SMALL", "ROUNDED", "ROUNDED_SMALL").contains(normalized)) {
            throw new CommandException("Invalid background style: " + value);
        }
        return normalized;
    }

    private String parseInterpolation(String value) {
        // The upper-case result is what the messenger receives for move and move_reset.
        String normalized = value.toUpperCase(Locale.ROOT);
        if (!List.of("SMOOTH", "LINEAR", "STEP", "BOUNCE").contains(normalized)) {
            throw new CommandException("Invalid interpolation: " + value);
        }
        return normalized;
    }

    private int parseColor(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        // A color name wins before any hex parsing, so the names never reach the hex check.
        if (COLOR_VALUES.containsKey(normalized)) {
            return COLOR_VALUES.get(normalized);
        }
        // Accepts #rrggbb, 0xrrggbb or bare rrggbb: for example #FF8800 becomes ff8800, which
        // gives 0xFF8800, or 16746496. Three-digit shorthand is rejected.
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        } else if (normalized.startsWith("0x")) {
            normalized = normalized.substring(2);
        }
        if (normalized.matches("[0-9a-f]{6}")) {
            return Integer.parseInt(normalized, 16) & 0xFFFFFF;
        }
        throw new CommandException("Invalid color: " + value);
    }

    private long parseTimerTicks(String text) {
        Matcher matcher = TIMER_PATTERN.matcher(text);
        if (!matcher.find()) {
            throw new CommandException("Timer text must contain a quoted time using \"HH:MM:SS\".");
        }
        // The regex guarantees three groups of two digits, so the splits and Long.parseLong calls
        // cannot fail here.
        String[] parts = matcher.group(1).split(":");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        long seconds = Long.parseLong(parts[2]);
        // Hours have no upper check beyond the two-digit limit, so 99:59:59 is the longest timer.
        if (minutes > 59 || seconds > 59) {
            throw new CommandException("Timer must use HH:MM:SS with minutes/seconds from 00 to 59.");
        }
        // Converts to game ticks at 20 per second: for example 01:30:05 is 5405 seconds, which
        // gives 108100 ticks.
        return (hours * 3600L + minutes * 60L + seconds) * 20L;
    }

    private static void requireLength(String[] args, int length) {
        // Every missing-token case gives the same message, whichever field is absent.
        if (args.length < length) {
            throw new CommandException("Missing arguments.");
        }
    }

    private static String join(String[] args, int from) {
        // Callers must pass from < args.length; readBackgroundAndTail guarantees at least one text
        // token.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static boolean isInteger(String value) {
        // Allows a leading minus but not a plus sign. An integer too large for int still matches,
        // and parseInt then reports it as invalid.
        return value.matches("-?\\d+");
    }

    private static boolean parseBoolean(String value, String name) {
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new CommandException("Invalid boolean for " + name + ": " + value);
    }

    private static double parseDouble(String value, String name) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            throw new CommandException("Invalid number for " + name + ": " + value);
        }
    }

    private static float parseFloat(String value, String name) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            throw new CommandException("Invalid number for " + name + ": " + value);
        }
    }

    private static float parsePositive(String value, String name) {
        float number = parseFloat(value, name);
        // Rejects zero as well as negative values.
        if (number <= 0.0f) {
            throw new CommandException(name + " must be greater than 0.");
        }
        return number;
    }

    private static float parseOpacity(String value) {
        float opacity = parseFloat(value, "opacity");
        // Both ends are inclusive, so 0 and 1 are accepted.
        if (opacity < 0.0f || opacity > 1.0f) {
            throw new CommandException("opacity must be between 0 and 1: " + value);
        }
        return opacity;
    }

    private static int parseInt(String value, String name) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new CommandException("Invalid integer for " + name + ": " + value);
        }
    }

    private void sendUsage(CommandSender sender) {
        sendMessage(sender, ChatColor.YELLOW + "Server syntax adds <@a|player> before each waypoint ID.");
        sendMessage(sender, ChatColor.YELLOW + "Comando principal: /waypointplugin (alias: /wpl)");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin set <@a|player> <id> <x> <y> <z> ...");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin remove <@a|player> <id|all> [fadeout]");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin remove_radius <@a|player> <id> <radius> <fade_out>");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin list <@a|player>");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin timer set <@a|player> <id> <x> <y> <z> ...");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin figure <@a|player> <id> <shape> <x> <y> <z> <rotation> <radius> <height> <color> <fade_in> [<fade_out> <opacity> [<anim_in> <anim_out> [<pitch> <roll> [<width_x> <width_z>]]]]");
        sendMessage(sender, ChatColor.YELLOW + "/waypointplugin reload");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same permission check as onCommand, so players without it get no suggestions at
        // all.
        if (!sender.hasPermission("customwaypoints.admin")) return List.of();
        // args.length counts the token being typed, so a length of N means the user is editing
        // args[N-1].
        if (args.length == 1) {
            return matching(ROOT, args[0]);
        }
        // The target slot gets @a plus the names of online players; offline names are not
        // suggested.
        if (isTargetPosition(args)) {
            List<String> targets = new ArrayList<>();
            targets.add("@a");
            for (Player player : Bukkit.getOnlinePlayers()) targets.add(player.getName());
            return matching(targets, args[args.length - 1]);
        }
        String root = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (root.equals("timer") || root.equals("counter"))) {
            return matching(List.of("set"), args[1]);
        }
        // Only remove and remove_radius suggest stored ids; the other commands show the ID_name
        // placeholder.
        if (args.length == 3 && (root.equals("remove") || root.equals("remove_radius"))) {
            List<String> ids = idsFor(args[1]);
            if (root.equals("remove")) ids.add("all");
            return matching(ids, args[2]);
        }
        // Each helper keys its switch on args.length, using the same positions as the matching
        // execute method.
        if (root.equals("set") && args.length >= 3) return getTabCompleteForSet(args);
        if ((root.equals("timer") || root.equals("counter")) && args.length >= 4) return getTabCompleteForTimerCounter(args, root);
        if (root.equals("move") && args.length >= 3) return getTabCompleteForMove(args);
        if (root.equals("move_reset") && args.length >= 3) return getTabCompleteForMoveReset(args);
        if (root.equals("follow") && args.length >= 3) return getTabCompleteForFollow(args);
        if (root.equals("figure") && args.length >= 3) return getTabCompleteForFigure(args);
        return List.of();
    }

    private List<String> getTabCompleteForSet(String[] args) {
        // Case 8 edits args[7], the rotation that baseWaypoint reads at index 3 plus 4, and case 9
        // edits the render mode; later positions follow the visual tail from index 9.
        return switch (args.length) {
            case 3 -> List.of("ID_name");
            case 4, 5, 6 -> List.of("0.0");
            case 7 -> List.of("1.0");
            case 8 -> matching(ROTATIONS, args[args.length - 1]);
            case 9 -> matching(RENDERS, args[args.length - 1]);
            default -> visualSuggestions(args, 9, Tail.NONE, List.of("text..."));
        };
    }

    private List<String> getTabCompleteForTimerCounter(String[] args, String root) {
        boolean isCounter = root.equals("counter");
        // Every position is one higher than in set because of the literal set token, so the
        // background starts at index 10.
        return switch (args.length) {
            case 4 -> List.of("ID_name");
            case 5, 6, 7 -> List.of("0.0");
            case 8 -> List.of("1.0");
            case 9 -> matching(ROTATIONS, args[args.length - 1]);
            case 10 -> matching(RENDERS, args[args.length - 1]);
            default -> visualSuggestions(args, 10, isCounter ? Tail.SOUND_DECIMALS : Tail.SOUND, timerTextSuggestions(isCounter));
        };
    }

    private List<String> getTabCompleteForMove(String[] args) {
        return switch (args.length) {
            case 3 -> List.of("ID_name");
            case 4, 5, 6 -> List.of("0.0");
            case 7 -> List.of("1.0");
            case 8 -> matching(ROTATIONS, args[args.length - 1]);
            case 9 -> matching(INTERPOLATIONS, args[args.length - 1]);
            case 10 -> List.of("800");
            default -> List.of();
        };
    }

    private List<String> getTabCompleteForMoveReset(String[] args) {
        return switch (args.length) {
            case 3 -> List.of("ID_name");
            case 4 -> matching(INTERPOLATIONS, args[args.length - 1]);
            case 5 -> List.of("800");
            default -> List.of();
        };
    }

    private List<String> getTabCompleteForFollow(String[] args) {
        return switch (args.length) {
            case 3 -> List.of("ID_name");
            case 4 -> matching(onlinePlayerNames(), args[args.length - 1]);
            case 5, 6, 7 -> List.of("0.0");
            case 8 -> List.of("1.0");
            case 9 -> matching(RENDERS, args[args.length - 1]);
            // The suggested texts show placeholders only; this class does not substitute them
            // itself.
            default -> visualSuggestions(args, 9, Tail.NONE, List.of("{entity_displayname}", "{entity_displayname}/nDistance: {distance}"));
        };
    }

    private List<String> getTabCompleteForFigure(String[] args) {
        String current = args[args.length - 1];
        // Positions match executeFigure: 17 and 18 are pitch and roll, and 19 and 20 are width_x
        // and width_z.
        return switch (args.length) {
            case 3 -> List.of("ID_name");
            case 4 -> matching(SHAPES, current);
            case 5, 6, 7 -> List.of("0.0");
            case 8 -> matching(FIGURE_ROTATIONS, current);
            case 9 -> List.of("1.5");
            case 10 -> List.of("2");
            case 11 -> matching(COLORS, current);
            case 12, 13 -> List.of("20");
            case 14 -> List.of("1.0");
            case 15 -> matching(ANIM_IN, current);
            case 16 -> matching(ANIM_OUT, current);
            case 17 -> matching(List.of("0", "90", "-90", "180"), current);
            case 18 -> matching(List.of("0", "90", "180", "270"), current);
            case 19, 20 -> List.of("3");
            default -> List.of();
        };
    }

    private List<String> visualSuggestions(String[] args, int backgroundIndex, Tail tail, List<String> textSuggestions) {
        int currentIndex = args.length - 1;
        String current = args[currentIndex];
        // At the background slot only true or false are suggested.
        if (currentIndex == backgroundIndex) {
            return matching(BOOLEANS, current);
        }
        if (currentIndex < backgroundIndex || backgroundIndex >= args.length) {
            return List.of();
        }
        boolean background = args[backgroundIndex].equalsIgnoreCase("true");
        // If the background token is neither true nor false, the later positions cannot be known,
        // so nothing is suggested.
        if (!background && !args[backgroundIndex].equalsIgnoreCase("false")) {
            return List.of();
        }
        // With background true, four background fields come first: for example in set, the color
        // is at 10, the opacity at 11, the scale at 12, the style at 13 and fade_in at 14.
        int tailStart = background ? backgroundIndex + 5 : backgroundIndex + 1;
        if (background) {
            if (currentIndex == backgroundIndex + 1) return matching(COLORS, current);
            if (currentIndex == backgroundIndex + 2) return List.of("0.5");
            if (currentIndex == backgroundIndex + 3) return List.of("1.0");
            if (currentIndex == backgroundIndex + 4) return matching(STYLES, current);
        }
        return tailSuggestions(args, tailStart, tail, textSuggestions);
    }

    private List<String> tailSuggestions(String[] args, int tailStart, Tail tail, List<String> textSuggestions) {
        int currentIndex = args.length - 1;
        String current = args[currentIndex];
        if (currentIndex == tailStart) return List.of("20");
        int index = tailStart + 1;
        // The slot after fade_in may be either a fade_out integer or anim_in, so both animation
        // names and "20" are offered.
        if (currentIndex == index) {
            List<String> options = new ArrayList<>(ANIM_IN);
            options.add("20");
            return matching(options, current);
        }
        // As in readBackgroundAndTail, an integer in that slot means the fade_out and opacity pair
        // is present, which moves anim_in two places later.
        if (isInteger(args[index])) {
            if (currentIndex == index + 1) return List.of("1.0");
            index += 2;
            if (currentIndex == index) return matching(ANIM_IN, current);
        }
        // ++index lands on anim_out whether or not the pair was present, because index then points
        // at the anim_in slot.
        if (currentIndex == ++index) return matching(ANIM_OUT, current);
        ++index;
        if (tail == Tail.SOUND || tail == Tail.SOUND_DECIMALS) {
            if (currentIndex == index) return matching(soundNames(), current);
            ++index;
        }
        if (tail == Tail.SOUND_DECIMALS) {
            if (currentIndex == index) return matching(BOOLEANS, current);
            ++index;
        }
        // This slot is textbackground; every later position is free text.
        if (currentIndex == index) return matching(BOOLEANS, current);
        if (currentIndex >= index + 1) return matching(textSuggestions, current);
        return List.of();
    }

    private List<String> timerTextSuggestions(boolean counter) {
        return counter
            ? List.of("{counter}", "Time: {counter}s")
            : List.of("\"01:00:00\"", "\"00:10:00\"", "\"00:05:00\"", "Time: \"01:00:00\"");
    }

    private boolean isTargetPosition(String[] args) {
        String root = args[0].toLowerCase(Locale.ROOT);
        // For these commands the target is args[1]; for timer and counter it is args[2], after
        // set, and reload has no target.
        if (List.of("set", "remove", "remove_radius", "list", "stoptimer", "resumetimer",
            "move", "move_reset", "follow", "figure").contains(root)) {
            return args.length == 2;
        }
        return (root.equals("timer") || root.equals("counter")) && args.length == 3 && args[1].equalsIgnoreCase("set");
    }

    private List<String> idsFor(String targetToken) {
        Selection selection = select(targetToken);
        // Only @a with nobody online gives an empty selection here.
        if (selection.targets().isEmpty()) {
            return new ArrayList<>();
        }
        // Ids come from the first target only, so with @a the suggestions reflect the first online
        // player's waypoints.
        WaypointStore.PlayerWaypoints data = store.getOrCreate(selection.targets().get(0));
        return new ArrayList<>(data.waypoints.keySet());
    }

    private static List<String> matching(Collection<String> options, String prefix) {
        // Case-insensitive prefix match; an empty prefix returns every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
            .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
            .toList();
    }

    private static void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    /**
     * The list holds the resolved players in the order select produced them; size() feeds the
     * target count in the set messages.
     */
    private record Selection(List<OfflinePlayer> targets) {
        int size() {
            return targets.size();
        }
    }

    /**
     * mode is the rotation-mode string stored on the waypoint, and degrees is 0 for the follow
     * modes that take no angle.
     */
    private record Rotation(String mode, float degrees) {
    }

    /**
     * The tokens after anim_out and before textbackground: NONE adds none, SOUND adds a sound, and
     * SOUND_DECIMALS adds a sound and a decimals flag.
     */
    private enum Tail {
        NONE,
        SOUND,
        SOUND_DECIMALS
    }

    /**
     * Unchecked, so any parse helper can abort a command from any depth; onCommand catches it and
     * shows its message to the sender.
     */
    private static final class CommandException extends RuntimeException {
        CommandException(String message) {
            super(message);
        }
    }
}
