/*
 * Runs the NeoForge entry point from registration to server stop. It checks that the ticket type
 * exists, places two adjacent minecarts, starts the server and pushes both along +x for 600 ticks.
 * It then checks that the lead cart ends up past the player's simulation distance with tickets
 * held. The list console command must show one travelling journey of 2 carts, both before and
 * after reload rebuilds the engine, and stop must leave no tickets.
 */
package io.github.weltavia.chunkcarts.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;
import io.github.weltavia.chunkcarts.loader.JourneyTicket;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The NeoForge entry point on a mod bus, from registration to the server stopping. */
class NeoForgeLifecycleTest {

    private static TestServer ts;

    @BeforeAll
    static void load() throws Exception {
        TestServer.neoForge(null);
        ts = TestServer.world(24);
    }

    @Test
    void registersStartsHoldsListsRestoresAndReleases() {
        assertNotNull(JourneyTicket.get(), "ticket type registered by the RegisterEvent pass");
        Minecart lead = new Minecart(ts.level, 8.5, TestServer.RAIL_Y, 0.5);
        // One block from lead, so both carts are expected in the single journey that list reports
        // as 2 cart(s).
        Minecart touching = new Minecart(ts.level, 9.5, TestServer.RAIL_Y, 0.5);
        ts.level.addFreshEntity(lead);
        ts.level.addFreshEntity(touching);
        ts.server.start();
        assertTrue(TestServer.log().contains("ChunkCarts 1.0.0 enabled — STRICT, tracking 2 cart(s)."));

        // Both carts get the same push, 0.4 along +x, so they keep travelling together.
        lead.setDeltaMovement(0.4, 0, 0);
        touching.setDeltaMovement(0.4, 0, 0);
        ts.tick(600);
        ServerChunkCache chunks = ts.level.getChunkSource();
        // Past the player's simulation distance (10) the carts move only because their chunks are held.
        assertTrue(lead.chunkPosition().x > 13, "lead at " + lead.position());
        assertTrue(chunks.ticketCount() > 0);
        assertTravelling(ts.console("chunkcarts list"));

        // reload builds a new engine: the journey can only come back from the carts' attachment.
        assertEquals("[ChunkCarts] Config reloaded. Enforcement: STRICT.", ts.console("chunkcarts reload").get(0));
        assertTravelling(ts.console("chunkcarts list"));
        assertTrue(chunks.ticketCount() > 0);

        ts.server.stop();
        // Stop must release every ticket the journey held.
        assertEquals(0, chunks.ticketCount());
    }

    private static void assertTravelling(java.util.List<String> out) {
        // The first line is the summary and the second describes the one journey, its state and
        // its cart count.
        assertTrue(out.get(0).startsWith("[ChunkCarts] 1/16 journeys"), out.toString());
        assertTrue(out.get(1).contains("TRAVELLING") && out.get(1).contains("2 cart(s)"), out.toString());
    }
}
