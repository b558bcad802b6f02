/*
 * Enables the plugin. It writes the default config if none exists, and keeps homes in EssentialsX
 * user data when an enabled Essentials plugin is present, or in its own files otherwise. It then
 * builds the icon storage, the command executor and the menu. The executor serves /home and, like
 * the menu, is registered for events. The getters pass these parts to one another through the
 * plugin, so they return null until onEnable has run.
 */
package at.solmerel.sethome;

import at.solmerel.sethome.command.HomeCommandExecutor;
import at.solmerel.sethome.menu.Menu;
import at.solmerel.sethome.storage.EssentialsHomeStorage;
import at.solmerel.sethome.storage.HomeIconStorage;
import at.solmerel.sethome.storage.HomeStorage;
import at.solmerel.sethome.storage.LocalHomeStorage;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class SetHome extends JavaPlugin {
    private HomeStorage homeStorage;
    private HomeIconStorage homeIconStorage;
    private HomeCommandExecutor commandExecutor;
    private Menu menu;

    /**
     * Each part is built after what its constructor reads: the config, then the storage, then the
     * executor, which the menu asks for the backend name.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();

        // A loaded but disabled Essentials counts as absent, so the local backend is used.
        Plugin essentials = Bukkit.getPluginManager().getPlugin("Essentials");
        homeStorage = essentials != null && essentials.isEnabled()
                ? new EssentialsHomeStorage(essentials)
                : new LocalHomeStorage(this);
        homeIconStorage = new HomeIconStorage(this);
        commandExecutor = new HomeCommandExecutor(this);
        menu = new Menu(this);

        getCommand("home").setExecutor(commandExecutor);
        Bukkit.getPluginManager().registerEvents(commandExecutor, this);
        Bukkit.getPluginManager().registerEvents(menu, this);
        getLogger().info("Using the " + homeStorage.getBackendName() + " home backend.");
    }

    public HomeStorage getHomeStorage() {
        return homeStorage;
    }

    public HomeIconStorage getHomeIconStorage() {
        return homeIconStorage;
    }

    public HomeCommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public Menu getMenu() {
        return menu;
    }
}
