/*
 * Sends a player the /home help: one coloured line per subcommand, then a line with the limit,
 * cooldown, warmup and backend values the caller passes, and the admin subcommands only when admin
 * is true.
 */
package at.solmerel.sethome.command;

import org.bukkit.entity.Player;

/**
 * The help that /home help and every unknown subcommand show.
 */
public final class HomeHelp {

    private HomeHelp() {
    }

    /**
     * The numbers are printed as given, not checked; 1, 60, 5 and local give "Home limit: 1,
     * cooldown: 60s, warmup: 5s, backend: local".
     */
    public static void sendHelp(Player player, String label, int homeLimit, int cooldown, int warmup, boolean admin, String backend) {
        player.sendMessage("§6--- Homes help ---");
        // An empty syntax gives the bare command, which the player sees as "/home - open the homes
        // menu" once colour codes are removed.
        line(player, label, "", "open the homes menu");
        line(player, label, "set [name]", "set a home where you stand");
        line(player, label, "tp [name]", "teleport to a home");
        line(player, label, "list", "list your homes");
        line(player, label, "del [name]", "delete a home");
        line(player, label, "rename <old> <new>", "rename a home");
        line(player, label, "icon <home> [material|reset]", "set a home's icon, or use the held item");
        line(player, label, "edit [name]", "open a home's edit menu");
        line(player, label, "gui", "open the homes menu");
        line(player, label, "invite <player> [home]", "invite a player to a home");
        line(player, label, "accept <player>", "accept a player's invite");
        line(player, label, "help", "show this help");
        player.sendMessage("§7Home limit: §f" + homeLimit + "§7, cooldown: §f" + cooldown + "s§7, warmup: §f" + warmup
                + "s§7, backend: §f" + backend);

        if (admin) {
            player.sendMessage("§6Admin:");
            line(player, label, "tp <player> <home>", "teleport to a player's home at once");
            line(player, label, "list <player>", "list a player's homes");
            line(player, label, "backup", "back up all homes and icons");
            line(player, label, "restore <backupfile>", "restore homes and icons from a backup");
        }
    }

    private static void line(Player player, String label, String syntax, String description) {
        // §e and §7 colour the command and its description; with label home and syntax list the
        // player sees "/home list - list your homes".
        player.sendMessage("§e/" + label + (syntax.isEmpty() ? "" : " " + syntax) + " §7- " + description);
    }
}
