package io.github.weltavia.chunkcarts.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;
import io.github.weltavia.chunkcarts.core.WorldId;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** Tickets refreshed every 40 ticks, the first hold's load level checked 40 ticks later. */
class LevelTicketBackendTest {

    private static final WorldId OVERWORLD = new WorldId("minecraft:overworld");
    private static final String WARNING = "ChunkCarts held minecraft:overworld 20,20 but its load level is "
            + "INACCESSIBLE, not ENTITY_TICKING.";

    private static TestServer ts;
    private static LevelTicketBackend backend;

    @BeforeAll
    static void setUp() {
        JourneyTicket.register();
        ts = TestServer.world(1);
        backend = new LevelTicketBackend(new LevelWorldQuery(ts.server), LoggerFactory.getLogger("tickets"));
    }

    /** Server ticks (ticket timeouts) with the backend ticked after each, as the loaders do. */
    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ts.server.tick();
            backend.tick();
        }
    }

    @Test
    void refreshesTicketsWarnsOnLoadLevelAndReleasesAll() {
        ServerChunkCache chunks = ts.level.getChunkSource();
        tick(10);
        backend.hold(OVERWORLD, 20, 20);
        assertEquals(1, chunks.ticketCount());
        // Taken away by something else after the refresh at tick 40, before the sample at tick 50.
        tick(35);
        chunks.removeTicketWithRadius(JourneyTicket.get(), new ChunkPos(20, 20), LevelTicketBackend.TICKET_RADIUS);
        tick(4);
        assertFalse(TestServer.log().contains(WARNING));
        tick(1);
        assertTrue(TestServer.log().contains(WARNING));

        // The refresh at tick 80 puts the ticket back; refreshes then outlast the 100-tick timeout.
        backend.hold(OVERWORLD, 30, 30);
        tick(250);
        assertEquals(2, chunks.ticketCount());
        assertEquals(FullChunkStatus.ENTITY_TICKING, chunks.getFullStatus(30, 30));
        assertEquals(1, TestServer.log().split("not ENTITY_TICKING", -1).length - 1, "only the first hold sampled");

        backend.releaseAll();
        assertEquals(0, chunks.ticketCount());
        assertEquals(0, backend.heldCount());
    }
}
