// Stand-in for the Bukkit API: the kinds of click that the stand-in console can type.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK
}
