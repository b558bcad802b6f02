/*
 * Carries the state of one home's edit menu: the player, the home name and the homes-list page to
 * return to. Menu creates this holder first, passes it to Bukkit.createInventory, and then calls
 * setInventory. Until that call, getInventory returns null.
 */
package at.solmerel.sethome.menu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HomeEditMenuHolder implements InventoryHolder {

    private final Player player;
    private final String homeName;
    private final int returnPage;
    private Inventory inventory;

    public HomeEditMenuHolder(Player player, String homeName, int returnPage) {
        this.player = player;
        this.homeName = homeName;
        this.returnPage = returnPage;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player getPlayer() {
        return player;
    }

    public String getHomeName() {
        return homeName;
    }

    public int getReturnPage() {
        return returnPage;
    }
}
