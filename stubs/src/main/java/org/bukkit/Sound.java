// Stand-in for the Bukkit API: sound types.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING
}
