/*
 * Drives the plug-in end to end through console lines, one test for each user-facing job: setting,
 * timing, counting, pausing, removing, moving, following, listing, figures, reload, actions,
 * persistence and tab completion. Each test builds a ServerConsole over a fresh folder, runs
 * lines, and checks either plain output lines or the JSON custom_waypoints:sync messages decoded
 * from that output. ServerConsole.run returns only what was printed since the previous call, and a
 * joining player gets a full sync 20 ticks later, so tests either run "tick 20" first or stay
 * under 20 ticks to keep only() at exactly one message. WaypointRulesTest reuses the command
 * constants declared here.
 */
package com.evsario.customwaypointsplugin;

import static com.evsario.customwaypointsplugin.ServerConsole.messages;
import static com.evsario.customwaypointsplugin.ServerConsole.only;
import static com.evsario.customwaypointsplugin.ServerConsole.uuid;
import static com.evsario.customwaypointsplugin.ServerConsole.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in ../shared/JOBS.md, typed at the stand-in server's console. */
class WaypointJobsTest {
    /**
     * Steve's plain waypoint 'home' at 10 64 -5. setSendsUpsert shows that 'follow' is read as
     * rotation FOLLOW_CAMERA, 'scale_in' as the in-animation and the trailing words 'Home base' as
     * raw text. Later tests place players relative to these coordinates.
     */
    static final String SET_HOME = "wpl set Steve home 10 64 -5 1.0 follow behind false 20 scale_in scale_out false Home base";
    /**
     * The quoted "00:00:03" is 3 seconds, which is 60 ticks at 20 ticks per second. After 20
     * ticks, 40 remain, and 40 ticks after that the timer ends.
     */
    static final String TIMER_RACE =
        "wpl timer set @a race 0 70 0 1.0 follow front false 0 none none block.note_block.pling false Ends in \"00:00:03\"";
    /**
     * A counter for Steve that counts up from zero; counterCountsUp expects counterTicks 20 after
     * 20 ticks.
     */
    static final String COUNTER_CLOCK =
        "wpl counter set Steve clock 0 70 0 1.0 follow front false 0 none none none true false Elapsed {counter}s";
    /**
     * A config.yml whose '*' entry gives every waypoint an on_remove rule. The rule runs a console
     * say with %player% and %waypoint% filled in, which shows up in output as "[Server] Steve lost
     * <id>".
     */
    static final String SAY_REMOVED = "waypoint-actions:\n  '*':\n    on_remove:\n      - 'console_command: say %player% lost %waypoint%'\n";

    /**
     * JUnit gives every test its own empty folder, so config.yml and waypoints.json never carry
     * over between tests.
     */
    @TempDir
    Path folder;

