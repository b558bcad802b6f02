// Stand-in for the EssentialsX plug-in: only the user look-up that SetHome's EssentialsX backend calls.
package com.earth2me.essentials;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
    private final Map<UUID, User> users = new HashMap<>();

    /**
     * The user of a player that the server knows; null for a UUID that it has never seen.
     */
    public User getUser(UUID uuid) {
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return users.computeIfAbsent(uuid, id -> new User(new File(getDataFolder(), "userdata/" + id + ".yml")));
            }
        }
        return null;
    }
}
