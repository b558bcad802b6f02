/*
 * Handles every /home subcommand and its alias commands for players, and listens for movement and
 * quit events that affect pending home teleports. Alias labels are first rewritten by adaptArgs
 * into a subcommand plus arguments; onCommand then dispatches on that subcommand and reads or
 * changes homes through the plugin's HomeStorage and icon storage. Teleports to a player's own
 * home pass through a cooldown check and a repeating warmup task; its handle is kept in
 * homeWarmups so onPlayerMove and onPlayerQuit can cancel it. Invites live in memory only, keyed
 * by the invited player. Backup and restore run on an async thread and report back through
 * sendMessageSync on the main thread.
 */
package at.solmerel.sethome.command;

import at.solmerel.sethome.SetHome;
import at.solmerel.sethome.storage.HomeStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered both as the executor for the home commands and as an event listener, because the
 * warmup map must be visible to the move and quit handlers.
 */
public class HomeCommandExecutor implements CommandExecutor, Listener {

    private final SetHome plugin;
    private final HomeStorage storage;
    /**
     * Seconds the player must stand still before teleporting. The config default is 5.
     */
    private final int homeWarmup;
    /**
     * Seconds between two successful warmup teleports. The config default is 60. Admin and invite
     * teleports neither check nor set it.
     */
    private final int homeCooldown;
    private final int inviteExpiryMinutes;
    private final int defaultHomeLimit;
    private final String prefix;
    /**
     * Null when the config value is blank or not a valid Particle name; warmup ticks then spawn no
     * particles.
     */
    private final Particle warmupParticle;
    /**
     * Null when the config value is blank or not a valid Sound name; playTeleportSound then does
     * nothing.
     */
    private final Sound teleportSound;

    /**
     * Raw message templates from the config "messages" section, keyed by message id. They may hold
     * {placeholders} and & colour codes.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * Holds the epoch milliseconds of each player's last completed warmup teleport. Entries are
     * never removed, so a rejoining player keeps the cooldown.
     */
    private final Map<UUID, Long> homeCooldowns = new HashMap<>();
    /**
     * At most one running warmup task per player. Any code that cancels a task must also remove
     * its entry, because onPlayerMove treats presence in this map as "warmup in progress".
     */
    private final Map<UUID, BukkitRunnable> homeWarmups = new HashMap<>();
    /**
     * Keyed by the invited player, not the owner, so each player holds at most one pending invite.
     * A newer invite from anyone replaces the older one.
     */
    private final Map<UUID, InviteData> homeInvites = new HashMap<>();

    /**
     * One pending invite: the owner's UUID, the owner's home name, and the absolute expiry time in
     * epoch milliseconds.
     */
    private static class InviteData {
        private final UUID from;
        private final String homeName;
        private final long expires;

        private InviteData(UUID from, String homeName, long expires) {
            this.from = from;
            this.homeName = homeName;
            this.expires = expires;
        }
    }

    /**
     * Reads every setting once at construction, so config changes take effect only when a new
     * executor is built. Each getInt default applies when the key is missing.
     */
    public HomeCommandExecutor(SetHome plugin) {
        this.plugin = plugin;
        this.storage = plugin.getHomeStorage();
        this.homeCooldown = plugin.getConfig().getInt("home.cooldown", 60);
        this.homeWarmup = plugin.getConfig().getInt("home.warmup", 5);
        this.inviteExpiryMinutes = plugin.getConfig().getInt("home.invite-expiry-minutes", 5);
        this.defaultHomeLimit = plugin.getConfig().getInt("home.default-limit", 1);
        this.prefix = color(plugin.getConfig().getString("home.prefix", ""));

        // Without a "messages" section the map stays empty and sendMsg shows the bare key, such as
        // "home-set", as the text.
        ConfigurationSection messageSection = plugin.getConfig().getConfigurationSection("messages");
        if (messageSection != null) {
            for (String key : messageSection.getKeys(false)) {
                messages.put(key, messageSection.getString(key, key));
            }
        }

        this.warmupParticle = parseParticle(plugin.getConfig().getString("home.teleport-particle", "CLOUD"));
        this.teleportSound = parseSound(plugin.getConfig().getString("home.teleport-sound", "ENTITY_ENDERMAN_TELEPORT"));
    }

