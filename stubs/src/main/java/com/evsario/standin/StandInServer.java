// Stand-in for a Paper server, not the real one. It loads one plug-in the way Paper does (plugin.yml from the
// jar or classes folder, its main class, the data folder plugins/<name>/), runs scheduled tasks tick by tick,
// fires join and death events, and takes console lines (see README.md). What a plug-in sends a player on a
// channel is printed as the client mod would receive it.
package com.evsario.standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, Messenger {
    private final Path folder;
    private final PrintStream out;
    private final Map<NamespacedKey, World> worlds = new LinkedHashMap<>();
    /** Every player seen since the start, online or not. */
    private final Map<UUID, Human> players = new LinkedHashMap<>();
    private final Map<UUID, Living> entities = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final List<Map.Entry<Listener, Method>> eventHandlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(plain(message));
        }
    };
    private JavaPlugin plugin;
    private long currentTick;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String name : List.of("overworld", "the_nether", "the_end")) {
            NamespacedKey key = NamespacedKey.fromString(name);
            worlds.put(key, () -> key);
        }
        Bukkit.setServer(this);
    }

    /** Usage: StandInServer <plug-in jar or classes folder> [server folder, default run]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 1 ? args[1] : "run"), System.out);
        server.enable(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !server.console(line)) {
                return;
            }
        }
        server.stop();
    }

    /** Reads plugin.yml from the jar or folder, creates its main class and enables it. */
    public void enable(Path pluginPath) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, options) -> {
            PluginCommand command = new PluginCommand();
            commands.put(label.toString().toLowerCase(Locale.ROOT), command);
            Object aliases = options instanceof Map<?, ?> map ? map.get("aliases") : null;
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), logger(name), commands);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    public void stop() {
        if (plugin != null) {
            plugin.getLogger().info("Disabling");
            // Scheduled tasks and event handlers stay in place after onDisable here, unlike Paper,
            // which cancels a disabled plug-in's tasks and unregisters its listeners.
            plugin.onDisable();
            plugin = null;
        }
    }

    /** Runs one console line; false once the line was stop. */
    public boolean console(String line) {
        String[] words = line.trim().split(" +");
        String rest = line.stripLeading().substring(words[0].length()).stripLeading();
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "as" -> {
                    Human player = online(words[1]);
                    if (player != null) {
                        dispatchCommand(player, rest.substring(words[1].length()).trim());
                    }
                }
                case "op" -> operators.add(getOfflinePlayer(words[1]).getUniqueId());
                case "join" -> join(words[1], words.length > 2 ? words[2] : "overworld");
                case "quit" -> {
                    Human player = online(words[1]);
                    if (player != null) {
                        // No quit event is fired here, unlike Paper, which calls PlayerQuitEvent
                        // when a player leaves.
                        player.online = false;
                    }
                }
                case "tp" -> {
                    Human player = online(words[1]);
                    if (player != null) {
                        player.location = new Location(player.getWorld(), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    }
                }
                case "summon" -> {
                    String customName = rest.substring(words[1].length()).trim();
                    Living entity = new Living(UUID.randomUUID(), words[1], customName.isEmpty() ? null : customName);
                    entity.location = new Location(getWorld(NamespacedKey.fromString("overworld")), 0, 64, 0);
                    entities.put(entity.getUniqueId(), entity);
                    print(entity.getUniqueId().toString());
                }
                case "kill" -> {
                    Living entity = entities.remove(UUID.fromString(words[1]));
                    if (entity == null) {
                        print("No entity " + words[1]);
                    } else {
                        callEvent(new EntityDeathEvent(entity));
                    }
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "tab" -> print(tabComplete(rest.startsWith("/") ? rest.substring(1) : rest).toString());
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException exception) {
            print("Cannot run '" + line + "': " + exception);
        }
        return true;
    }

    private void join(String name, String worldName) {
        NamespacedKey key = NamespacedKey.fromString(worldName);
        World world = key == null ? null : getWorld(key);
        if (world == null) {
            print("No world " + worldName);
            return;
        }
        Human player = players.computeIfAbsent(offlineId(name), id -> new Human(id, name));
        player.location = new Location(world, 0, 64, 0);
        player.online = true;
        callEvent(new PlayerJoinEvent(player));
    }

    private Human online(String name) {
        Human player = (Human) getPlayerExact(name);
        if (player == null) {
            print(name + " is not online.");
        }
        return player;
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : tasks.stream().filter(task -> task.due <= currentTick).toList()) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    private List<String> tabComplete(String line) {
        String[] words = line.split(" ", -1);
        // A line with no space yet gives an empty list here, unlike Paper, which completes command
        // labels as they are typed.
        PluginCommand command = words.length > 1 ? commands.get(words[0].toLowerCase(Locale.ROOT)) : null;
        return command == null ? List.of() : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : eventHandlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException exception) {
                    print("Could not pass " + event.getClass().getSimpleName() + ": " + exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void print(String line) {
        out.println(line);
        out.flush();
    }

    private static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    /** The UUID Paper gives a name in offline mode. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        Human player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Human player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        // Unknown names always get the offline-mode UUID here, while Paper gives that UUID only
        // when online mode is off.
        return new Stranger(offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.containsKey(id) ? players.get(id) : new Stranger(id, null);
    }

    @Override
    public Entity getEntity(UUID id) {
        return entities.containsKey(id) ? entities.get(id) : getPlayer(id);
    }

    @Override
    public World getWorld(NamespacedKey key) {
        return worlds.get(key);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        if (label.equals("say")) {
            print("[Server] " + String.join(" ", args));
            return true;
        }
        // Of the server's own commands only say is known here, so any other vanilla command gets
        // this message instead of running.
        sender.sendMessage("Unknown command: " + commandLine);
        return false;
    }

    /** Calls the listener's @EventHandler methods, package-private ones too, for events of their parameter type. */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only methods declared on the listener's own class are found. Handlers later run in
        // registration order, and the priority and ignoreCancelled settings of @EventHandler are
        // ignored. Bukkit, by contrast, also takes public inherited methods and orders handlers by
        // EventPriority.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                eventHandlers.add(Map.entry(listener, method));
            }
        }
    }

    /** The stand-in of the PlaceholderAPI plug-in is always there. */
    @Override
    public boolean isPluginEnabled(String name) {
        // The loaded plug-in's own name also gives false here, unlike Paper, where every enabled
        // plug-in reports true.
        return name.equals("PlaceholderAPI");
    }

    @Override
    public void runTaskLater(Plugin owner, Runnable task, long delay) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), 0));
    }

    @Override
    public void runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        // Any channel name is taken here, unlike Bukkit's messenger, which rejects names without a
        // namespace or longer than its limit.
        channels.add(channel);
    }

    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private record Stranger(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    private static class Living implements LivingEntity {
        private final UUID id;
        private final String type;
        private final String customName;
        Location location;

        Living(UUID id, String type, String customName) {
            this.id = id;
            this.type = type;
            this.customName = customName;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return customName != null ? customName : type;
        }

        @Override
        public Component customName() {
            return customName == null ? null : Component.text(customName);
        }

        @Override
        public Location getLocation() {
            return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }
    }

    private final class Human extends Living implements Player {
        boolean online;

        Human(UUID id, String name) {
            super(id, name, null);
        }

        @Override
        public Server getServer() {
            return StandInServer.this;
        }

        /** Players hold a permission only as operators. */
        @Override
        public boolean hasPermission(String permission) {
            // A permission whose plugin.yml default is true is still refused to non-operators
            // here, unlike Paper.
            return operators.contains(getUniqueId());
        }

        @Override
        public void sendMessage(String message) {
            if (online) {
                print("[to " + getName() + "] " + plain(message));
            }
        }

        /** Prints the message as the client gets it: a VarInt length, then that many bytes of UTF-8. */
        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!channels.contains(channel)) {
                // Bukkit throws ChannelNotRegisteredException here instead. The message is also
                // printed whatever the client registered, while Paper sends only on channels the
                // client has announced.
                throw new IllegalArgumentException("Channel " + channel + " is not registered");
            }
            if (!online) {
                return;
            }
            int length = 0;
            int index = 0;
            byte next;
            do {
                next = message[index];
                length |= (next & 0x7F) << (7 * index++);
            } while ((next & 0x80) != 0);
            print("[" + getName() + " <- " + channel + "] " + new String(message, index, length, StandardCharsets.UTF_8));
        }
    }
}
