/*
 * Builds two chest menus for a player's homes and handles clicks and drags in them. openHomesMenu
 * lays out a bordered, paged list of home items sorted by name, and openHomeEditMenu shows icon,
 * teleport and delete buttons for one home. Each menu's top inventory is owned by a holder object
 * carrying the page or the home name, which is how onInventoryClick and onInventoryDrag recognise
 * it. Every home item stores its name in its persistent data, so a click maps back to a home.
 * Teleport and delete run the plugin's primary command as the player, icon changes go to the icon
 * storage, and menus are rebuilt after each change.
 */
package at.solmerel.sethome.menu;

import at.solmerel.sethome.SetHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class Menu implements Listener {

    /**
     * Six rows of nine slots; paintFrame and the nav slots below assume rows nine slots wide.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * The interior of the 6x9 grid, rows 1 to 4 and columns 1 to 7, so home items never cover the
     * border painted by paintFrame; 28 homes fit on a page.
     */
    private static final int[] HOME_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    private static final int HOME_SLOTS_PER_PAGE = HOME_SLOTS.length;

    /**
     * The nav and info buttons sit in the bottom row (slots 45 to 53), replacing border panes
     * there.
     */
    private static final int PREVIOUS_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    /**
     * Slots in the 27-slot edit menu; 22 and 26 lie in its bottom border row, so those buttons
     * replace frame panes.
     */
    private static final int EDIT_ICON_PREVIEW_SLOT = 10;
    private static final int EDIT_SET_HELD_ITEM_SLOT = 12;
    private static final int EDIT_SET_COMPASS_SLOT = 13;
    private static final int EDIT_RESET_ICON_SLOT = 14;
    private static final int EDIT_TELEPORT_SLOT = 16;
    private static final int EDIT_DELETE_SLOT = 22;
    private static final int EDIT_BACK_SLOT = 26;

    private final SetHome plugin;
    /**
     * Key under which each home item stores its home name, read back by getHomeName when the item
     * is clicked.
     */
    private final NamespacedKey homeNameKey;

    public Menu(SetHome plugin) {
        this.plugin = plugin;
        this.homeNameKey = new NamespacedKey(plugin, "home_name");
    }

    public void openHomesMenu(Player player) {
        openHomesMenu(player, 0);
    }

    /**
     * Rebuilds the entries on every call, so the page always reflects current homes; an
     * out-of-range page is clamped rather than rejected.
     */
    public void openHomesMenu(Player player, int requestedPage) {
        List<HomeEntry> entries = buildHomeEntries(player);
        // At least one page even with no homes: 0 entries give max(1, 0) = 1, and 30 entries give
        // ceil(30 / 28) = 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / HOME_SLOTS_PER_PAGE));
        // Clamps into 0..totalPages-1, so requesting page 5 with 2 pages opens index 1 and -1
        // opens index 0; the next-page click relies on this when there is no further page.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        // The holder must exist before the inventory so it can be passed to createInventory;
        // setInventory then links the two back together.
        HomesMenuHolder holder = new HomesMenuHolder(player, page);
        Inventory inv = Bukkit.createInventory(
                holder,
                INVENTORY_SIZE,
                "§8Homes §7• §0Page " + (page + 1)
        );
        holder.setInventory(inv);

        // Painted first so the nav and info buttons placed afterwards overwrite bottom-row panes.
        paintFrame(inv, INVENTORY_SIZE);

        // Zero-based window into the sorted entries; on index 1 with 30 entries, entries 28 and 29
        // go into HOME_SLOTS[0] and [1], which are slots 10 and 11.
        int startIndex = page * HOME_SLOTS_PER_PAGE;
        int endIndex = Math.min(startIndex + HOME_SLOTS_PER_PAGE, entries.size());

        for (int i = startIndex; i < endIndex; i++) {
            HomeEntry entry = entries.get(i);
            inv.setItem(HOME_SLOTS[i - startIndex], createHomeItem(player.getUniqueId(), entry));
        }

        // page is zero-based, so its raw value is the 1-based number of the previous page: on
        // index 2 (titled Page 3) the arrow reads Open page 2.
        inv.setItem(PREVIOUS_SLOT, page > 0
                ? createSimpleItem(Material.ARROW, "§aPrevious Page", List.of("§7Open page " + page))
                : createSimpleItem(Material.GRAY_STAINED_GLASS_PANE, "§8Previous Page", List.of("§7You are on the first page.")));

        inv.setItem(INFO_SLOT, createSimpleItem(
                Material.BOOK,
                "§eHomes §7(" + entries.size() + ")",
                Arrays.asList(
                        "§7Page: §f" + (page + 1) + "§7/§f" + totalPages,
                        "§7Backend: §b" + plugin.getCommandExecutor().getBackendName(),
                        "",
                        "§aLeft-Click §7teleports",
                        "§eRight-Click §7opens edit menu",
                        "§cShift-Right §7deletes"
                )
        ));

        // page + 2 turns the zero-based index into the 1-based number of the next page.
        inv.setItem(NEXT_SLOT, page < totalPages - 1
                ? createSimpleItem(Material.ARROW, "§aNext Page", List.of("§7Open page " + (page + 2)))
                : createSimpleItem(Material.GRAY_STAINED_GLASS_PANE, "§8Next Page", List.of("§7You are on the last page.")));

        // Slot 22 is one of HOME_SLOTS and is free only because no homes were placed; the door
        // carries no home-name key, so clicking it does nothing.
        if (entries.isEmpty()) {
            inv.setItem(22, createSimpleItem(
                    Material.OAK_DOOR,
                    "§eNo homes yet",
                    Arrays.asList(
                            "§7Use §f/home set [name]",
                            "§7or stand somewhere nice and set one."
                    )
            ));
        }

        player.openInventory(inv);
    }

    /**
     * Looks the home up again instead of trusting the caller, so a home deleted since the list was
     * opened sends the player back to returnPage with a message.
     */
    public void openHomeEditMenu(Player player, String homeName, int returnPage) {
        UUID uuid = player.getUniqueId();
        HomeEntry entry = findHomeEntry(player, homeName);

        if (entry == null) {
            player.sendMessage("§cHome '" + homeName + "' no longer exists.");
            openHomesMenu(player, returnPage);
            return;
        }

        // Uses entry.name(), the spelling from the stored name list, rather than the argument, so
        // later icon and command calls use that exact name.
        HomeEditMenuHolder holder = new HomeEditMenuHolder(player, entry.name(), returnPage);
        Inventory inv = Bukkit.createInventory(
                holder,
                27,
                "§8Edit Home §7• §0" + trimTitle(entry.name())
        );
        holder.setInventory(inv);

        paintFrame(inv, 27);

        // The preview is a full home item with the home-name key, built the same way as the list
        // items.
        inv.setItem(EDIT_ICON_PREVIEW_SLOT, createHomeItem(uuid, entry));
        inv.setItem(EDIT_SET_HELD_ITEM_SLOT, createSimpleItem(
                Material.ANVIL,
                "§aUse held item as icon",
                Arrays.asList(
                        "§7Put the item you want in your",
                        "§7main hand and click here.",
                        "",
                        "§8Keeps custom model data and item meta."
                )
        ));
        inv.setItem(EDIT_SET_COMPASS_SLOT, createSimpleItem(
                Material.COMPASS,
                "§bUse compass icon",
                List.of("§7Set a clean default travel icon.")
        ));
        inv.setItem(EDIT_RESET_ICON_SLOT, createSimpleItem(
                Material.BARRIER,
                "§cReset icon",
                List.of("§7Go back to automatic world icon.")
        ));
        inv.setItem(EDIT_TELEPORT_SLOT, createSimpleItem(
                Material.ENDER_PEARL,
                "§aTeleport",
                List.of("§7Teleport to §f" + entry.name())
        ));
        inv.setItem(EDIT_DELETE_SLOT, createSimpleItem(
                Material.TNT,
                "§cDelete home",
                Arrays.asList(
                        "§7This is permanent.",
                        "§cShift-Click §7to delete."
                )
        ));
        inv.setItem(EDIT_BACK_SLOT, createSimpleItem(
                Material.ARROW,
                "§eBack",
                List.of("§7Return to your homes.")
        ));

        player.openInventory(inv);
    }

    /**
     * Merges the name set with the visible-location map. The TreeSet copy sorts names in natural,
     * case-sensitive String order and drops duplicates, which fixes each home's page position. A
     * name without a visible location gets a null location, so it is still listed but counts as
     * not loaded.
     */
    private List<HomeEntry> buildHomeEntries(Player player) {
        UUID uuid = player.getUniqueId();
        Set<String> homeNames = new TreeSet<>(plugin.getCommandExecutor().getHomeNames(uuid));
        Map<String, Location> visibleHomes = plugin.getCommandExecutor().getVisibleHomes(uuid);

        List<HomeEntry> entries = new ArrayList<>();
        for (String homeName : homeNames) {
            entries.add(new HomeEntry(homeName, visibleHomes.get(homeName)));
        }
        return entries;
    }

    /**
     * Case-insensitive linear search over freshly built entries; returns the first match in sorted
     * order, or null when no home matches.
     */
    private HomeEntry findHomeEntry(Player player, String homeName) {
        String normalized = homeName.toLowerCase(Locale.ROOT);
        for (HomeEntry entry : buildHomeEntries(player)) {
            if (entry.name().equalsIgnoreCase(normalized)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Starts from the stored icon if there is one, otherwise from a material picked by the home's
     * world. It then sets the name and lore and tags the item with the home name.
     */
    private ItemStack createHomeItem(UUID playerId, HomeEntry entry) {
        Location location = entry.location();

        ItemStack item = plugin.getHomeIconStorage().getIcon(playerId, entry.name());
        if (item == null) {
            item = new ItemStack(defaultHomeMaterial(location));
        }

        // Air can't be shown in a slot, so an air icon falls back to an ender pearl.
        if (item.getType() == Material.AIR) {
            item.setType(Material.ENDER_PEARL);
        }

        // Forces a single item even if the stored icon was a stack.
        item.setAmount(1);

        ItemMeta meta = item.getItemMeta();
        // Without meta the item gets no name, lore or home-name key, so getHomeName returns null
        // for it and clicks on it do nothing.
        if (meta == null) {
            return item;
        }

        // Green name for a home whose location and world are available, red otherwise.
        meta.setDisplayName((entry.isLoaded() ? "§a" : "§c") + entry.name());

        List<String> lore = new ArrayList<>();
        lore.add("§8Home");
        lore.add("");

        if (entry.isLoaded()) {
            // isLoaded has already checked the location and its world, so location is non-null
            // here.
            World world = location.getWorld();
            lore.add("§7World: §f" + (world == null ? "unknown" : world.getName()));
            lore.add("§7Coords: §f"
                    + location.getBlockX() + "§7, §f"
                    + location.getBlockY() + "§7, §f"
                    + location.getBlockZ());
        } else {
            lore.add("§cWorld not loaded or location unavailable.");
            lore.add("§7You can still edit or delete this home.");
        }

        lore.add("");
        lore.add("§aLeft-Click §7Teleport");
        lore.add("§eRight-Click §7Edit icon/item");
        lore.add("§cShift-Right §7Delete");

        meta.setLore(lore);
        // The click handlers identify the home through this tag rather than the display name,
        // which carries colour codes.
        meta.getPersistentDataContainer().set(homeNameKey, PersistentDataType.STRING, entry.name());

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Barrier when there is no location or world; otherwise the choice follows the world's
     * environment, with grass block for the overworld and any other environment.
     */
    private Material defaultHomeMaterial(Location location) {
        if (location == null || location.getWorld() == null) {
            return Material.BARRIER;
        }

        return switch (location.getWorld().getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    /**
     * getItemMeta can return null (for air, for instance), in which case the plain item is
     * returned without name or lore.
     */
    private ItemStack createSimpleItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Fills the outer ring of a grid nine slots wide: the first and last rows plus columns 0 and
     * 8. For size 27 that is slots 0-8, 9, 17 and 18-26.
     */
    private void paintFrame(Inventory inv, int size) {
        // One stack is set into every border slot; its name is only a colour code, so the pane
        // shows no visible text.
        ItemStack border = createSimpleItem(Material.BLACK_STAINED_GLASS_PANE, "§8", List.of());

        for (int slot = 0; slot < size; slot++) {
            boolean top = slot < 9;
            boolean bottom = slot >= size - 9;
            boolean left = slot % 9 == 0;
            boolean right = slot % 9 == 8;

            if (top || bottom || left || right) {
                inv.setItem(slot, border);
            }
        }
    }

    private int getInventoryTopSize(InventoryClickEvent event) {
        return event.getView().getTopInventory().getSize();
    }

    /**
     * Returns null for empty slots, air, items without meta, and items that lack the home-name
     * key, such as border panes and buttons.
     */
    private String getHomeName(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(homeNameKey, PersistentDataType.STRING);
    }

    /**
     * Caps the home name at 18 characters for the edit menu title; a 25-character name keeps its
     * first 18.
     */
    private String trimTitle(String value) {
        return value.length() <= 18 ? value : value.substring(0, 18);
    }

    /**
     * Dispatches by the top inventory's holder type, so only menus built here react; clicks by
     * non-players are ignored.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        InventoryHolder holder = event.getView().getTopInventory().getHolder();

        if (holder instanceof HomesMenuHolder homesHolder) {
            handleHomesMenuClick(event, player, homesHolder);
            return;
        }

        if (holder instanceof HomeEditMenuHolder editHolder) {
            handleHomeEditMenuClick(event, player, editHolder);
        }
    }

    private void handleHomesMenuClick(InventoryClickEvent event, Player player, HomesMenuHolder holder) {
        // Clicks in the player's own inventory (raw slot at or past the top size) pass through
        // uncancelled, but for shift-clicks and double-clicks, which move items into or out of the
        // menu.
        if (event.getRawSlot() >= getInventoryTopSize(event)) {
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }

        // Every click inside the menu is cancelled, so no item, including frame and button items,
        // can be taken out.
        event.setCancelled(true);
        // The raw slot is below the top size here, so getSlot is the index within the menu itself.
        int slot = event.getSlot();

        // On the first page, a click on the grey pane falls through to getHomeName, which finds no
        // key and returns.
        if (slot == PREVIOUS_SLOT && holder.getPage() > 0) {
            openHomesMenu(player, holder.getPage() - 1);
            return;
        }

        // No last-page check is needed: openHomesMenu clamps the page, so clicking the grey pane
        // on the last page just rebuilds that page.
        if (slot == NEXT_SLOT) {
            openHomesMenu(player, holder.getPage() + 1);
            return;
        }

        String homeName = getHomeName(event.getCurrentItem());
        if (homeName == null || homeName.isBlank()) {
            return;
        }

        // Shift-right must be tested before plain right-click, because isRightClick is also true
        // for a shift-right click.
        if (event.isRightClick() && event.isShiftClick()) {
            player.closeInventory();
            player.performCommand(plugin.getCommandExecutor().getPrimaryCommandLabel() + " del " + homeName);
            // Reopening waits one tick so the list is rebuilt outside this click event, after the
            // delete command has run.
            Bukkit.getScheduler().runTaskLater(plugin, () -> openHomesMenu(player, holder.getPage()), 1L);
            return;
        }

        // The edit menu replaces this inventory directly, and the current page travels along as
        // its return page.
        if (event.isRightClick()) {
            openHomeEditMenu(player, homeName, holder.getPage());
            return;
        }

        // Left and shift-left both teleport; the menu is closed before the command runs.
        if (event.isLeftClick()) {
            player.closeInventory();
            player.performCommand(plugin.getCommandExecutor().getPrimaryCommandLabel() + " tp " + homeName);
        }
    }

    private void handleHomeEditMenuClick(InventoryClickEvent event, Player player, HomeEditMenuHolder holder) {
        if (event.getRawSlot() >= getInventoryTopSize(event)) {
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }

        // All clicks in the edit menu are cancelled; the home name comes from the holder, not from
        // the clicked item.
        event.setCancelled(true);
        String homeName = holder.getHomeName();
        int slot = event.getSlot();
        UUID uuid = player.getUniqueId();

        switch (slot) {
            case EDIT_SET_HELD_ITEM_SLOT -> {
                // An empty main hand is rejected; otherwise the held item goes to the icon storage
                // as the new icon.
                ItemStack heldItem = player.getInventory().getItemInMainHand();
                if (heldItem == null || heldItem.getType() == Material.AIR) {
                    player.sendMessage("§cHold an item in your main hand first.");
                    return;
                }

                plugin.getHomeIconStorage().setIcon(uuid, homeName, heldItem);
                player.sendMessage("§aUpdated icon for home '" + homeName + "'.");
                // Each icon change reopens the edit menu so the preview in slot 10 shows the new
                // icon.
                openHomeEditMenu(player, homeName, holder.getReturnPage());
            }

            case EDIT_SET_COMPASS_SLOT -> {
                plugin.getHomeIconStorage().setIconMaterial(uuid, homeName, Material.COMPASS);
                player.sendMessage("§aUpdated icon for home '" + homeName + "'.");
                openHomeEditMenu(player, homeName, holder.getReturnPage());
            }

            case EDIT_RESET_ICON_SLOT -> {
                plugin.getHomeIconStorage().resetIcon(uuid, homeName);
                player.sendMessage("§aReset icon for home '" + homeName + "'.");
                openHomeEditMenu(player, homeName, holder.getReturnPage());
            }

            // Clicking the icon preview also teleports
            case EDIT_TELEPORT_SLOT, EDIT_ICON_PREVIEW_SLOT -> {
                player.closeInventory();
                player.performCommand(plugin.getCommandExecutor().getPrimaryCommandLabel() + " tp " + homeName);
            }

            // A plain click only warns; the delete command runs only on a shift-click.
            case EDIT_DELETE_SLOT -> {
                if (!event.isShiftClick()) {
                    player.sendMessage("§cShift-click the delete button to confirm.");
                    return;
                }
                player.closeInventory();
                player.performCommand(plugin.getCommandExecutor().getPrimaryCommandLabel() + " del " + homeName);
                // As in the homes list, the list reopens one tick later, at the page the edit menu
                // came from.
                Bukkit.getScheduler().runTaskLater(plugin, () -> openHomesMenu(player, holder.getReturnPage()), 1L);
            }

            // The return page may now lie past the end if homes were removed meanwhile;
            // openHomesMenu clamps it.
            case EDIT_BACK_SLOT -> openHomesMenu(player, holder.getReturnPage());

            // Border panes and other slots do nothing, but the click stays cancelled.
            default -> {
            }
        }
    }

    /**
     * Cancels a drag if any of its slots lands in the top menu inventory; drags wholly inside the
     * player's own inventory go through.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof HomesMenuHolder) && !(holder instanceof HomeEditMenuHolder)) {
            return;
        }

        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * A home's name plus its visible location, which is null when unavailable.
     */
    private static class HomeEntry {
        private final String name;
        private final Location location;

        private HomeEntry(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        private String name() {
            return name;
        }

        private Location location() {
            return location;
        }

        /**
         * True only when both a location and its world are present.
         */
        private boolean isLoaded() {
            return location != null && location.getWorld() != null;
        }
    }
}