    /**
     * Matching ignores case because the name is upper-cased with Locale.ROOT first; for example,
     * "cloud" resolves to CLOUD. An unknown name logs a warning instead of failing plugin
     * start-up.
     */
    private Particle parseParticle(String particleName) {
        if (particleName == null || particleName.isBlank()) {
            return null;
        }

        try {
            return Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid particle '" + particleName + "' in config. Warmup particles are disabled.");
            return null;
        }
    }

    /**
     * Same lookup as parseParticle, done against the Sound enum.
     */
    private Sound parseSound(String soundName) {
        if (soundName == null || soundName.isBlank()) {
            return null;
        }

        try {
            return Sound.valueOf(soundName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid sound '" + soundName + "' in config. Teleport sounds are disabled.");
            return null;
        }
    }

    /**
     * Turns only the '&' colour markers into the section sign Minecraft reads as a format code. No
     * other translation is done.
     */
    private String color(String msg) {
        return msg.replace('&', '§');
    }

    /**
     * Every prefixed chat line goes through here, so the configured prefix comes first and & codes
     * in the message text are converted.
     */
    private void sendMessage(Player player, String message) {
        player.sendMessage(prefix + color(message));
    }

    /**
     * Looks up the template by key and replaces each {name} with its value. For example, "Home
     * {home} set" with home=base becomes "Home base set". Placeholders that are missing from vars
     * stay as written.
     */
    private void sendMsg(Player player, String key, Map<String, String> vars) {
        String msg = messages.getOrDefault(key, key);
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            msg = msg.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sendMessage(player, msg);
    }

    private void sendMsg(Player player, String key) {
        sendMsg(player, key, Map.of());
    }

    /**
     * Counts down from 100 and returns on the first granted permission, so the highest granted
     * value wins. For example, with sethome.limit.3 and sethome.limit.5 the result is 5. Values
     * above 100 are never checked, and with no such permission the config default is used.
     */
    public int getHomeLimit(Player player) {
        for (int i = 100; i >= 1; i--) {
            if (player.hasPermission("sethome.limit." + i)) {
                return i;
            }
        }
        return defaultHomeLimit;
    }

    public Set<String> getHomeNames(UUID uuid) {
        return storage.getHomeNames(uuid);
    }

    public Map<String, Location> getVisibleHomes(UUID uuid) {
        return storage.getHomes(uuid);
    }

    public String getPrimaryCommandLabel() {
        return "home";
    }

    public String getBackendName() {
        return storage.getBackendName();
    }

    public boolean isUsingExternalBackend() {
        return storage.isExternalBackend();
    }

    /**
     * Allows 1 to 32 letters, digits, underscores or hyphens. Callers pass names that are already
     * lower-cased.
     */
    private boolean isValidHomeName(String homeName) {
        return homeName.matches("[a-zA-Z0-9_-]{1,32}");
    }

    /**
     * Sends the error itself, so callers only need to return when this yields false.
     */
    private boolean requireValidHomeName(Player player, String homeName) {
        if (isValidHomeName(homeName)) {
            return true;
        }

        sendMessage(player, "§cHome names may only use letters, numbers, underscores, and hyphens (max 32 chars).");
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away, since every subcommand needs a player's
        // location, inventory or UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // After adaptArgs, "/sethome base" and "/home set base" both arrive here as ["set",
        // "base"].
        String[] effectiveArgs = adaptArgs(label, args);
        String subcommand = effectiveArgs.length == 0 ? "help" : effectiveArgs[0].toLowerCase(Locale.ROOT);
        UUID uuid = player.getUniqueId();

        switch (subcommand) {
            case "help" -> {
                HomeHelp.sendHelp(
                    player,
                    getPrimaryCommandLabel(),
                    getHomeLimit(player),
                    homeCooldown,
                    homeWarmup,
                    player.hasPermission("sethome.admin"),
                    getBackendName()
                );
                return true;
            }
            case "gui" -> {
                plugin.getMenu().openHomesMenu(player);
                return true;
            }
            case "edit" -> {
                // A missing name defaults to "home", so "/home edit" opens the editor for the home
                // named "home".
                String homeName = getHomeName(effectiveArgs, 1);
                if (!requireValidHomeName(player, homeName)) {
                    return true;
                }

                if (!storage.hasHome(uuid, homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", homeName));
                    return true;
                }

                plugin.getMenu().openHomeEditMenu(player, homeName, 0);
                return true;
            }
            case "icon" -> {
                if (effectiveArgs.length < 2) {
                    sendMessage(player, "§cUsage: " + formatUsage(label, "icon", "<home> [material|reset]"));
                    return true;
                }

                // Unlike getHomeName, this branch needs an explicit home name, which is why the
                // argument count is checked first.
                String homeName = effectiveArgs[1].toLowerCase(Locale.ROOT);
                if (!requireValidHomeName(player, homeName)) {
                    return true;
                }

                if (!storage.hasHome(uuid, homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", homeName));
                    return true;
                }

                if (effectiveArgs.length >= 3) {
                    String iconArg = effectiveArgs[2];
                    // The words reset, default and clear all mean the same thing and are matched
                    // without regard to case, before any material lookup is tried.
                    if ("reset".equalsIgnoreCase(iconArg) || "default".equalsIgnoreCase(iconArg) || "clear".equalsIgnoreCase(iconArg)) {
                        plugin.getHomeIconStorage().resetIcon(uuid, homeName);
                        sendMessage(player, "§aReset the icon for home '" + homeName + "'.");
                        return true;
                    }

                    Material material = Material.matchMaterial(iconArg.toUpperCase(Locale.ROOT));
                    // AIR and block-only materials that have no item form are refused, because the
                    // icon must be shown as an item in the menu.
                    if (material == null || material == Material.AIR || !material.isItem()) {
                        sendMessage(player, "§cUnknown or invalid item material: " + iconArg);
                        return true;
                    }

                    plugin.getHomeIconStorage().setIconMaterial(uuid, homeName, material);
                    sendMessage(player, "§aSet the icon for home '" + homeName + "' to " + material.name().toLowerCase(Locale.ROOT) + ".");
                    return true;
                }

                // With no material argument, the icon comes from the item in the player's main
                // hand.
                ItemStack heldItem = player.getInventory().getItemInMainHand();
                if (heldItem == null || heldItem.getType() == Material.AIR) {
                    sendMessage(player, "§cHold an item in your main hand or use §e/" + getPrimaryCommandLabel() + " icon " + homeName + " <material>§c.");
                    return true;
                }

                plugin.getHomeIconStorage().setIcon(uuid, homeName, heldItem);
                sendMessage(player, "§aSet the icon for home '" + homeName + "' to your held item.");
                return true;
            }
            case "set" -> {
                String homeName = getHomeName(effectiveArgs, 1);
                if (!requireValidHomeName(player, homeName)) {
                    return true;
                }
                Set<String> currentHomes = storage.getHomeNames(uuid);
                int limit = getHomeLimit(player);
                // The limit is enforced only for new names; overwriting an existing home is always
                // allowed. For example, with limit 3 and homes a, b and c, "/home set b" moves b,
                // while "/home set d" is refused.
                if (!currentHomes.contains(homeName) && currentHomes.size() >= limit) {
                    sendMsg(player, "home-limit-reached", Map.of("limit", String.valueOf(limit)));
                    return true;
                }

                try {
                    // Any exception from the storage backend is shown to the player as its
                    // message, rather than escaping to Bukkit.
                    storage.setHome(uuid, homeName, player.getLocation());
                    sendMsg(player, "home-set", Map.of("home", homeName));
                } catch (Exception e) {
                    sendMessage(player, "§cFailed to save home: " + e.getMessage());
                }
                return true;
            }
            case "tp" -> {
                // The admin form needs both the admin permission and at least a player argument
                // and a home argument. Otherwise execution falls through, and effectiveArgs[1] is
                // read as one of the sender's own home names.
                if (effectiveArgs.length >= 3 && player.hasPermission("sethome.admin")) {
                    OfflinePlayer target = resolvePlayer(effectiveArgs[1]);
                    if (target == null) {
                        sendMessage(player, "§cPlayer not found.");
                        return true;
                    }

                    String homeName = effectiveArgs[2].toLowerCase(Locale.ROOT);
                    if (!storage.hasHome(target.getUniqueId(), homeName)) {
                        sendMessage(player, "§cHome '" + homeName + "' not found for " + displayName(target) + ".");
                        return true;
                    }

                    // The admin teleport happens at once, with no warmup, and it neither checks
                    // nor records the cooldown.
                    Location loc = getHomeLocation(target.getUniqueId(), homeName, player);
                    if (loc == null) return true;
                    player.teleport(loc);
                    playTeleportSound(player, loc);
                    sendMessage(player, "§aTeleported to " + displayName(target) + "'s home '" + homeName + "'.");
                    return true;
                }

                String homeName = getHomeName(effectiveArgs, 1);

                if (!storage.hasHome(uuid, homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", homeName));
                    return true;
                }

                long now = System.currentTimeMillis();
                Long lastTeleport = homeCooldowns.get(uuid);
                if (lastTeleport != null) {
                    // Integer division rounds the remainder down. With a 60 s cooldown and a
                    // teleport 45 000 ms ago this gives 15. After 59 500 ms it gives 0, and the
                    // teleport is allowed.
                    long secondsLeft = (lastTeleport + homeCooldown * 1000L - now) / 1000;
                    if (secondsLeft > 0) {
                        sendMessage(player, "§cYou must wait " + secondsLeft + " seconds before teleporting home again.");
                        return true;
                    }
                }

                // Cancels any warmup already running, so a repeated /home tp restarts the
                // countdown instead of running two tasks at once.
                BukkitRunnable warmup = homeWarmups.remove(uuid);
                if (warmup != null) warmup.cancel();

                sendMsg(player, "home-teleporting", Map.of("warmup", String.valueOf(homeWarmup)));
                startWarmup(player, homeName);
                return true;
            }
            case "list" -> {
                // Non-admins who add a name still get their own list, because the condition also
                // requires the permission.
                if (effectiveArgs.length >= 2 && player.hasPermission("sethome.admin")) {
                    OfflinePlayer target = resolvePlayer(effectiveArgs[1]);
                    if (target == null) {
                        sendMessage(player, "§cPlayer not found.");
                        return true;
                    }

                    Set<String> homes = storage.getHomeNames(target.getUniqueId());
                    if (homes.isEmpty()) {
                        sendMessage(player, "§e" + displayName(target) + " has no homes.");
                        return true;
                    }

                    player.sendMessage("");
                    player.sendMessage("§aHomes of " + displayName(target) + " (click to teleport):");
                    ComponentBuilder builder = new ComponentBuilder();
                    boolean first = true;
                    for (String home : homes) {
                        if (!first) {
                            builder.append("§7, ");
                        }
                        first = false;

                        TextComponent homeComp = new TextComponent("§e" + home);
                        // SUGGEST_COMMAND only fills the chat box. The admin still has to press
                        // enter, which runs the admin form of tp with this player's name.
                        homeComp.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + getPrimaryCommandLabel() + " tp " + displayName(target) + " " + home));
                        homeComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("§7Click to teleport to this home")));
                        builder.append(homeComp);
                    }
                    player.spigot().sendMessage(builder.create());
                    return true;
                }

                // The separator is added before every entry except the first, giving "a, b, c"
                // with no trailing comma.
                Set<String> homes = storage.getHomeNames(uuid);
                if (homes.isEmpty()) {
                    sendMsg(player, "home-list-empty");
                    return true;
                }

                player.sendMessage("");
                player.sendMessage("§aYour homes (click to teleport):");
                ComponentBuilder builder = new ComponentBuilder();
                boolean first = true;
                for (String home : homes) {
                    if (!first) {
                        builder.append("§7, ");
                    }
                    first = false;

                    TextComponent homeComp = new TextComponent("§e" + home);
                    homeComp.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + getPrimaryCommandLabel() + " tp " + home));
                    homeComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("§7Click to teleport to " + home)));
                    builder.append(homeComp);
                }
                player.spigot().sendMessage(builder.create());
                return true;
            }
            case "del" -> {
                String homeName = getHomeName(effectiveArgs, 1);
                if (!requireValidHomeName(player, homeName)) {
                    return true;
                }
                if (!storage.hasHome(uuid, homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", homeName));
                    return true;
                }

                try {
                    // The icon is removed only after the home itself is deleted. If deleteHome
                    // throws, the icon is left in place.
                    storage.deleteHome(uuid, homeName);
                    plugin.getHomeIconStorage().deleteHomeIcon(uuid, homeName);
                    sendMsg(player, "home-deleted", Map.of("home", homeName));
                } catch (Exception e) {
                    sendMessage(player, "§cFailed to delete home: " + e.getMessage());
                }
                return true;
            }
            case "rename" -> {
                if (effectiveArgs.length < 3) {
                    sendMessage(player, "§cUsage: " + formatUsage(label, "rename", "<old> <new>"));
                    return true;
                }

                String oldName = effectiveArgs[1].toLowerCase(Locale.ROOT);
                String newName = effectiveArgs[2].toLowerCase(Locale.ROOT);
                // Both names must pass validation. The short-circuit means that when the old name
                // is invalid, only one error is sent.
                if (!requireValidHomeName(player, oldName) || !requireValidHomeName(player, newName)) {
                    return true;
                }

                if (!storage.hasHome(uuid, oldName)) {
                    sendMsg(player, "home-not-found", Map.of("home", oldName));
                    return true;
                }

                // Refuses to overwrite, so renaming can never silently merge two homes.
                if (storage.hasHome(uuid, newName)) {
                    sendMessage(player, "§cA home with that new name already exists.");
                    return true;
                }

                try {
                    // The icon is renamed after the home so that it stays attached. If renameHome
                    // throws, the icon keeps its old name.
                    storage.renameHome(uuid, oldName, newName);
                    plugin.getHomeIconStorage().renameHomeIcon(uuid, oldName, newName);
                    sendMsg(player, "home-renamed", Map.of("old", oldName, "new", newName));
                } catch (Exception e) {
                    sendMessage(player, "§cFailed to rename home: " + e.getMessage());
                }
                return true;
            }
            case "invite" -> {
                if (effectiveArgs.length < 2) {
                    sendMessage(player, "§cUsage: " + formatUsage(label, "invite", "<player> [home]"));
                    return true;
                }

                // The target must be online and match the exact name, unlike accept, which uses
                // the wider resolvePlayer lookup.
                Player target = Bukkit.getPlayerExact(effectiveArgs[1]);
                if (target == null || !target.isOnline()) {
                    sendMessage(player, "§cThat player is not online.");
                    return true;
                }

                String homeName = getHomeName(effectiveArgs, 2);
                if (!requireValidHomeName(player, homeName)) {
                    return true;
                }
                if (!storage.hasHome(uuid, homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", homeName));
                    return true;
                }

                // Expiry is stored as an absolute time. With the default of 5 minutes, expires =
                // now + 300 000 ms.
                long expires = System.currentTimeMillis() + inviteExpiryMinutes * 60000L;
                homeInvites.put(target.getUniqueId(), new InviteData(uuid, homeName, expires));
                sendMsg(player, "invite-sent", Map.of("target", target.getName(), "home", homeName));
                sendMsg(target, "invite-received", Map.of("owner", player.getName(), "home", homeName));
                sendMessage(target, "§7Type §e/" + getPrimaryCommandLabel() + " accept " + player.getName() + "§7 to teleport.");
                return true;
            }
            case "accept" -> {
                if (effectiveArgs.length < 2) {
                    sendMessage(player, "§cUsage: " + formatUsage(label, "accept", "<player>"));
                    return true;
                }

                OfflinePlayer owner = resolvePlayer(effectiveArgs[1]);
                if (owner == null) {
                    sendMessage(player, "§cThat player could not be found.");
                    return true;
                }

                // The invite is only read here. If it comes from a different owner, it stays in
                // place for a later accept.
                InviteData invite = homeInvites.get(uuid);
                if (invite == null || !invite.from.equals(owner.getUniqueId())) {
                    sendMessage(player, "§cNo invitation found from " + displayName(owner) + ".");
                    return true;
                }
                // Expired, missing-home and unresolvable invites are all removed, so the same
                // stale invite does not answer twice.
                if (System.currentTimeMillis() > invite.expires) {
                    sendMsg(player, "invite-expired");
                    homeInvites.remove(uuid);
                    return true;
                }
                if (!storage.hasHome(owner.getUniqueId(), invite.homeName)) {
                    sendMsg(player, "home-not-found", Map.of("home", invite.homeName));
                    homeInvites.remove(uuid);
                    return true;
                }

                Location loc = getHomeLocation(owner.getUniqueId(), invite.homeName, player);
                if (loc == null) {
                    homeInvites.remove(uuid);
                    return true;
                }

                // Invite teleports happen at once, with no warmup, sound or cooldown; the invite
                // is consumed afterwards.
                player.teleport(loc);
                sendMsg(player, "invite-accepted", Map.of("owner", displayName(owner), "home", invite.homeName));
                homeInvites.remove(uuid);
                return true;
            }
            case "backup" -> {
                if (!player.hasPermission("sethome.admin")) {
                    sendMessage(player, "§cYou don’t have permission.");
                    return true;
                }

                // Only backends that supply a backup source directory are handled. External
                // backends get a pointer to their own data folder instead.
                if (!storage.supportsBackups()) {
                    sendMessage(player, "§eThe active backend is " + getBackendName() + ". Back up that plugin's own data folder instead of using /" + getPrimaryCommandLabel() + " backup.");
                    return true;
                }

                sendMessage(player, "§eCreating backup...");
                UUID requester = player.getUniqueId();
                // Zipping and file I/O run off the main thread. Only the UUID is captured, because
                // the Player object may go stale before the task ends.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> createBackup(requester));
                return true;
            }
            case "restore" -> {
                if (!player.hasPermission("sethome.admin")) {
                    sendMessage(player, "§cYou don’t have permission.");
                    return true;
                }

                if (!storage.supportsBackups()) {
                    sendMessage(player, "§eThe active backend is " + getBackendName() + ". Restore that plugin's own data folder instead of using /" + getPrimaryCommandLabel() + " restore.");
                    return true;
                }

                if (effectiveArgs.length < 2) {
                    sendMessage(player, "§cUsage: " + formatUsage(label, "restore", "<backupfile>"));
                    return true;
                }

                UUID requester = player.getUniqueId();
                String backupName = effectiveArgs[1];
                sendMessage(player, "§eRestoring homes from backup...");
                // The file name is passed as typed and resolved relative to the plugin's backups
                // folder inside restoreBackup.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> restoreBackup(requester, backupName));
                return true;
            }
            // Unknown subcommands show the same help as "help" does.
            default -> {
                HomeHelp.sendHelp(
                    player,
                    getPrimaryCommandLabel(),
                    getHomeLimit(player),
                    homeCooldown,
                    homeWarmup,
                    player.hasPermission("sethome.admin"),
                    getBackendName()
                );
                return true;
            }
        }
    }

    // Alias commands (e.g. /sethome) are mapped onto the matching /home subcommand.
    private String[] adaptArgs(String label, String[] args) {
        // Matching ignores case, so the rewrite works whatever the case of the alias label Bukkit
        // passes in.
        String normalizedLabel = label.toLowerCase(Locale.ROOT);
        return switch (normalizedLabel) {
            case "sethome" -> prependSubcommand("set", args);
            case "delhome" -> prependSubcommand("del", args);
            case "renamehome" -> prependSubcommand("rename", args);
            case "homes" -> prependSubcommand("list", args);
            case "homegui" -> prependSubcommand("gui", args);
            default -> {
                if (args.length == 0) {
                    // A bare /home, or any other label that has no arguments, opens the GUI rather
                    // than the help.
                    yield new String[] {"gui"};
                }
                yield args;
            }
        };
    }

    /**
     * Copies the arguments one slot to the right. For example, ["base"] with "set" becomes ["set",
     * "base"]; empty arguments give just ["set"].
     */
    private String[] prependSubcommand(String subcommand, String[] args) {
        String[] effectiveArgs = new String[args.length + 1];
        effectiveArgs[0] = subcommand;
        System.arraycopy(args, 0, effectiveArgs, 1, args.length);
        return effectiveArgs;
    }

    /**
     * Alias labels already imply the subcommand, so it is left out. This gives "/renamehome <old>
     * <new>" versus "/home rename <old> <new>". The label keeps the case the player typed.
     */
    private String formatUsage(String label, String subcommand, String syntax) {
        String normalizedLabel = label.toLowerCase(Locale.ROOT);
        return switch (normalizedLabel) {
            case "sethome", "delhome", "renamehome", "homes", "homegui" ->
                "/" + label + (syntax.isBlank() ? "" : " " + syntax);
            default -> "/" + label + " " + subcommand + (syntax.isBlank() ? "" : " " + syntax);
        };
    }

    private String getHomeName(String[] args, int index) {
        // Lower-cases the name so that lookups do not depend on case, and falls back to "home"
        // when the argument is absent.
        return args.length > index ? args[index].toLowerCase(Locale.ROOT) : "home";
    }

    /**
     * Tries three lookups in turn: an online player with the exact name, then a scan of known
     * offline players ignoring case, then Bukkit's name lookup. That last result is accepted only
     * if it has a name or has played before; otherwise the method returns null.
     */
    private OfflinePlayer resolvePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(name)) {
                return offlinePlayer;
            }
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);
        if (offlinePlayer.getName() != null || offlinePlayer.hasPlayedBefore()) {
            return offlinePlayer;
        }

        return null;
    }

    /**
     * Falls back to the UUID string when the server has no stored name for the player.
     */
    private String displayName(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Returns null after it has already told the viewer why, so callers only stop. A missing
     * location and any exception both report home-not-found. A location whose world is null
     * reports world-not-loaded, with "unknown" as the world name.
     */
    private Location getHomeLocation(UUID owner, String homeName, Player viewer) {
        try {
            Location location = storage.getHomeLocation(owner, homeName);
            if (location == null) {
                sendMsg(viewer, "home-not-found", Map.of("home", homeName));
                return null;
            }

            World world = location.getWorld();
            if (world != null) return location;
            sendMsg(viewer, "world-not-loaded", Map.of("world", "unknown", "home", homeName));
            return null;
        } catch (Exception e) {
            sendMsg(viewer, "home-not-found", Map.of("home", homeName));
            return null;
        }
    }

    /**
     * Schedules the task with no delay and a period of 20 ticks, about one second. The timer
     * starts at homeWarmup and drops by one per run, so with warmup 5 the sixth run, around tick
     * 100, teleports the player. A warmup of 0 teleports on the first run.
     */
    private void startWarmup(Player player, String homeName) {
        UUID uuid = player.getUniqueId();
        BukkitRunnable warmupTask = new BukkitRunnable() {
            private int timer = homeWarmup;

            @Override
            public void run() {
                // Stops if the player left while the task was running, and removes the map entry
                // so the state stays consistent.
                if (!player.isOnline()) {
                    homeWarmups.remove(uuid);
                    cancel();
                    return;
                }

                if (warmupParticle != null) {
                    player.getWorld().spawnParticle(warmupParticle, player.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.02);
                }

                if (timer <= 0) {
                    // The home is checked again at the end, because it may have been deleted or
                    // renamed during the countdown.
                    if (!storage.hasHome(uuid, homeName)) {
                        sendMsg(player, "home-not-found", Map.of("home", homeName));
                        homeWarmups.remove(uuid);
                        cancel();
                        return;
                    }

                    Location loc = getHomeLocation(uuid, homeName, player);
                    if (loc == null) {
                        homeWarmups.remove(uuid);
                        cancel();
                        return;
                    }

                    player.teleport(loc);
                    playTeleportSound(player, loc);
                    sendMsg(player, "home-teleported", Map.of("home", homeName));
                    // The cooldown is recorded only on a completed teleport. Cancelled or failed
                    // warmups leave the previous timestamp in place.
                    homeCooldowns.put(uuid, System.currentTimeMillis());
                    homeWarmups.remove(uuid);
                    cancel();
                    return;
                }

                timer--;
            }
        };

        // The task is put in the map before it is scheduled, so onPlayerMove can find and cancel
        // it from the very first run.
        homeWarmups.put(uuid, warmupTask);
        warmupTask.runTaskTimer(plugin, 0, 20);
    }

    private void playTeleportSound(Player player, Location location) {
        if (teleportSound != null) {
            player.playSound(location, teleportSound, 1.0f, 1.0f);
        }
    }

    /**
     * Runs on an async thread, so chat output goes only through sendMessageSync. The backups
     * folder is created even when there is no source directory.
     */
    private void createBackup(UUID requester) {
        File homesDir = storage.getBackupSourceDirectory();
        File backupsDir = new File(plugin.getDataFolder(), "backups");
        backupsDir.mkdirs();

        if (homesDir == null || !homesDir.exists()) {
            sendMessageSync(requester, prefix + "§cNo backup source directory was found.");
            return;
        }

        // The timestamp has one-second resolution, for example homes-20240101-120000.zip, in the
        // server's default time zone.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File backupFile = new File(backupsDir, "homes-" + timestamp + ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
            writeYamlDirectoryToZip(zos, homesDir, "homes/");
            // The "homes/" and "home-icons/" entry prefixes must match the ones
            // resolveRestoreTarget checks for. Otherwise restored icons would land in the homes
            // directory.
            writeYamlDirectoryToZip(zos, plugin.getHomeIconStorage().getIconsDirectory(), "home-icons/");
            zos.finish();
            sendMessageSync(requester, prefix + "§aHomes backed up as " + backupFile.getName());
        } catch (Exception e) {
            plugin.getLogger().severe("Backup failed: " + e.getMessage());
            e.printStackTrace();
            sendMessageSync(requester, prefix + "§cBackup failed: " + e.getMessage());
        }
    }

    private void writeYamlDirectoryToZip(ZipOutputStream zos, File sourceDir, String prefixPath) throws Exception {
        if (sourceDir == null || !sourceDir.exists()) {
            return;
        }

        // Takes only top-level files ending in ".yml"; subdirectories and other files are not
        // archived. listFiles returns null on an I/O error or for a non-directory, and that case
        // is skipped.
        File[] files = sourceDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            ZipEntry entry = new ZipEntry(prefixPath + file.getName());
            zos.putNextEntry(entry);
            // Each file is read whole into memory and written as one zip entry.
            zos.write(Files.readAllBytes(file.toPath()));
            zos.closeEntry();
        }
    }

    /**
     * Runs on an async thread. Both target directories are created before the backup file is
     * checked, so a missing file still leaves them in place.
     */
    private void restoreBackup(UUID requester, String backupName) {
        File backupFile = new File(plugin.getDataFolder(), "backups/" + backupName);
        File homesDir = storage.getBackupSourceDirectory();

        if (homesDir == null) {
            sendMessageSync(requester, prefix + "§cNo restore target directory was found.");
            return;
        }
        homesDir.mkdirs();
        plugin.getHomeIconStorage().getIconsDirectory().mkdirs();

        if (!backupFile.exists()) {
            sendMessageSync(requester, prefix + "§cBackup file not found.");
            return;
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(backupFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                // Each entry is routed by its name prefix to the homes or icons directory, and
                // then checked against that directory.
                RestoreTarget restoreTarget = resolveRestoreTarget(entry.getName(), homesDir, plugin.getHomeIconStorage().getIconsDirectory());
                File canonicalBaseDir = restoreTarget.baseDirectory().getCanonicalFile();
                File canonicalOutFile = restoreTarget.outputFile().getCanonicalFile();
                // Reject entries that would be written outside their target directory.
                if (!canonicalOutFile.getPath().startsWith(canonicalBaseDir.getPath() + File.separator)) {
                    throw new IllegalStateException("Unsafe zip entry: " + entry.getName());
                }

                // Copies only the current entry's bytes, because ZipInputStream reports end of
                // stream at each entry boundary. Existing files with the same name are
                // overwritten.
                Files.copy(zis, canonicalOutFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                zis.closeEntry();
            }

            // The caches are cleared only after every entry is written, and only when no exception
            // was thrown.
            storage.clearCache();
            plugin.getHomeIconStorage().clearCache();
            sendMessageSync(requester, prefix + "§aHomes restored from backup " + backupFile.getName());
        } catch (Exception e) {
            plugin.getLogger().severe("Restore failed: " + e.getMessage());
            e.printStackTrace();
            sendMessageSync(requester, prefix + "§cRestore failed: " + e.getMessage());
        }
    }

    /**
     * Strips the known prefix. For example, "homes/abc.yml" goes to homesDir/abc.yml. A name with
     * neither prefix is placed under homesDir as it stands, subdirectories included.
     */
    private RestoreTarget resolveRestoreTarget(String entryName, File homesDir, File iconsDir) {
        if (entryName.startsWith("homes/")) {
            return new RestoreTarget(homesDir, new File(homesDir, entryName.substring("homes/".length())));
        }
        if (entryName.startsWith("home-icons/")) {
            return new RestoreTarget(iconsDir, new File(iconsDir, entryName.substring("home-icons/".length())));
        }
        return new RestoreTarget(homesDir, new File(homesDir, entryName));
    }

    /**
     * Pairs the directory an entry must stay inside with the file it would be written to.
     */
    private record RestoreTarget(File baseDirectory, File outputFile) {
    }

    /**
     * Moves back to the main thread for chat output and finds the player again by UUID. If the
     * player has gone offline, the message is dropped. Callers add the prefix themselves.
     */
    private void sendMessageSync(UUID playerId, String message) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.sendMessage(color(message));
            }
        });
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Returns early for players with no warmup, since this handler runs for every movement on
        // the server.
        if (!homeWarmups.containsKey(uuid) || event.getTo() == null) return;

        // Only a change of block coordinates cancels the warmup, so turning the head or moving
        // within the same block does not.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX() ||
            event.getFrom().getBlockY() != event.getTo().getBlockY() ||
            event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            homeWarmups.get(uuid).cancel();
            homeWarmups.remove(uuid);
            sendMsg(player, "teleport-cancelled");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        BukkitRunnable warmup = homeWarmups.remove(uuid);
        if (warmup != null) warmup.cancel();
        homeInvites.remove(uuid);
    }
}
