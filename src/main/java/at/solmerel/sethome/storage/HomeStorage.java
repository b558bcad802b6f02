/*
 * Declares what every home backend provides for each player UUID: listing, lookup, creating,
 * deleting, renaming and cache reset, with checked exceptions on the calls that may fail. Backups
 * are opt-in, defaulting to unsupported with no source directory.
 */
package at.solmerel.sethome.storage;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public interface HomeStorage {
    String getBackendName();

    boolean isExternalBackend();

    Set<String> getHomeNames(UUID uuid);

    boolean hasHome(UUID uuid, String homeName);

    Location getHomeLocation(UUID uuid, String homeName) throws Exception;

    Map<String, Location> getHomes(UUID uuid);

    void setHome(UUID uuid, String homeName, Location location) throws Exception;

    void deleteHome(UUID uuid, String homeName) throws Exception;

    void renameHome(UUID uuid, String oldName, String newName) throws Exception;

    void clearCache();

    default boolean supportsBackups() {
        return false;
    }

    default File getBackupSourceDirectory() {
        return null;
    }
}
