// Stand-in for the Bukkit API: a player joined to the stand-in server; what the player is shown is printed.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.StandInServer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final String name;
    private final boolean op;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private boolean online = true;
    private InventoryView openInventory;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.op = op;
        this.location = location;
    }

    public class Spigot {
        /**
         * Prints the components' text, each click action after the text it first belongs to.
         */
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            ClickEvent last = null;
            for (BaseComponent component : components) {
                line.append(component.toPlainText());
                ClickEvent click = component.getClickEvent();
                if (click != null && !click.equals(last)) {
                    line.append(" <").append(click.getAction()).append(' ').append(click.getValue()).append('>');
                }
                last = click;
            }
            Player.this.sendMessage(line.toString());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        // This is always the name-based offline id here; an online-mode Bukkit server uses the
        // account's id instead.
        return Bukkit.offlineUuid(name);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, even for a player never seen before.
        return true;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.print("[" + name + "] " + StandInServer.strip(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean hasPermission(String permission) {
        // Ops hold every permission and others only added ones; Bukkit also applies each
        // permission's declared default.
        return op || permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Where a move leaves the player; unlike teleport, prints nothing.
     */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Moves the player without any event, as a teleport does.
     */
    public boolean teleport(Location to) {
        // Always succeeds here; Bukkit fires a teleport event that can cancel the move and then
        // returns false.
        location = to.clone();
        StandInServer.print("[" + name + "] teleported to " + location);
        return true;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        StandInServer.print("[" + name + "] sound " + sound);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /**
     * Prints the title, then each slot whose item shows a name.
     */
    public void openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        StandInServer.print("[" + name + "] menu " + StandInServer.strip(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && meta.getDisplayName() != null && !StandInServer.strip(meta.getDisplayName()).isBlank()) {
                String lore = meta.getLore() == null ? "" : " | " + StandInServer.strip(String.join(" | ", meta.getLore()));
                StandInServer.print("[" + name + "]   slot " + slot + " " + item.getType() + " " + StandInServer.strip(meta.getDisplayName()) + lore);
            }
        }
    }

    public void closeInventory() {
        // No close event is fired here, unlike Bukkit.
        if (openInventory != null) {
            openInventory = null;
            StandInServer.print("[" + name + "] menu closed");
        }
    }

    public boolean performCommand(String commandLine) {
        return Bukkit.dispatchCommand(this, commandLine);
    }
}
