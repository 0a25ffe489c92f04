/*
 * Covers the argument parsing, validation messages, permission gate and action rules behind the
 * commands, through the same console harness and SET_HOME line as WaypointJobsTest. Most tests run
 * "join" and then "tick 20", so the join's full sync is already drained and upsert() sees only the
 * reply to the line under test. A refused line must print exactly its error and send no sync.
 * Action tests write waypoint-actions rules into config.yml, then trigger them by moving players
 * with tp and advancing ticks.
 */
package com.evsario.customwaypointsplugin;

import static com.evsario.customwaypointsplugin.ServerConsole.messages;
import static com.evsario.customwaypointsplugin.ServerConsole.only;
import static com.evsario.customwaypointsplugin.ServerConsole.values;
import static com.evsario.customwaypointsplugin.WaypointJobsTest.SET_HOME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class WaypointRulesTest {
    @TempDir
    Path folder;

    /** The waypoint of the one upsert that the line sends Steve. */
    private static JsonObject upsert(ServerConsole console, String line) {
        return only(console.run(line), "Steve").getAsJsonObject("waypoint");
    }

    @Test
    void permissionGateLetsOperatorsThroughWithTheirWorldAsDimension() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // The extra word puts Steve in the_nether world, which later shows up as the upsert's
        // dimension.
        console.run("join Steve the_nether", "tick 20");

        // A non-op is refused. After "op Steve", the same line goes through.
        assertEquals(List.of("[to Steve] You need OP to use this command."), console.run("as Steve " + SET_HOME));
        console.run("op Steve");
        // A set run by a player carries that player's world as dimension; the same set from the
        // console carries no dimension key.
        assertEquals("minecraft:the_nether", upsert(console, "as Steve " + SET_HOME).get("dimension").getAsString());
        assertFalse(upsert(console, SET_HOME).has("dimension"));
    }

    @Test
    void setReadsItsOptionalGroupsAndTargets() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "join Alex", "tick 20");

        // The optional group "10 0.8" after the 20 becomes fadeOutTicks 10 and opacity 0.8.
        assertEquals("10 0.8 scale_in", values(upsert(console,
            "wpl set Steve a 0 0 0 1 follow behind false 20 10 0.8 scale_in scale_out false A"), "fadeOutTicks", "opacity", "animationIn"));
        // With background true, the next four words are read as colour, opacity, scale and style:
        // red becomes 0xFF5555 (16733525) and rounded becomes ROUNDED.
        assertEquals("true 16733525 0.5 1.0 ROUNDED none", values(upsert(console,
            "wpl set Steve b 0 0 0 1 follow behind true red 0.5 1.0 rounded 20 none none false B"),
            "background", "backgroundColor", "backgroundOpacity", "backgroundScale", "backgroundStyle", "animationIn"));
        // An opacity of 1.5 is outside 0 to 1 and is refused, with only that line printed.
        assertEquals(List.of("opacity must be between 0 and 1: 1.5"),
            console.run("wpl set Steve c 0 0 0 1 follow behind false 20 10 1.5 none none false C"));
        // "@a" reaches both online players, so Alex gets his own upsert and 2 targets are
        // reported.
        List<String> all = console.run("wpl set @a d 0 0 0 1 follow behind false 20 none none false D");
        assertEquals(1, messages(all, "Alex").size());
        assertTrue(all.contains("Waypoint 'd' set for 2 target(s)."));
    }

    @Test
    void figureReadsItsOptionalGroupsAndRefusesBadOnes() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "tick 20");

        // follow_90 becomes FOLLOW_CAMERA at 90 degrees and #ff0000 becomes 16711680. The last
        // four numbers fill pitch, roll, width_x and width_z.
        assertEquals("FOLLOW_CAMERA 90.0 16711680 10 0.8 spin_in spin_out 0.0 90.0 3.0 3.0", values(upsert(console,
            "wpl figure Steve f star 5 70 5 follow_90 1.5 2 #ff0000 20 10 0.8 spin_in spin_out 0 90 3 3"),
            "rotationMode", "rotationDegrees", "figureColor", "fadeOutTicks", "opacity", "animationIn", "animationOut",
            "figurePitch", "figureRoll", "figureWidthX", "figureWidthZ"));
        // The line stops after the group's first value, 10, so the group is incomplete and refused
        // as missing arguments.
        assertEquals(List.of("Missing arguments."), console.run("wpl figure Steve f star 5 70 5 0 1.5 2 gold 20 10"));
        // "Hello" is not a shape name, so the figure is text, and widths are refused for it.
        assertEquals(List.of("width_x and width_z only apply to shapes, not to text figures."),
            console.run("wpl figure Steve t Hello 5 70 5 0 1.5 2 gold 20 10 0.8 none none 0 0 3 3"));
        // spin_in is accepted only as the in-animation, not as the out-animation.
        assertEquals(List.of("Invalid anim_out: spin_in"), console.run("wpl figure Steve f star 5 70 5 0 1.5 2 gold 20 10 0.8 none spin_in"));
        assertEquals(List.of("radius must be greater than 0."), console.run("wpl figure Steve f star 5 70 5 0 0 2 gold 20"));
    }

    @Test
    void rotationRenderColourStyleAndInterpolationParsing() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "tick 20");

        // follow_vertical_45 splits into FOLLOW_VERTICAL and 45 degrees, far-front becomes
        // FAR_FRONT, and 0x00ff00 becomes 65280.
        assertEquals("FOLLOW_VERTICAL 45.0 FAR_FRONT 65280", values(upsert(console,
            "wpl set Steve a 0 0 0 1 follow_vertical_45 far-front true 0x00ff00 0.5 1 square 0 none none false A"),
            "rotationMode", "rotationDegrees", "renderMode", "backgroundColor"));
        assertEquals("FOLLOW_HORIZONTAL", upsert(console,
            "wpl set Steve a 0 0 0 1 follow_horizontal behind false 0 none none false A").get("rotationMode").getAsString());
        String tail = " false 0 none none false A";
        // A rotation word that is neither a follow mode nor a number falls through to number
        // parsing and is reported that way.
        assertEquals(List.of("Invalid number for rotation: sideways"), console.run("wpl set Steve a 0 0 0 1 sideways behind" + tail));
        assertEquals(List.of("Invalid render mode: above"), console.run("wpl set Steve a 0 0 0 1 0 above" + tail));
        // A five-digit hex colour is refused.
        assertEquals(List.of("Invalid color: #12345"), console.run("wpl set Steve a 0 0 0 1 0 behind true #12345 0.5 1 square 0 none none false A"));
        assertEquals(List.of("Invalid background style: oval"), console.run("wpl set Steve a 0 0 0 1 0 behind true red 0.5 1 oval 0 none none false A"));
        assertEquals(List.of("Invalid interpolation: warp"), console.run("wpl move Steve a 1 2 3 1 0 warp 20"));
    }

    @Test
    void timerNeedsAQuotedTimeWithinRange() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "tick 20");
        String timer = "wpl timer set Steve t 0 70 0 1.0 follow front false 0 none none none false ";

        // 01:02:03 is 3723 seconds; 3723 × 20 = 74460 ticks.
        assertEquals(74460, upsert(console, timer + "Time \"01:02:03\" left").get("timerRemainingTicks").getAsLong());
        // The time has to sit inside double quotes; the same time unquoted is refused.
        assertEquals(List.of("Timer text must contain a quoted time using \"HH:MM:SS\"."), console.run(timer + "Time 00:00:03"));
        // 60 minutes is out of range even with the hours at zero.
        assertEquals(List.of("Timer must use HH:MM:SS with minutes/seconds from 00 to 59."), console.run(timer + "\"00:60:00\""));
        // "timer" without the set word prints the timer usage line.
        assertEquals(List.of("Usage: /waypointplugin timer set <@a|player> <id> ..."), console.run("wpl timer Steve t"));
    }

    @Test
    void removeRadiusBoundsAndZeroDisables() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // Radius 3 is in force before the refused lines, so the final check shows that 0 turned it
        // off.
        console.run("join Steve", "tick 20", SET_HOME, "wpl remove_radius Steve home 3 20");

        assertEquals(List.of("Radius must be 0 or greater."), console.run("wpl remove_radius Steve home -1 20"));
        assertEquals(List.of("fade_out must be 0 or greater."), console.run("wpl remove_radius Steve home 3 -1"));
        List<String> off = console.run("wpl remove_radius Steve home 0 20");
        // Radius 0 disables the check, and the client is sent -1 as the radius.
        assertEquals(-1, only(off, "Steve").get("radius").getAsDouble());
        assertTrue(off.contains("Disabled remove_radius for 1 waypoint(s)."));
        // Standing exactly on home afterwards removes nothing and prints nothing.
        assertTrue(console.run("tp Steve 10 64 -5", "tick").isEmpty());
    }

    @Test
    void zoneRemovesForTheSteppingPlayerOnlyOrForEveryone() throws Exception {
        // mine uses the default for remove_only_for_player, while shared sets it to false and has
        // an on_remove say.
        ServerConsole console = new ServerConsole(folder, "waypoint-actions:\n  mine:\n    remove_radius: 2\n"
            + "  shared:\n    remove_radius: 2\n    remove_only_for_player: false\n"
            + "    on_remove:\n      - 'console_command: say %player% cleared %waypoint%'\n");
        console.run("join Steve", "join Alex", "tick 20", "wpl set @a mine 50 64 0 1 0 behind false 0 none none false M",
            "wpl set @a shared -50 64 0 1 0 behind false 0 none none false S", "tp Alex 0 64 50");

        // Steve at 50 64 1 is 1 block from mine, inside radius 2. Only his copy goes, and Alex,
        // who stands far away, gets nothing.
        List<String> mine = console.run("tp Steve 50 64 1", "tick");
        assertEquals("mine", only(mine, "Steve").get("id").getAsString());
        assertTrue(messages(mine, "Alex").isEmpty());
        // Stepping into shared removes it for Alex as well.
        List<String> shared = console.run("tp Steve -50 64 1", "tick");
        assertEquals("shared", only(shared, "Alex").get("id").getAsString());
        assertEquals("shared", only(shared, "Steve").get("id").getAsString());
        // The on_remove action runs once, named after the player who stepped in, not once per
        // player.
        assertEquals(List.of("[Server] Steve cleared shared"), shared.stream().filter(line -> line.startsWith("[Server]")).toList());
    }

    @Test
    void stepRunsOncePerEntryOrOnceEver() throws Exception {
        String step = "    step_radius: 4\n    on_step:\n      - 'console_command: say %waypoint%'\n";
        ServerConsole console = new ServerConsole(folder, "waypoint-actions:\n  again:\n" + step
            + "  once:\n    execute_only_once: true\n" + step);
        console.run("join Steve", "tick 20", "wpl set Steve again 10 64 0 1 0 behind false 0 none none false A",
            "wpl set Steve once 10 64 0 1 0 behind false 0 none none false O");

        // Both waypoints sit at 10 64 0. Standing 1 block away for 3 ticks runs each rule once,
        // not once per tick.
        assertEquals(List.of("[Server] again", "[Server] once"), console.run("tp Steve 10 64 1", "tick 3"));
        // Leaving to 20 blocks away and coming back runs again a second time, but once never again
        // because of execute_only_once.
        assertEquals(List.of("[Server] again"), console.run("tp Steve 30 64 0", "tick", "tp Steve 10 64 1", "tick"));
    }

    @Test
    void waitAndWaitTicksDelayTheRestInOrder() throws Exception {
        ServerConsole console = new ServerConsole(folder, "waypoint-actions:\n  home:\n    on_remove:\n"
            + "      - 'console_command: say a'\n      - 'wait: 1'\n      - 'console_command: say b'\n"
            + "      - 'wait_ticks: 2'\n      - 'console_command: say c'\n"
            + "  '*':\n    on_remove:\n      - 'console_command: say any'\n");
        console.run(SET_HOME);

        // say a runs at once. The '*' rule's say any runs before the wait ends, so a wait delays
        // only the rest of its own list.
        assertEquals(List.of("[Server] a", "[Server] any", "Removed 1 waypoint(s)."), console.run("wpl remove Steve home"));
        assertTrue(console.run("tick 19").isEmpty());
        // "wait: 1" is one second: nothing for 19 ticks, then b on the 20th.
        assertEquals(List.of("[Server] b"), console.run("tick"));
        assertTrue(console.run("tick").isEmpty());
        // wait_ticks 2 counts ticks: c comes on the second tick after b.
        assertEquals(List.of("[Server] c"), console.run("tick"));
    }

    @Test
    void unknownActionsAndBadDelaysWarnAndTheRestRuns() throws Exception {
        ServerConsole console = new ServerConsole(folder, "waypoint-actions:\n  home:\n    on_step:\n      - 'say x'\n"
            + "    on_remove:\n      - 'teleport: spawn'\n      - 'wait: soon'\n      - 'console_command: say done'\n");

        // on_step without a step_radius above 0 is warned about when reload reads the file.
        assertEquals(List.of("[WARNING] [CustomWaypoints] waypoint-actions.home.on_step needs a step_radius greater than 0."),
            console.run("wpl reload").subList(0, 1));
        // An unknown action and a non-numeric delay each log a warning and are skipped, and the
        // next console_command still runs.
        assertEquals(List.of(
            "[WARNING] [CustomWaypoints] Unknown waypoint action 'teleport: spawn' (use console_command, wait or wait_ticks).",
            "[WARNING] [CustomWaypoints] Invalid delay in waypoint action 'wait: soon'.", "[Server] done"),
            console.run(SET_HOME, "wpl remove Steve home").subList(1, 4));
    }

    @Test
    void followByNameIsRemovedOnlyWhenThatEntityDies() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "tick 20");
        String cat = console.run("summon cat Rex").get(0);
        String wolf = console.run("summon wolf").get(0);
        // Rex is the cat's name, not a UUID, so the waypoint is tied to the entity carrying that
        // name.
        console.run("wpl follow Steve pet Rex 0 2 0 1.0 behind false 0 none none false {entity_displayname}");

        // Killing an entity that the waypoint does not follow changes nothing.
        assertTrue(console.run("kill " + wolf).isEmpty());
        assertEquals("pet", only(console.run("kill " + cat), "Steve").get("id").getAsString());
    }
}
