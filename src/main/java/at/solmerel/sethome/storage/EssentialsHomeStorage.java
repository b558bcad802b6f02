/*
 * Stores homes through the EssentialsX plugin's per-player User objects instead of this plugin's
 * own files. Queries that can accept a missing player, such as the name list, existence check and
 * bulk listing, fall back to empty results. Single-home reads and all writes throw instead.
 * Nothing is cached here, so clearCache has nothing to drop.
 */
package at.solmerel.sethome.storage;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class EssentialsHomeStorage implements HomeStorage {
    private final Essentials essentials;

    public EssentialsHomeStorage(Plugin plugin) {
        // The cast requires the given plugin instance to be EssentialsX; any other plugin fails
        // here with a ClassCastException at construction.
        this.essentials = (Essentials) plugin;
    }

    @Override
    public String getBackendName() {
        return "EssentialsX";
    }

    @Override
    public boolean isExternalBackend() {
        return true;
    }

    @Override
    public Set<String> getHomeNames(UUID uuid) {
        User user = getUser(uuid);
        if (user == null) {
            return new TreeSet<>();
        }
        // Copying into a TreeSet sorts the names alphabetically and drops duplicates, so callers
        // get a stable order independent of the EssentialsX collection.
        return new TreeSet<>(user.getHomes());
    }

    @Override
    public boolean hasHome(UUID uuid, String homeName) {
        // Builds the whole sorted set for a single lookup; the match is case-sensitive against
        // whatever names EssentialsX reports.
        return getHomeNames(uuid).contains(homeName);
    }

    @Override
    public Location getHomeLocation(UUID uuid, String homeName) throws Exception {
        User user = requireUser(uuid);
        return user.getHome(homeName);
    }

    @Override
    public Map<String, Location> getHomes(UUID uuid) {
        Map<String, Location> homes = new LinkedHashMap<>();
        User user = getUser(uuid);
        if (user == null) {
            return homes;
        }

        // Sorted iteration into the LinkedHashMap keeps alphabetical order; a home whose location
        // or world is null, or whose lookup throws, is skipped rather than failing the whole
        // listing.
        for (String name : new TreeSet<>(user.getHomes())) {
            try {
                Location location = user.getHome(name);
                if (location == null) {
                    continue;
                }

                World world = location.getWorld();
                if (world == null) {
                    continue;
                }

                homes.put(name, location);
            } catch (Exception ignored) {
                // Ignore broken homes from the external backend.
            }
        }

        return homes;
    }

    @Override
    public void setHome(UUID uuid, String homeName, Location location) throws Exception {
        requireUser(uuid).setHome(homeName, location);
    }

    @Override
    public void deleteHome(UUID uuid, String homeName) throws Exception {
        requireUser(uuid).delHome(homeName);
    }

    @Override
    public void renameHome(UUID uuid, String oldName, String newName) throws Exception {
        requireUser(uuid).renameHome(oldName, newName);
    }

    @Override
    public void clearCache() {
    }

    @Override
    public File getBackupSourceDirectory() {
        // supportsBackups is not overridden here, so the interface default of false still applies
        // alongside this directory.
        return new File(essentials.getDataFolder(), "userdata");
    }

    private User getUser(UUID uuid) {
        return essentials.getUser(uuid);
    }

    /**
     * Turns a null user lookup into a checked exception with a fixed message, for operations that
     * cannot proceed without player data.
     */
    private User requireUser(UUID uuid) throws Exception {
        User user = getUser(uuid);
        if (user == null) {
            throw new Exception("Player data could not be loaded from EssentialsX.");
        }
        return user;
    }
}
