package at.solmerel.sethome.menu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a homes list menu and carries the page it shows.
 */
public class HomesMenuHolder implements InventoryHolder {

    private final Player player;
    private final int page;
    private Inventory inventory;

    public HomesMenuHolder(Player player, int page) {
        this.player = player;
        this.page = page;
    }

    /**
     * Set right after Bukkit.createInventory, which needs this holder first.
     */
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

    public int getPage() {
        return page;
    }
}
