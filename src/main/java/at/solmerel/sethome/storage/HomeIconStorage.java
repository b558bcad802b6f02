/*
 * Keeps a custom menu icon per player home in one YAML file per player under the home-icons
 * folder, cached in memory after the first read. Each home has a section under its lowercased name
 * holding either a full serialized item or just a material name. getIcon prefers the item and
 * falls back to the material, returning null when neither gives a usable item. Every change edits
 * the cached document and writes the whole file back immediately. clearCache makes the next access
 * reload from disk.
 */
package at.solmerel.sethome.storage;

import at.solmerel.sethome.SetHome;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class HomeIconStorage {
    private final SetHome plugin;
    /**
     * Loaded per-player documents, kept until clearCache; every edit is applied to these cached
     * objects before they are saved.
     */
    private final Map<UUID, YamlConfiguration> playerConfigs = new HashMap<>();

    public HomeIconStorage(SetHome plugin) {
        this.plugin = plugin;
    }

    public ItemStack getIcon(UUID uuid, String homeName) {
        YamlConfiguration config = getPlayerConfig(uuid);
        String key = normalize(homeName);

        Object rawItem = config.get(key + ".item");
        // Returns a single-count copy, so callers cannot alter the cached stack and the icon never
        // shows a stack size; a stored AIR item counts as no icon.
        if (rawItem instanceof ItemStack itemStack && itemStack.getType() != Material.AIR) {
            ItemStack clone = itemStack.clone();
            clone.setAmount(1);
            return clone;
        }

        String materialName = config.getString(key + ".material");
        if (materialName != null && !materialName.isBlank()) {
            // A stored name that no longer resolves, or resolves to AIR or a non-item material,
            // falls through to null, meaning no custom icon.
            Material material = Material.matchMaterial(materialName);
            if (material != null && material.isItem() && material != Material.AIR) {
                return new ItemStack(material);
            }
        }

        return null;
    }

    public void setIcon(UUID uuid, String homeName, ItemStack itemStack) {
        // Null or AIR input clears the icon instead of storing an empty item.
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            resetIcon(uuid, homeName);
            return;
        }

        ItemStack icon = itemStack.clone();
        icon.setAmount(1);

        YamlConfiguration config = getPlayerConfig(uuid);
        String key = normalize(homeName);
        config.set(key + ".item", icon);
        // The two forms are kept mutually exclusive; the stale material is removed so the file
        // holds only the form that was set last.
        config.set(key + ".material", null);
        savePlayerConfig(uuid, config);
    }

    public void setIconMaterial(UUID uuid, String homeName, Material material) {
        if (material == null || material == Material.AIR || !material.isItem()) {
            resetIcon(uuid, homeName);
            return;
        }

        YamlConfiguration config = getPlayerConfig(uuid);
        String key = normalize(homeName);
        // Clearing item is required because getIcon checks it first and would otherwise keep
        // returning an older full stack over the new material.
        config.set(key + ".item", null);
        config.set(key + ".material", material.name());
        savePlayerConfig(uuid, config);
    }

    public void resetIcon(UUID uuid, String homeName) {
        YamlConfiguration config = getPlayerConfig(uuid);
        // Removing the whole section drops item and material at once.
        config.set(normalize(homeName), null);
        savePlayerConfig(uuid, config);
    }

    public void deleteHomeIcon(UUID uuid, String homeName) {
        resetIcon(uuid, homeName);
    }

    public void renameHomeIcon(UUID uuid, String oldName, String newName) {
        YamlConfiguration config = getPlayerConfig(uuid);
        String oldKey = normalize(oldName);
        String newKey = normalize(newName);

        ConfigurationSection oldSection = config.getConfigurationSection(oldKey);
        // Equal keys return early: renaming Base to base normalizes both to base, and the
        // copy-then-delete below would then erase the section it just wrote.
        if (oldSection == null || oldKey.equals(newKey)) {
            return;
        }

        // Anything already stored under the new name is removed first, so only the moved values
        // end up there.
        config.set(newKey, null);
        config.createSection(newKey, oldSection.getValues(true));
        config.set(oldKey, null);
        savePlayerConfig(uuid, config);
    }

    public void clearCache() {
        playerConfigs.clear();
    }

    public File getIconsDirectory() {
        return new File(plugin.getDataFolder(), "home-icons");
    }

    private YamlConfiguration getPlayerConfig(UUID uuid) {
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
        File iconsDir = getIconsDirectory();
        // The folder is created lazily on first save; reads before that find no file and get an
        // empty document.
        if (!iconsDir.exists()) {
            iconsDir.mkdirs();
        }

        // A failed save is only logged, so the change stays visible in the cache until clearCache
        // even though the file lacks it.
        playerConfigs.put(uuid, config);
        try {
            config.save(getPlayerFile(uuid));
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save home icon data for " + uuid);
            e.printStackTrace();
        }
    }

    private File getPlayerFile(UUID uuid) {
        return new File(getIconsDirectory(), uuid + ".yml");
    }

    private String normalize(String homeName) {
        // Lowercasing makes icon keys case-insensitive, so Base and base share one icon; a null
        // name maps to the key home.
        return homeName == null ? "home" : homeName.toLowerCase();
    }
}
