// Stand-in for the EssentialsX plug-in: a player's homes, kept by name in the user's data file.
package com.earth2me.essentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class User {
    private final File file;
    private final YamlConfiguration data;

    User(File file) {
        this.file = file;
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public List<String> getHomes() {
        ConfigurationSection homes = data.getConfigurationSection("homes");
        return homes == null ? List.of() : new ArrayList<>(homes.getKeys(false));
    }

    public Location getHome(String name) {
        ConfigurationSection home = data.getConfigurationSection("homes." + name);
        if (home == null) {
            return null;
        }
        return new Location(Bukkit.getWorld(home.getString("world", "")), home.getDouble("x"), home.getDouble("y"), home.getDouble("z"),
                (float) home.getDouble("yaw"), (float) home.getDouble("pitch"));
    }

    /**
     * This stub writes the file at once on each call and may throw IOException, while
     * EssentialsX's setHome declares no checked exception.
     */
    public void setHome(String name, Location location) throws IOException {
        data.set("homes." + name, Map.of("world", location.getWorld().getName(), "x", location.getX(), "y", location.getY(),
                "z", location.getZ(), "yaw", location.getYaw(), "pitch", location.getPitch()));
        save();
    }

    public void delHome(String name) throws Exception {
        if (getHome(name) == null) {
            throw new Exception("Home " + name + " does not exist.");
        }
        data.set("homes." + name, null);
        save();
    }

    public void renameHome(String oldName, String newName) throws Exception {
        ConfigurationSection home = data.getConfigurationSection("homes." + oldName);
        if (home == null) {
            throw new Exception("Home " + oldName + " does not exist.");
        }
        if (getHome(newName) != null) {
            throw new Exception("Home " + newName + " already exists.");
        }
        data.createSection("homes." + newName, home.getValues(false));
        data.set("homes." + oldName, null);
        save();
    }

    private void save() throws IOException {
        file.getParentFile().mkdirs();
        data.save(file);
    }
}
