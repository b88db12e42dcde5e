/*
 * Tests the Fabric entry point's start and stop against a test server. Setup writes a
 * fabric.mod.json for a second mod with id keepchunks into a temp directory and makes it visible
 * through the context class loader before TestServer.fabric loads the entry point, so the start
 * log can name that mod. The first test deletes the config and starts a world with two carts. It
 * then checks that the written file matches the packaged /config.yml byte for byte, checks the
 * enable and coexistence log lines, and checks that tickets are held after ticking and all dropped
 * by stop. The second test writes a config with bad values and checks the warnings that start
 * logs.
 */
package io.github.weltavia.chunkcarts.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Fabric entry point's start and stop, and the config file it reads. */
class FabricLifecycleTest {

    @BeforeAll
    static void load() throws Exception {
        // A rival chunk-loading mod on the class path the loader reads.
        Path rival = Files.createTempDirectory("rival");
        // The descriptor gives only an id and a name; the expected log line reports it by its
        // name, KeepChunks.
        Files.writeString(rival.resolve("fabric.mod.json"), "{\"id\": \"keepchunks\", \"name\": \"KeepChunks\"}");
        // Set before TestServer.fabric(null) so its loading sees the temp directory; the test
        // class's own loader stays the parent, so every other class still resolves.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {rival.toUri().toURL()}, FabricLifecycleTest.class.getClassLoader()));
        TestServer.fabric(null);
    }

    @Test
    void firstStartWritesDefaultAdoptsCartsAndStopReleasesEveryTicket() throws Exception {
        Path file = TestServer.gameDir().resolve("config/chunkcarts.yml");
        // Removing the file makes start write the default, which the byte comparison below checks.
        Files.deleteIfExists(file);
        TestServer t = TestServer.world(6);
        t.server.getPlayerList().setSimulationDistance(2);
        t.cart(40.5, 0.4); // chunk 2, at the player's simulation edge
        // x 60.5 lies in chunk 3 (60 / 16 = 3), one chunk past the simulation edge set above.
        t.cart(60.5, 0);
        t.server.start();

        try (InputStream packaged = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(packaged.readAllBytes(), Files.readAllBytes(file));
        }
        String log = TestServer.log();
        assertTrue(log.contains("ChunkCarts 1.0.0 enabled — STRICT, tracking 2 cart(s)."), log);
        assertTrue(log.contains("KeepChunks is installed alongside ChunkCarts."), log);

        t.tick(10);
        assertTrue(t.level.getChunkSource().ticketCount() > 0, "the departed cart holds chunk 3");
        t.server.stop();
        assertEquals(0, t.level.getChunkSource().ticketCount());
    }

    @Test
    void startLogsTheConfigWarnings() throws Exception {
        TestServer.writeConfig("colour: red\npause-tolerance: soon\nregion-radius: 5\nmetrics: false\n");
        // The log builds up across the tests in this class, so only text written after this offset
        // is searched.
        int mark = TestServer.log().length();
        TestServer t = TestServer.world(2);
        t.server.start();
        String log = TestServer.log().substring(mark);
        assertTrue(log.contains("Unrecognised config key 'colour'; ignoring."), log);
        assertTrue(log.contains("pause-tolerance must be a duration like 15s, 10m or 1h; using the default instead."), log);
        // A radius of 5 above the STRICT maximum of 2 is clamped with a warning rather than
        // rejected.
        assertTrue(log.contains("ChunkCarts: region-radius is 5, above the STRICT maximum of 2. Clamped."), log);
        t.server.stop();
    }
}
