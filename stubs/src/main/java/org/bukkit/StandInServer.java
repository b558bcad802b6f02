// Stand-in server console, not a Minecraft server: it loads plug-ins from their plugin.yml, hands them
// commands, events and ticks, and lets a user act as players by typed lines. What players are shown is printed.
package org.bukkit;

import com.earth2me.essentials.Essentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    static StandInServer current;

    final Map<String, World> worlds = new LinkedHashMap<>();
    /** Online players by lower-case name. */
    final Map<String, Player> online = new LinkedHashMap<>();
    /** Everyone who joined during this run, online or not. */
    final Map<UUID, Player> known = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commandsByLabel = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private int read;
    private final File folder;
    private boolean stopped;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + strip(message));
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
        for (World world : List.of(new World("world", World.Environment.NORMAL), new World("world_nether", World.Environment.NETHER),
                new World("world_the_end", World.Environment.THE_END))) {
            worlds.put(world.getName(), world);
        }
    }

    /**
     * Arguments: the server folder, then "essentials" to load the EssentialsX stand-in as well.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "server"), args.length > 1 && args[1].equals("essentials"));
        print("Ready. Lines: join <player> [op] | perm <player> <permission> | [<player>] /<command> [args]"
                + " | <player> move <x> <y> <z> [world] | <player> hold <material> [name] | <player> click <slot> [left|right|shift-left|shift-right|double-click]"
                + " | <player> drag <slot>... | <player> quit | tick [n] | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.run("stop");
    }

    /**
     * Loads the plug-in named by the plugin.yml on the class path and enables it; with essentials, the
     * EssentialsX stand-in is enabled first, under the name "Essentials".
     */
    public static StandInServer start(File folder, boolean essentials) throws Exception {
        StandInServer server = new StandInServer(folder);
        current = server;
        if (essentials) {
            server.enable(new Essentials(), "Essentials", Map.of());
        }
        // Only main, name, and commands with their aliases are read from plugin.yml; no other key
        // has any effect here.
        Map<String, Object> description = new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        Map<String, PluginCommand> commands = new HashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name);
            commands.put(name, command);
            server.commandsByLabel.put(name, command);
            for (String alias : (List<String>) properties.getOrDefault("aliases", List.of())) {
                server.commandsByLabel.put(alias.toLowerCase(Locale.ROOT), command);
            }
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        server.enable(plugin, description.get("name").toString(), commands);
        return server;
    }

    private void enable(JavaPlugin plugin, String name, Map<String, PluginCommand> commands) {
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        pluginManager.addPlugin(plugin);
        plugin.setEnabled(true);
        plugin.getLogger().info("Enabled " + name);
    }

    public static void print(String line) {
        synchronized (StandInServer.class) {
            System.out.println(line);
            current.output.add(line);
        }
    }

    public static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    /**
     * Runs typed lines as the console does and returns all printed since the last call, a line each.
     */
    public String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            try {
                handle(line.trim(), line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                print("? could not run '" + line + "': " + e);
            }
        }
        synchronized (StandInServer.class) {
            String printed = String.join("\n", output.subList(read, output.size()));
            read = output.size();
            return printed;
        }
    }

    private void handle(String line, String[] words) throws InterruptedException {
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                // Every join puts the player at world 0.5 64 0.5 facing 0 0, where a Bukkit server
                // uses the saved position or the world spawn; joining again makes a new Player
                // object.
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"), new Location(worlds.get("world"), 0.5, 64, 0.5, 0, 0));
                online.put(words[1].toLowerCase(Locale.ROOT), player);
                known.put(player.getUniqueId(), player);
                print("[" + player.getName() + "] joined");
            }
            case "perm" -> player(words[1]).addPermission(words[2]);
            case "tick" -> {
                // Bukkit's scheduler has no such wait. Here background tasks finish before any
                // tick runs, so their results show at a fixed point.
                scheduler.awaitBackgroundTasks();
                // Ticks run only when typed, not 20 times a second as on a running server.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    scheduler.tick();
                }
            }
            case "stop" -> {
                if (!stopped) {
                    stopped = true;
                    scheduler.awaitBackgroundTasks();
                    List<Plugin> plugins = pluginManager.getPlugins();
                    Collections.reverse(plugins);
                    for (Plugin plugin : plugins) {
                        ((JavaPlugin) plugin).setEnabled(false);
                    }
                    print("Stopped.");
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    dispatch(console, line.substring(1));
                } else {
                    act(player(words[0]), line.substring(words[0].length()).trim(), words);
                }
            }
        }
    }

    private void act(Player player, String rest, String[] words) {
        if (rest.startsWith("/")) {
            dispatch(player, rest.substring(1));
            return;
        }
        switch (words[1]) {
            case "move" -> {
                World world = words.length > 5 ? worlds.get(words[5]) : player.getWorld();
                if (world == null) {
                    throw new IllegalArgumentException("no world " + words[5]);
                }
                Location from = player.getLocation();
                Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                // The move is applied whatever listeners do, whereas Bukkit keeps a player at from
                // when a listener cancels a PlayerMoveEvent.
                pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
                player.setLocation(to);
                print("[" + player.getName() + "] moved to " + to);
            }
            case "hold" -> {
                Material material = Material.matchMaterial(words[2]);
                if (material == null) {
                    throw new IllegalArgumentException("no material " + words[2]);
                }
                ItemStack item = new ItemStack(material);
                if (words.length > 3) {
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
                    item.setItemMeta(meta);
                }
                player.getInventory().setItemInMainHand(item);
                print("[" + player.getName() + "] holds " + material);
            }
            case "click" -> {
                String kind = words.length > 3 ? words[3] : "left";
                if (!Set.of("left", "right", "shift-left", "shift-right", "double-click").contains(kind)) {
                    throw new IllegalArgumentException("no click kind " + kind);
                }
                InventoryView view = openView(player);
                if (view != null) {
                    callCancellable(player, "click", new InventoryClickEvent(view, Integer.parseInt(words[2]), ClickType.valueOf(kind.toUpperCase(Locale.ROOT).replace('-', '_'))));
                }
            }
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 2; i < words.length; i++) {
                    slots.add(Integer.parseInt(words[i]));
                }
                InventoryView view = openView(player);
                if (view != null) {
                    callCancellable(player, "drag", new InventoryDragEvent(view, slots));
                }
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                online.remove(player.getName().toLowerCase(Locale.ROOT));
                print("[" + player.getName() + "] left");
            }
            default -> throw new IllegalArgumentException("no action " + words[1]);
        }
    }

    private InventoryView openView(Player player) {
        if (player.getOpenInventory() == null) {
            print("[" + player.getName() + "] has no menu open");
        }
        return player.getOpenInventory();
    }

    private void callCancellable(Player player, String what, InventoryInteractEvent event) {
        pluginManager.callEvent(event);
        print("[" + player.getName() + "] " + what + (event.isCancelled() ? " cancelled" : " not cancelled"));
    }

    private Player player(String name) {
        Player player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only the labels and aliases from plugin.yml are known; Bukkit also accepts the
        // plugin-prefixed form and its own server commands.
        PluginCommand command = commandsByLabel.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command /" + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
