package io.github.weltavia.chunkcarts.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /chunkcarts command, and the adaptive poll interval it reports. */
class FabricCommandTest {

    /**
     * The listing when nothing travels, shared by several checks.
     */
    private static final String IDLE = "[ChunkCarts] No active journeys. 0 chunks held, 20.0 TPS.";

    @BeforeAll
    static void load() throws Exception {
        TestServer.fabric("metrics: false\n");
    }

    @Test
    void commandListsReloadsTogglesDebugAndChecksPermission() throws Exception {
        // The config file in the shared game directory may have been changed by the other test, so
        // it is written again first.
        TestServer.writeConfig("metrics: false\n");
        TestServer t = TestServer.world(2);
        t.server.start();
        assertEquals(List.of(IDLE), t.console("chunkcarts"));
        assertEquals(List.of(IDLE), t.console("ccarts"));
        assertEquals(List.of(IDLE), t.console("chunkcarts list"));

        // Reload reads this new file and reports the enforcement mode it took.
        TestServer.writeConfig("enforcement: PERMISSIVE\nmetrics: false\n");
        assertEquals(List.of("[ChunkCarts] Config reloaded. Enforcement: PERMISSIVE."), t.console("ccarts reload"));
        assertEquals(List.of("[ChunkCarts] Verbose logging ON."), t.console("chunkcarts debug"));
        assertEquals(List.of("[ChunkCarts] Verbose logging OFF."), t.console("chunkcarts debug"));

        // With no permissions the command is not even recognised; the chunkcarts admin node or the
        // gamemaster permission is enough to list.
        Permission admin = Permission.Atom.create(Identifier.fromNamespaceAndPath("chunkcarts", "admin"));
        assertEquals(List.of("Unknown or incomplete command: chunkcarts list"),
                t.perform("chunkcarts list", PermissionSet.of(Set.of())));
        assertEquals(List.of(IDLE), t.perform("chunkcarts list", PermissionSet.of(Set.of(admin))));
        assertEquals(List.of(IDLE), t.perform("ccarts", PermissionSet.of(Set.of(Permissions.COMMANDS_GAMEMASTER))));
        // A misspelt subcommand is unknown even for the console.
        assertEquals(List.of("Unknown or incomplete command: chunkcarts lsit"), t.console("chunkcarts lsit"));
        t.server.stop();
    }

    @Test
    void fastDepartureShrinksThePollIntervalAtOnce() throws Exception {
        // A 40-tick poll interval makes the moment of the first poll easy to find.
        TestServer.writeConfig("enforcement: PERMISSIVE\npoll-interval-ticks: 40\nmetrics: false\n");
        TestServer t = TestServer.world(4);
        t.server.start();
        t.cart(8.5, 0.4);
        // Tick 39: no poll yet, so nothing has departed.
        t.tick(39);
        assertEquals(List.of(IDLE), t.console("chunkcarts"));
        // With radius 1, 8 blocks per poll at 0.4 blocks per tick gives 8 / 0.4 = 20 ticks, below
        // the configured 40.
        t.tick(1); // the first poll: the cart departs
        assertEquals("[ChunkCarts] 1/16 journeys, 0 chunks held (), 20.0 TPS,"
                + " polling every 20 tick(s) — clamped on cart velocity:", t.console("chunkcarts").get(0));
        // A second cart in chunk 2, on the same line.
        t.cart(40.5, 0.4);
        t.tick(20); // the loop now runs every 20 ticks, so this cart departs on the next poll
        assertTrue(t.console("chunkcarts").get(0).startsWith("[ChunkCarts] 2/16 journeys"));
        t.server.stop();
    }
}
