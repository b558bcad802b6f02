/*
 * Each test gets a fresh StandInServer in a JUnit temporary folder, with alex joined as operator
 * and bob as a plain player, feeds it typed lines and checks the printed replies. The restart
 * helper stops that server and starts another on the same folder, so the config and saved homes
 * carry over while players must join again. Time moves only through "tick" lines. The default
 * warmup of 5 seconds is 100 ticks, so a teleport shows on the 101st tick.
 */
package at.solmerel.sethome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives SetHome as the stand-in server loads it, with typed console lines.
 */
class SetHomeTest {
    /**
     * A new folder per test, so no config, homes or backups pass from one test to the next.
     */
    @TempDir
    File folder;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // false leaves Essentials out, so the plugin starts on its local backend.
        server = StandInServer.start(folder, false);
        // The op flag makes alex the admin; bob gets only the permissions a test grants with perm.
        server.run("join alex op", "join bob");
    }

    @AfterEach
    void stop() throws Exception {
        // Stops whichever server the test ended with, including one made by restart.
        server.run("stop");
    }

    /**
     * Returns only what was printed since the previous call, so each assertion sees the output of
     * its own lines.
     */
    private String run(String... lines) throws Exception {
        return server.run(lines);
    }

    private String restart(boolean essentials, String... lines) throws Exception {
        server.run("stop");
        server = StandInServer.start(folder, essentials);
        return server.run(lines);
    }

    /**
     * A plain text replace in the written config.yml: if from isn't found, nothing changes and
     * nothing fails. Every test restarts after such an edit, so the plugin reads the new value
     * when it is enabled again.
     */
    private void configure(String from, String to) throws Exception {
        Path config = folder.toPath().resolve("plugins/SetHome/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    private String backup() throws Exception {
        // The tick lets the scheduler finish the backup before its message is read; the group is
        // the file name, up to the next whitespace.
        Matcher matcher = Pattern.compile("backed up as (\\S+)").matcher(run("alex /home backup", "tick"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void startWritesConfigAndTurnsUnknownEffectsOff() throws Exception {
        assertTrue(new File(folder, "plugins/SetHome/config.yml").isFile());
        // An unknown particle name must only warn: after the restart, 101 ticks still bring a
        // teleport, with no CLOUD particle.
        configure("teleport-particle: CLOUD", "teleport-particle: NOPE");
        String out = restart(false, "join bob", "bob /home set", "bob /home tp", "tick 101");
        assertTrue(out.contains("WARNING: Invalid particle 'NOPE'"));
        assertTrue(out.contains("Using the local home backend."));
        assertFalse(out.contains("particle CLOUD"));
        assertTrue(out.contains("[bob] teleported to world 0.5 64.0 0.5"));
    }

    @Test
    void helpShowsLimitsAndAdminLinesOnlyToAdmins() throws Exception {
        String out = run("bob /home help");
        // The defaults: one home, a 60-second cooldown and a 5-second warmup.
        assertTrue(out.contains("[bob] Home limit: 1, cooldown: 60s, warmup: 5s, backend: local"));
        assertFalse(out.contains("/home backup"));
        // An unknown subcommand shows the help too, with the admin lines for op alex.
        assertTrue(run("alex /home foo").contains("[alex] /home restore <backupfile>"));
    }

    @Test
    void setChecksNamesAndLimits() throws Exception {
        assertTrue(run("bob /sethome").contains("[bob] Home 'home' set."));
        // At the limit of 1 a new name is refused, while setting the existing name again is
        // allowed.
        assertTrue(run("bob /home set other").contains("limit of 1 homes"));
        assertTrue(run("bob /home set home").contains("Home 'home' set."));
        // Both limits are granted and the higher one counts: home, b and c make 3, and d is
        // refused.
        run("perm bob sethome.limit.3", "perm bob sethome.limit.2");
        assertTrue(run("bob /home set b", "bob /home set c").contains("Home 'c' set."));
        assertTrue(run("bob /home set d").contains("limit of 3 homes"));
        assertTrue(run("alex /home set " + "a".repeat(32)).contains("set."));
        // 32 characters pass, while 33 characters fail and so does a dot; the pattern needs the
        // refusal twice, once per line.
        assertTrue(run("alex /home set " + "a".repeat(33), "alex /home set a.b").matches("(?s)(.*may only use letters.*){2}"));
    }

    @Test
    void teleportWaitsThenCoolsDown() throws Exception {
        // The warmup starts with bob at 9 64 9. After 100 ticks he has not moved, and the next
        // tick takes him to the home at 0.5 64 0.5.
        assertFalse(run("bob /home set", "bob move 9 64 9", "bob /home tp", "tick 100").contains("teleported"));
        String out = run("tick");
        assertTrue(out.contains("[world] particle CLOUD"));
        assertTrue(out.contains("[bob] teleported to world 0.5 64.0 0.5\n[bob] sound ENTITY_ENDERMAN_TELEPORT\n[bob] Teleported to home 'home'."));
        // Straight after that, the 60-second cooldown refuses another teleport.
        assertTrue(run("bob /home tp").contains("You must wait"));
    }

    @Test
    void warmupIsCancelledByBlockMovesAndQuitAndRestartedByRepeat() throws Exception {
        // Moving from 0.5 64 0.5 to 0.9 64.5 0.1 stays in block 0 64 0, and a second /home tp
        // restarts the warmup, so the teleport comes 60 + 41 = 101 ticks after it.
        run("bob /home set", "bob /home tp", "tick 60", "bob move 0.9 64.5 0.1", "bob /home tp", "tick 60");
        assertFalse(run("bob move 0.2 64 0.2").contains("cancelled"));
        assertTrue(run("tick 41").contains("teleported"));
        // With no cooldown, the teleport just made does not block the next one after the restart.
        configure("cooldown: 60", "cooldown: 0");
        restart(false, "join bob", "bob /home tp", "tick 10");
        // x 1.1 lies in block 1, one block from the start, so the warmup is cancelled.
        assertTrue(run("bob move 1.1 64 0.5", "tick 200").contains("Teleport cancelled because you moved."));
        // Quitting during the warmup drops it: bob rejoins, and 200 ticks bring no teleport.
        assertFalse(run("bob /home tp", "bob quit", "join bob", "tick 200").contains("teleported"));
    }

    @Test
    void adminTeleportsToAnotherPlayersHomeAtOnce() throws Exception {
        run("bob move 3 70 4 world_the_end", "bob /home set");
        // An admin who names an owner and a home is teleported within the same call, with no
        // warmup ticks.
        assertTrue(run("alex /home tp bob home").contains("[alex] teleported to world_the_end 3.0 70.0 4.0"));
        // bob is not an admin, so the first word is read as a home name.
        assertTrue(run("bob /home tp alex home").contains("[bob] Home 'alex' not found."));
    }

    @Test
    void listShowsClickableNames() throws Exception {
        assertTrue(run("bob /homes").contains("[bob] You have no homes yet."));
        run("bob /home set");
        // Each name carries a click that suggests its tp command; in another owner's list the
        // command includes the owner.
        assertTrue(run("bob /home list").contains("[bob] home <SUGGEST_COMMAND /home tp home>"));
        assertTrue(run("alex /home list bob").contains("[alex] home <SUGGEST_COMMAND /home tp bob home>"));
    }

    @Test
    void deleteRemovesTheHomeAndItsIcon() throws Exception {
        run("bob /home set", "bob /home icon home diamond");
        assertTrue(run("bob /delhome").contains("[bob] Home 'home' deleted."));
        // A new home under the deleted name shows the default GRASS_BLOCK, so the DIAMOND icon
        // went with it.
        assertTrue(run("bob /home list", "bob /home set", "bob /home gui").contains("slot 10 GRASS_BLOCK home"));
    }

    @Test
    void renameMovesTheIconAndRefusesTakenNames() throws Exception {
        run("perm bob sethome.limit.2", "bob /home set a", "bob /home set b", "bob /home icon a diamond");
        assertTrue(run("bob /renamehome a").contains("Usage: /renamehome <old> <new>"));
        // b is taken, so the rename is refused; after renaming a to c, the DIAMOND icon shows on
        // c.
        assertTrue(run("bob /home rename a b").contains("A home with that new name already exists."));
        assertTrue(run("bob /renamehome a c").contains("Home 'a' renamed to 'c'."));
        assertTrue(run("bob /home").contains("slot 11 DIAMOND c"));
    }

    @Test
    void iconsTakeMaterialsHeldItemsAndResetWords() throws Exception {
        run("bob /home set");
        // WATER is no item and "nothing" is no material; the pattern needs the error twice.
        assertTrue(run("bob /home icon home water", "bob /home icon home nothing").matches("(?s)(.*Unknown or invalid item material.*){2}"));
        assertTrue(run("bob /home icon home").contains("Hold an item in your main hand"));
        // With TNT in hand and no material word, the held item becomes the icon, and the restart
        // shows it was saved.
        run("bob hold tnt Boom", "bob /home icon home");
        assertTrue(restart(false, "join bob", "bob /home").contains("slot 10 TNT home"));
        // clear works as a reset word and brings back GRASS_BLOCK after COMPASS.
        run("bob /home icon home compass", "bob /home icon home clear");
        assertTrue(run("bob /home").contains("slot 10 GRASS_BLOCK home"));
    }

    @Test
    void invitesTeleportTheInvitedPlayerAndExpire() throws Exception {
        run("join carl", "bob /home set", "carl /home set", "carl move 5 64 5");
        // The invite names no home. Accepting it takes carl from his own spot at 5 64 5 to bob's
        // home at 0.5 64 0.5.
        run("bob /home invite carl");
        assertTrue(run("carl /home accept alex").contains("No invitation found from alex."));
        assertTrue(run("carl /home accept bob").contains("[carl] teleported to world 0.5 64.0 0.5\n[carl] Teleported to bob's home 'home'."));
        // The expiry is 0 minutes and the 5 ms sleep lets some time pass, so the invite has
        // expired by the time carl accepts.
        configure("invite-expiry-minutes: 5", "invite-expiry-minutes: 0");
        restart(false, "join bob", "join carl", "bob /home invite carl");
        Thread.sleep(5);
        assertTrue(run("carl /home accept bob").contains("That invitation has expired."));
    }

    @Test
    void backupZipsHomesAndIcons() throws Exception {
        run("bob /home set", "bob /home icon home diamond");
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(folder, "plugins/SetHome/backups/" + backup()))) {
            zip.stream().forEach(entry -> entries.add(entry.getName()));
        }
        UUID bob = Bukkit.offlineUuid("bob");
        // Exactly two entries, homes first, each named by bob's offline UUID; alex has no homes
        // and adds no entries.
        assertEquals(List.of("homes/" + bob + ".yml", "home-icons/" + bob + ".yml"), entries);
        // Backup is an admin subcommand, so bob is refused.
        assertTrue(run("bob /home backup").contains("You don’t have permission."));
    }

    @Test
    void restoreBringsHomesAndIconsBackAndRefusesBadFiles() throws Exception {
        run("bob /home set", "bob /home icon home diamond");
        String name = backup();
        run("bob /delhome");
        // The tick lets the restore finish; the deleted home comes back with its DIAMOND icon.
        assertTrue(run("alex /home restore " + name, "tick").contains("Homes restored from backup " + name));
        assertTrue(run("bob /home").contains("slot 10 DIAMOND home"));
        assertTrue(run("alex /home restore none.zip", "tick").contains("Backup file not found."));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "plugins/SetHome/backups/evil.zip")))) {
            // homes/../../evil.yml resolved under plugins/SetHome would land at plugins/evil.yml,
            // which the last assertion checks was not written.
            zip.putNextEntry(new ZipEntry("homes/../../evil.yml"));
        }
        assertTrue(run("alex /home restore evil.zip", "tick").contains("Restore failed: Unsafe zip entry: homes/../../evil.yml"));
        assertFalse(new File(folder, "plugins/evil.yml").exists());
    }

    @Test
    void homesMenuTeleportsDeletesAndHoldsItsItems() throws Exception {
        run("perm bob sethome.limit.2", "bob /home set a", "bob /home set b");
        assertTrue(run("bob /homegui").contains("[bob] menu Homes • Page 1"));
        // A drag across slots 20 and 60 is cancelled. At slot 60 a plain click goes through, while
        // a shift-click is cancelled.
        assertTrue(run("bob drag 20 60").contains("drag cancelled"));
        assertTrue(run("bob click 60").contains("click not cancelled"));
        assertTrue(run("bob click 60 shift-left").contains("click cancelled"));
        // A shift-right click on slot 11, home b, deletes it, and the menu opens again after the
        // tick.
        assertTrue(run("bob click 11 shift-right", "tick").contains("[bob] Home 'b' deleted.\n[bob] click cancelled\n[bob] menu Homes"));
        assertTrue(run("bob click 10").contains("menu closed\n[bob] Teleporting in 5 seconds."));
    }

    @Test
    void homesMenuPages() throws Exception {
        run("perm alex sethome.limit.29");
        for (int i = 0; i < 29; i++) {
            // Names run from ha0 to hc8: for i = 28, 'a' + 28 / 10 is 'c' and 28 % 10 is 8, giving
            // hc8.
            run("alex /home set h" + (char) ('a' + i / 10) + (i % 10));
        }
        assertTrue(run("alex /home gui").contains("Page: 1/2"));
        String out = run("alex click 53");
        // hc8, the 29th home, sits at slot 10 of page 2, so page 1 holds 28 homes.
        assertTrue(out.contains("menu Homes • Page 2\n[alex]   slot 10 GRASS_BLOCK hc8"));
        assertTrue(run("alex click 53").contains("menu Homes • Page 2"));
        assertTrue(run("alex click 45").contains("menu Homes • Page 1"));
    }

    @Test
    void editMenuChangesIconsTeleportsAndDeletes() throws Exception {
        // Slot 12 of the edit menu uses this held DIAMOND.
        run("bob /home set", "bob hold diamond");
        assertTrue(run("bob /home edit").contains("[bob] menu Edit Home • home"));
        // In the edit menu, even a double-click at slot 60 is cancelled.
        assertTrue(run("bob click 60 double-click").contains("click cancelled"));
        assertTrue(run("bob click 12").contains("slot 10 DIAMOND home"));
        assertTrue(run("bob click 13").contains("slot 10 COMPASS home"));
        assertTrue(run("bob click 14").contains("slot 10 GRASS_BLOCK home"));
        assertTrue(run("bob click 26").contains("menu Homes"));
        run("bob click 10 right");
        assertTrue(run("bob click 10").contains("Teleporting in 5 seconds."));
        run("bob /home edit home");
        // A plain click on delete only asks for confirmation; a shift-click deletes.
        assertTrue(run("bob click 22").contains("Shift-click the delete button to confirm."));
        assertTrue(run("bob click 22 shift-left", "tick").contains("Home 'home' deleted."));
    }

    @Test
    void essentialsBackendKeepsHomesInItsUserData() throws Exception {
        // With Essentials, homes go into its user data, and backup is refused with a hint to back
        // up that plugin's folder.
        String out = restart(true, "join alex op", "alex /home set base", "alex /renamehome base camp", "alex /home backup");
        assertTrue(out.contains("Using the EssentialsX home backend."));
        assertTrue(out.contains("Back up that plugin's own data folder instead"));
        assertTrue(new File(folder, "plugins/Essentials/userdata/" + Bukkit.offlineUuid("alex") + ".yml").isFile());
        // After a second restart, camp is still listed. The teleport runs from 5 64 5 back to 0.5
        // 64 0.5, where camp was set, and deleting it leaves no homes.
        out = restart(true, "join alex op", "alex /homes", "alex move 5 64 5", "alex /home tp camp", "tick 101", "alex /delhome camp", "alex /homes");
        assertTrue(out.contains("camp <SUGGEST_COMMAND /home tp camp>"));
        assertTrue(out.contains("[alex] teleported to world 0.5 64.0 0.5"));
        assertTrue(out.contains("You have no homes yet."));
        SetHome plugin = (SetHome) Bukkit.getPluginManager().getPlugin("SetHome");
        UUID stranger = UUID.randomUUID();
        // A UUID the server never saw has no Essentials user, so the list is empty and setHome
        // throws.
        assertTrue(plugin.getHomeStorage().getHomeNames(stranger).isEmpty());
        assertThrows(Exception.class, () -> plugin.getHomeStorage().setHome(stranger, "x", null));
    }

    @Test
    void consoleIsTurnedAway() throws Exception {
        assertTrue(run("/home").contains("[console] Only players can use this command."));
    }
}
