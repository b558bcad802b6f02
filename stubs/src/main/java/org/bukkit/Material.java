// Stand-in for the Bukkit API: the materials that the plug-in names, a few more, and WATER, which is no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, COMPASS, DIAMOND, ENDER_PEARL, END_STONE,
    GRASS_BLOCK, GRAY_STAINED_GLASS_PANE, NETHERRACK, OAK_DOOR, RED_BED, STONE, TNT, WATER(false);

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
