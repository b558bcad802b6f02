/*
 * Wraps an inventory passed in at construction and returns it from getInventory, so code can
 * recognise that inventory by its holder's type.
 */
package at.solmerel.sethome.menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ConfirmationMenuHolder implements InventoryHolder {
    private final Inventory inventory;
    
    public ConfirmationMenuHolder(Inventory inventory) {
        this.inventory = inventory;
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