    @Test
    void enableWritesConfigLoadsWaypointsAndSyncsOnlinePlayers() throws Exception {
        Files.createDirectories(folder.resolve("plugins/CustomWaypoints"));
        // The file is written before the console exists, so enable has to load it. The key is
        // Steve's offline-mode UUID, and the waypoint carries only id and x, so x 3 must come
        // through loading unchanged.
        Files.writeString(folder.resolve("plugins/CustomWaypoints/waypoints.json"),
            "{\"players\":{\"" + uuid("Steve") + "\":{\"name\":\"Steve\",\"waypoints\":[{\"id\":\"home\",\"x\":3}]}}}");
        // "join Steve" runs before enable, so this also covers players who are already online when
        // the plug-in starts. Passing null writes no config, so enable must write the default.
        ServerConsole console = new ServerConsole(folder, null, "join Steve");

        // With no config.yml present, the file enable writes must have the same text as the
        // bundled /config.yml resource.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
            Files.readString(console.data("config.yml")));
        // The first full sync arrives exactly 20 ticks after enable: nothing comes in 19 ticks,
        // then one message arrives on the 20th.
        assertTrue(messages(console.run("tick 19"), "Steve").isEmpty());
        JsonObject full = only(console.run("tick"), "Steve");
        assertEquals("full", full.get("op").getAsString());
        assertEquals(3, full.getAsJsonArray("waypoints").get(0).getAsJsonObject().get("x").getAsDouble());
    }

    @Test
    void joinSendsStoredWaypoints20TicksLater() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // The join happens after enable here, so the 20-tick delay counts from the join.
        console.run(SET_HOME, "join Steve");

        assertTrue(messages(console.run("tick 19"), "Steve").isEmpty());
        JsonObject full = only(console.run("tick"), "Steve");
        assertEquals("full", full.get("op").getAsString());
        assertEquals("home", full.getAsJsonArray("waypoints").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void nonOpIsRefusedAndBareOrUnknownSubCommandsShowUsage() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve");

        // "as Steve" runs the line as that player. Steve is not op, so he alone gets the refusal,
        // shown with the "[to Steve]" prefix.
        assertEquals(List.of("[to Steve] You need OP to use this command."), console.run("as Steve wpl list Steve"));
        // A bare "wpl" prints the usage block, whose first and last lines are pinned. An unknown
        // sub-command must print the identical block.
        List<String> usage = console.run("wpl");
        assertEquals("Server syntax adds <@a|player> before each waypoint ID.", usage.get(0));
        assertEquals("/waypointplugin reload", usage.get(usage.size() - 1));
        assertEquals(usage, console.run("wpl nonsense"));
    }

    @Test
    void setSendsUpsert() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve");

        // No tick has run since the join, so the only message to Steve is the upsert that set
        // sends at once.
        List<String> out = console.run(SET_HOME);
        assertTrue(out.contains("Waypoint 'home' set for 1 target(s)."));
        JsonObject waypoint = only(out, "Steve").getAsJsonObject("waypoint");
        // A plain set produces kind STATIC; z is -5, the third coordinate of SET_HOME.
        assertEquals("STATIC", waypoint.get("kind").getAsString());
        assertEquals(-5, waypoint.get("z").getAsDouble());
        assertEquals("FOLLOW_CAMERA", waypoint.get("rotationMode").getAsString());
        assertEquals("scale_in", waypoint.get("animationIn").getAsString());
        assertEquals("Home base", waypoint.get("rawText").getAsString());
    }

    @Test
    void timerCountsDownThenRemovesAndRunsActions() throws Exception {
        ServerConsole console = new ServerConsole(folder, SAY_REMOVED);
        // "tick 20" drains the join's full sync, so only() later sees just the timer messages.
        console.run("join Steve", "tick 20");

        assertTrue(console.run(TIMER_RACE).contains("Timer waypoint 'race' set for 1 target(s)."));
        JsonObject update = only(console.run("tick 20"), "Steve");
        assertEquals("timer_update", update.get("op").getAsString());
        // The 60 ticks from "00:00:03", minus the 20 that have passed, give 40.
        assertEquals(40, update.get("timerRemainingTicks").getAsLong());
        // Another 40 ticks reach zero. The last message is the removal, and the '*' on_remove
        // action runs for race.
        List<String> end = console.run("tick 40");
        List<JsonObject> last = messages(end, "Steve");
        assertEquals("remove", last.get(last.size() - 1).get("op").getAsString());
        assertTrue(end.contains("[Server] Steve lost race"));
    }

    @Test
    void counterCountsUp() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", "tick 20", COUNTER_CLOCK);

        // Counting up, 20 ticks give counterTicks 20.
        JsonObject update = only(console.run("tick 20"), "Steve");
        assertEquals("timer_update", update.get("op").getAsString());
        assertEquals(20, update.get("counterTicks").getAsLong());
    }

    @Test
    void stoppedTimerAndCounterHoldUntilResumed() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // No "tick 20" runs after the join here. The full sync falls inside the later "tick 40"
        // and is used up there, so only() still sees one message.
        console.run("join Steve", TIMER_RACE, COUNTER_CLOCK);

        // Stopping a timer sends a timer_pause message with paused true straight away.
        JsonObject pause = only(console.run("wpl stoptimer Steve race"), "Steve");
        assertEquals("timer_pause", pause.get("op").getAsString());
        assertTrue(pause.get("paused").getAsBoolean());
        // Both stay stopped through 40 ticks and are then resumed.
        console.run("wpl stoptimer Steve clock", "tick 40", "wpl resumetimer Steve race", "wpl resumetimer Steve clock");
        List<JsonObject> updates = messages(console.run("tick 20"), "Steve");
        // Race still had 60 ticks when it was stopped, so 20 ticks after resuming it shows 40; the
        // 40 stopped ticks did not count. The counter likewise shows only the 20 ticks since
        // resuming. The updates come in race, clock order.
        assertEquals(40, updates.get(0).get("timerRemainingTicks").getAsLong());
        assertEquals(20, updates.get(1).get("counterTicks").getAsLong());
    }

    @Test
    void removeOneOrAllWithFadeOutAndActions() throws Exception {
        ServerConsole console = new ServerConsole(folder, SAY_REMOVED);
        console.run("join Steve", SET_HOME, TIMER_RACE);

        // The trailing 10 is the fade-out in ticks, echoed as fadeout. Both the action line and
        // the confirmation appear in the same output.
        List<String> one = console.run("wpl remove Steve home 10");
        JsonObject remove = only(one, "Steve");
        assertEquals("remove", remove.get("op").getAsString());
        assertEquals(10, remove.get("fadeout").getAsInt());
        assertTrue(one.containsAll(List.of("[Server] Steve lost home", "Removed 1 waypoint(s).")));
        // "@a" with "all" sends one remove_all. Only race is left, so the '*' action runs once and
        // one waypoint is counted.
        List<String> all = console.run("wpl remove @a all");
        assertEquals("remove_all", only(all, "Steve").get("op").getAsString());
        assertTrue(all.containsAll(List.of("[Server] Steve lost race", "Removed 1 waypoint(s).")));
    }

    @Test
    void removeRadiusRemovesWhenTheOwnerComesClose() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", SET_HOME);

        // Sets radius 3 around home (10 64 -5) with fade-out 20. The reply is a remove_radius
        // message carrying that radius.
        JsonObject radius = only(console.run("wpl remove_radius Steve home 3 20"), "Steve");
        assertEquals("remove_radius", radius.get("op").getAsString());
        assertEquals(3, radius.get("radius").getAsDouble());
        // At 10 64 -9 Steve is 4 blocks away, outside radius 3, so one tick sends nothing.
        assertTrue(messages(console.run("tp Steve 10 64 -9", "tick"), "Steve").isEmpty());
        // At 9 64 -4 he is √2 ≈ 1.41 away, inside radius 3. The next tick removes home with the
        // fade-out 20 given earlier.
        JsonObject remove = only(console.run("tp Steve 9 64 -4", "tick"), "Steve");
        assertEquals("remove", remove.get("op").getAsString());
        assertEquals(20, remove.get("fadeout").getAsInt());
    }

    @Test
    void listNamesIdsOrNone() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // No player joins, so list works from stored waypoints looked up by name.
        console.run(SET_HOME, COUNTER_CLOCK);

        assertEquals(List.of("Steve waypoints (2): home, clock"), console.run("wpl list Steve"));
        // A player with nothing stored gets the "no waypoints" line rather than an error.
        assertEquals(List.of("Alex has no waypoints."), console.run("wpl list Alex"));
    }

    @Test
    void moveAndMoveResetBackToHome() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", SET_HOME);

        // Moves home to x 20 with scale 2.0. Rotation 90 is read as STATIC at 90 degrees, with
        // smooth interpolation over 40 ticks; values() joins the fields with spaces.
        JsonObject move = only(console.run("wpl move Steve home 20 64 -5 2.0 90 smooth 40"), "Steve");
        assertEquals("move 20.0 2.0 STATIC 90.0 SMOOTH 40",
            values(move, "op", "x", "scale", "rotationMode", "rotationDegrees", "interpolation", "duration"));
        JsonObject reset = only(console.run("wpl move_reset Steve home linear 20"), "Steve");
        assertEquals("move_reset", reset.get("op").getAsString());
        assertEquals("LINEAR", reset.get("interpolation").getAsString());
        // stop saves waypoints.json. After move and move_reset, the stored home still holds the
        // values from set: x 10, scale 1 and FOLLOW_CAMERA.
        console.run("stop");
        JsonObject stored = stored(console, "Steve", 0);
        assertEquals(10, stored.get("x").getAsDouble());
        assertEquals(1, stored.get("scale").getAsDouble());
        assertEquals("FOLLOW_CAMERA", stored.get("rotationMode").getAsString());
    }

    @Test
    void followIsRemovedWhenItsEntityDies() throws Exception {
        ServerConsole console = new ServerConsole(folder, SAY_REMOVED);
        console.run("join Steve");
        // summon prints the new entity's UUID as its first line, and that UUID becomes the follow
        // target.
        String wolf = console.run("summon wolf").get(0);

        JsonObject waypoint = only(console.run("wpl follow Steve pet " + wolf
            + " 0 2 0 1.0 behind false 0 none none false {entity_displayname}"), "Steve").getAsJsonObject("waypoint");
        assertEquals("FOLLOW", waypoint.get("kind").getAsString());
        assertEquals(wolf, waypoint.get("followUuid").getAsString());
        // Killing the followed entity removes the waypoint and runs the '*' on_remove action.
        List<String> death = console.run("kill " + wolf);
        assertEquals("remove", only(death, "Steve").get("op").getAsString());
        assertTrue(death.contains("[Server] Steve lost pet"));
    }

    @Test
    void figureSendsUpsert() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve");

        List<String> out = console.run("wpl figure Steve star1 star 5 70 5 follow 1.5 2 gold 20");
        assertTrue(out.contains("Figure 'star1' set for 1 target(s)."));
        JsonObject waypoint = only(out, "Steve").getAsJsonObject("waypoint");
        // The colour name gold becomes 0xFFAA00, Minecraft's gold chat colour. The 1.5 and 2 come
        // out as figureRadius and figureHeight.
        assertEquals("FIGURE star 1.5 2.0 " + 0xFFAA00,
            values(waypoint, "kind", "figureShape", "figureRadius", "figureHeight", "figureColor"));
    }

    @Test
    void reloadPutsEditedRulesInForce() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run(SET_HOME);
        // config.yml is replaced on disk after enable. Reload then counts one waypoint entry with
        // actions, the '*' key.
        Files.writeString(console.data("config.yml"), SAY_REMOVED);

        assertEquals(List.of("Reloaded config.yml (1 waypoint(s) with actions)."), console.run("wpl reload"));
        assertTrue(console.run("wpl remove Steve home").contains("[Server] Steve lost home"));
    }

    @Test
    void actionsRunConsoleCommandsWithPlaceholders() throws Exception {
        // Gives home a step_radius of 4 and an on_step rule. The leading slash of /say is
        // accepted, and %player_name% is filled in through PlaceholderAPI.
        ServerConsole console = new ServerConsole(folder, "waypoint-actions:\n  home:\n    step_radius: 4\n    on_step:\n"
            + "      - 'console_command: /say %player% (%player_name%) near %waypoint%'\n");
        console.run("join Steve", SET_HOME);

        // At 10 64 -2 Steve is 3 blocks from home (10 64 -5), inside 4, so one tick runs the say.
        // The output holds only that line because the 20-tick sync has not come yet.
        assertEquals(List.of("[Server] Steve (Steve) near home"), console.run("tp Steve 10 64 -2", "tick"));
    }

    @Test
    void waypointsSurviveARestartAndAreAutosaved() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        // After 599 ticks no file exists yet. The 600th tick writes it, so the autosave happens at
        // 600 ticks.
        console.run(SET_HOME, "tick 599");
        assertFalse(Files.exists(console.data("waypoints.json")));
        console.run("tick");
        assertTrue(Files.exists(console.data("waypoints.json")));
        // stop also saves the counter added after the autosave, so a new console lists both
        // waypoints.
        console.run(COUNTER_CLOCK, "stop");

        assertEquals(List.of("Steve waypoints (2): home, clock"), new ServerConsole(folder).run("wpl list Steve"));

        // Invalid JSON: two array elements with no comma between them. The next console still
        // starts, and after it saves, the unreadable text is found unchanged in
        // waypoints.json.broken.
        String missingComma = "{\"players\":{\"" + uuid("Steve") + "\":{\"waypoints\":[{\"id\":\"home\"} {\"id\":\"mine\"}]}}}";
        Files.writeString(console.data("waypoints.json"), missingComma);
        new ServerConsole(folder).run(SET_HOME, "stop");
        assertEquals(missingComma, Files.readString(console.data("waypoints.json.broken")));
    }

    @Test
    void tabCompletesEachPosition() throws Exception {
        ServerConsole console = new ServerConsole(folder);
        console.run("join Steve", SET_HOME);

        // tab prints the completion list as its first output line. The first position lists the
        // sub-commands in this order.
        assertEquals("[set, remove, remove_radius, list, timer, counter, stoptimer, resumetimer, move, move_reset, follow, "
            + "figure, reload]", console.run("tab wpl ").get(0));
        // The player position offers @a plus the players who are online.
        assertEquals("[@a, Steve]", console.run("tab wpl list ").get(0));
        // After "remove <player>", it offers that player's waypoint ids followed by all.
        assertEquals("[home, all]", console.run("tab wpl remove Steve ").get(0));
        // The position after the scale offers the rotation choices: the follow modes, then the
        // four right angles.
        assertEquals("[follow, follow_horizontal, follow_vertical, 0, 90, 180, 270]",
            console.run("tab wpl set Steve home 1 2 3 1 ").get(0));
        // The shape position of figure begins with circle, square and star.
        assertTrue(console.run("tab wpl figure Steve f ").get(0).startsWith("[circle, square, star"));
    }

    /**
     * Reads the saved file directly: players is keyed by the offline UUID string, and each entry
     * holds a waypoints array indexed by index.
     */
    static JsonObject stored(ServerConsole console, String player, int index) throws Exception {
        return JsonParser.parseString(Files.readString(console.data("waypoints.json"))).getAsJsonObject()
            .getAsJsonObject("players").getAsJsonObject(uuid(player).toString())
            .getAsJsonArray("waypoints").get(index).getAsJsonObject();
    }
}
