// Stand-in for the Bukkit API: the static entry point, answered by the running StandInServer.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {
    }

    public static World getWorld(String name) {
        return StandInServer.current.worlds.get(name);
    }

    public static Player getPlayer(UUID uuid) {
        return StandInServer.current.online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public static Player getPlayerExact(String name) {
        return StandInServer.current.online.get(name.toLowerCase());
    }

    /**
     * A player never seen gets the offline-mode UUID of the name, with no name and no play time.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        for (OfflinePlayer player : getOfflinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        UUID uuid = offlineUuid(name);
        return new OfflinePlayer() {
            public String getName() {
                return null;
            }

            public UUID getUniqueId() {
                return uuid;
            }

            public boolean hasPlayedBefore() {
                return false;
            }
        };
    }

    /**
     * Bukkit also returns players saved in earlier runs; here only those who joined this
     * StandInServer count, so a restart forgets them.
     */
    public static OfflinePlayer[] getOfflinePlayers() {
        return StandInServer.current.known.values().toArray(new OfflinePlayer[0]);
    }

    /**
     * Not part of Bukkit's API; it gives the offline-mode UUID that getOfflinePlayer uses for
     * unknown names.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current.scheduler;
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current.pluginManager;
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.current.dispatch(sender, commandLine);
    }
}
