// Stand-in for the Bukkit API: a human in the world, who can have an inventory open.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
