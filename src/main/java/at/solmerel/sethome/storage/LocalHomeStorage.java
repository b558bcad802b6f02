/*
 * Stores homes in this plugin's own files, one YAML document per player under the homes folder.
 * Each home is a top-level section holding the world name, coordinates, yaw and pitch. Documents
 * are loaded lazily, cached by UUID, and written back in full after every change. A key counts as
 * a home when it has a world entry, and a location is rebuilt only when that world is currently
 * loaded. This backend opts into backups and offers its homes folder as the source.
 */
package at.solmerel.sethome.storage;

import at.solmerel.sethome.SetHome;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class LocalHomeStorage implements HomeStorage {
    private final SetHome plugin;
    private final Map<UUID, YamlConfiguration> playerConfigs = new HashMap<>();

    public LocalHomeStorage(SetHome plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getBackendName() {
        return "local";
    }

    @Override
    public boolean isExternalBackend() {
        return false;
    }

    @Override
    public Set<String> getHomeNames(UUID uuid) {
        YamlConfiguration config = getPlayerConfig(uuid);
        Set<String> homes = new TreeSet<>();
        // Only top-level keys with a world entry count, so stray sections are skipped; unlike
        // getHomes, names are listed even when their world is not loaded.
        for (String key : config.getKeys(false)) {
            if (config.contains(key + ".world")) {
                homes.add(key);
            }
        }
        return homes;
    }

    @Override
    public boolean hasHome(UUID uuid, String homeName) {
        // Home names are case-sensitive here, unlike icon keys, which are lowercased.
        return getPlayerConfig(uuid).contains(homeName + ".world");
    }

    @Override
    public Location getHomeLocation(UUID uuid, String homeName) {
        YamlConfiguration config = getPlayerConfig(uuid);
        return toLocation(config, homeName);
    }

    @Override
    public Map<String, Location> getHomes(UUID uuid) {
        Map<String, Location> homes = new LinkedHashMap<>();
        YamlConfiguration config = getPlayerConfig(uuid);

        // Sorted iteration into the LinkedHashMap gives alphabetical order; homes whose world
        // entry is missing, blank or not loaded are left out.
        for (String name : new TreeSet<>(config.getKeys(false))) {
            Location location = toLocation(config, name);
            if (location != null) {
                homes.put(name, location);
            }
        }

        return homes;
    }

    @Override
    public void setHome(UUID uuid, String homeName, Location location) {
        YamlConfiguration config = getPlayerConfig(uuid);
        // A location without a world stores null, which removes the world entry, so that home then
        // fails every world check and reads as absent.
        config.set(homeName + ".world", location.getWorld() == null ? null : location.getWorld().getName());
        config.set(homeName + ".x", location.getX());
        config.set(homeName + ".y", location.getY());
        config.set(homeName + ".z", location.getZ());
        config.set(homeName + ".yaw", location.getYaw());
        config.set(homeName + ".pitch", location.getPitch());
        savePlayerConfig(uuid, config);
    }

    @Override
    public void deleteHome(UUID uuid, String homeName) {
        YamlConfiguration config = getPlayerConfig(uuid);
        // Setting the section to null removes the whole home; deleting an unknown name still
        // rewrites the file.
        config.set(homeName, null);
        savePlayerConfig(uuid, config);
    }

    @Override
    public void renameHome(UUID uuid, String oldName, String newName) throws Exception {
        YamlConfiguration config = getPlayerConfig(uuid);

        // All checks run before any change, so a failed rename leaves the document untouched;
        // renaming work to work fails with already exists, since the target check finds the source
        // itself.
        if (!config.contains(oldName + ".world")) {
            throw new Exception("Home '" + oldName + "' not found.");
        }
        if (config.contains(newName + ".world")) {
            throw new Exception("Home '" + newName + "' already exists.");
        }
        if (config.getConfigurationSection(oldName) == null) {
            throw new Exception("Home '" + oldName + "' not found.");
        }

        // Copy first, then delete, so the values survive removal of the old key.
        config.createSection(newName, config.getConfigurationSection(oldName).getValues(true));
        config.set(oldName, null);
        savePlayerConfig(uuid, config);
    }

    @Override
    public void clearCache() {
        playerConfigs.clear();
    }

    @Override
    public boolean supportsBackups() {
        return true;
    }

    @Override
    public File getBackupSourceDirectory() {
        return getHomesDirectory();
    }

    /**
     * Public, so callers share the cached document; edits they make to it are written out with the
     * next save.
     */
    public YamlConfiguration getPlayerConfig(UUID uuid) {
        YamlConfiguration cached = playerConfigs.get(uuid);
        if (cached != null) {
            return cached;
        }

        File playerFile = getPlayerFile(uuid);
        YamlConfiguration config = playerFile.exists()
                ? YamlConfiguration.loadConfiguration(playerFile)
                : new YamlConfiguration();

        playerConfigs.put(uuid, config);
        return config;
    }

    private void savePlayerConfig(UUID uuid, YamlConfiguration config) {
        File homesDir = getHomesDirectory();
        if (!homesDir.exists()) {
            homesDir.mkdirs();
        }

        // A failed save is only logged, leaving the cached change in place while the file on disk
        // keeps the old data.
        playerConfigs.put(uuid, config);
        try {
            config.save(getPlayerFile(uuid));
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save home data for " + uuid);
            e.printStackTrace();
        }
    }

    private File getHomesDirectory() {
        return new File(plugin.getDataFolder(), "homes");
    }

    private File getPlayerFile(UUID uuid) {
        return new File(getHomesDirectory(), uuid + ".yml");
    }

    private Location toLocation(YamlConfiguration config, String homeName) {
        String worldName = config.getString(homeName + ".world");
        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        // Bukkit.getWorld returns null when no world by that name is loaded, so such homes stay on
        // disk but read as absent.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        // Missing coordinate entries read as 0 through getDouble's default.
        double x = config.getDouble(homeName + ".x");
        double y = config.getDouble(homeName + ".y");
        double z = config.getDouble(homeName + ".z");
        // Yaw and pitch are stored as floats but read back through getDouble and narrowed again.
        float yaw = (float) config.getDouble(homeName + ".yaw");
        float pitch = (float) config.getDouble(homeName + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }
}
