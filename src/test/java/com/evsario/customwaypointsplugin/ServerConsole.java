package com.evsario.customwaypointsplugin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.evsario.standin.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/** The stand-in server with the plug-in as plugin.yml names it, driven by console lines as an admin types them. */
final class ServerConsole {
    final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    /**
     * Length of the output already handed out by run, so that each call returns only the lines
     * printed since the previous call.
     */
    private int read;

    ServerConsole(Path folder) throws Exception {
        this(folder, null);
    }

    /** Writes config.yml when given, runs the lines before the plug-in is enabled, then enables it quietly. */
    ServerConsole(Path folder, String config, String... before) throws Exception {
        this.folder = folder;
        if (config != null) {
            Files.createDirectories(data("config.yml").getParent());
            Files.writeString(data("config.yml"), config);
        }
        // Autoflush is on, so everything printed is already in the buffer by the time run reads
        // it.
        server = new StandInServer(folder, new PrintStream(output, true, UTF_8));
        run(before);
        server.enable(Path.of("target/classes"));
        // Discards what enabling printed, so a test's first run sees only the lines it caused
        // itself.
        run();
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        String all = output.toString(UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh.lines().toList();
    }

    /** The decoded custom_waypoints:sync messages to that player among the lines. */
    static List<JsonObject> messages(List<String> lines, String player) {
        String prefix = "[" + player + " <- custom_waypoints:sync] ";
        return lines.stream().filter(line -> line.startsWith(prefix))
            .map(line -> JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject()).toList();
    }

    /**
     * Throws unless exactly one sync message went to that player, so a stray join sync or a second
     * update fails the test.
     */
    static JsonObject only(List<String> lines, String player) {
        List<JsonObject> messages = messages(lines, player);
        if (messages.size() != 1) {
            throw new AssertionError("one message to " + player + " expected in " + lines);
        }
        return messages.get(0);
    }

    /** The waypoint's values of those keys, space-separated. */
    static String values(JsonObject waypoint, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            // A key the waypoint lacks makes get return null, and getAsString then throws.
            text.append(waypoint.get(key).getAsString()).append(' ');
        }
        return text.toString().trim();
    }

    Path data(String file) {
        return folder.resolve("plugins/CustomWaypoints").resolve(file);
    }

    static UUID uuid(String name) {
        // A type 3 UUID of "OfflinePlayer:" plus the name, so the same name gives the same id on
        // every run and across restarts.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }
}
