// Stand-in for the Bukkit API: a configuration read from and written to a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /**
     * The key that marks a map as a saved item stack.
     */
    private static final String ITEM_MARKER = "==";

    /**
     * A missing or unreadable file gives an empty configuration; only an unreadable one is reported.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                map.forEach((key, value) -> config.set(key.toString(), fromYaml(value)));
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet.
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not load " + file + ": " + e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toYaml(this), writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        if (map.containsKey(ITEM_MARKER)) {
            ItemStack item = new ItemStack(Material.matchMaterial(String.valueOf(map.get("type"))));
            // The amount must be saved here; Bukkit's item deserializer treats a missing amount as
            // 1.
            item.setAmount(((Number) map.get("amount")).intValue());
            if (map.containsKey("name") || map.containsKey("lore")) {
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName((String) map.get("name"));
                meta.setLore((List<String>) map.get("lore"));
                item.setItemMeta(meta);
            }
            return item;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, sub) -> values.put(key.toString(), fromYaml(sub)));
        return values;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getValues(false).forEach((key, sub) -> map.put(key, toYaml(sub)));
            return map;
        }
        // Items are written as one flat map with name and lore keys, where Bukkit nests the item's
        // meta under its own meta key.
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ITEM_MARKER, "ItemStack");
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.getDisplayName() != null) {
                    map.put("name", meta.getDisplayName());
                }
                if (meta.getLore() != null) {
                    map.put("lore", meta.getLore());
                }
            }
            return map;
        }
        return value;
    }
}
