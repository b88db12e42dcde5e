package io.github.weltavia.chunkcarts.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;
import io.github.weltavia.chunkcarts.core.JourneyCodec;
import io.github.weltavia.chunkcarts.core.JourneyRecord;
import io.github.weltavia.chunkcarts.core.JourneyState;

import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the Fabric entry point: departure, the journey through ticket-held chunks and its
 * ends, persistence on the cart, interactions, end reporting and ticket upkeep. The player loads chunks 0..10.
 */
class FabricJourneyTest {

    /**
     * Key of the Base64 journey record in a cart's attachment data.
     */
    private static final String KEY = "chunkcarts:journey";
    private static final int Y = TestServer.RAIL_Y;

    @BeforeAll
    static void load() throws Exception {
        TestServer.fabric("metrics: false\n");
    }

    /** A started world of {@code chunks} rail chunks, with 1 s settle time and the stranded reports on. */
    private static TestServer start(int chunks, String pauseTolerance) throws Exception {
        // pauseTolerance is passed through as a duration string such as "1s" or "30s".
        TestServer.writeConfig("metrics: false\narrival-hold-ticks: 20\npause-tolerance: " + pauseTolerance
                + "\nstranded: {log: true, notify-last-interactor: true}\n");
        TestServer t = TestServer.world(chunks);
        t.server.start();
        return t;
    }

    private static void debugOn(TestServer t) {
        // debug flips the setting and reports the new state, so an OFF reply is flipped back;
        // verbose logging ends up on whatever the last test left.
        if (t.console("chunkcarts debug").get(0).endsWith("OFF.")) {
            t.console("chunkcarts debug");
        }
    }

    private static void tickWhile(TestServer t, BooleanSupplier going) {
        // Stops after 3000 ticks so a condition that never clears can't hang the test; the
        // assertions that follow catch that case.
        for (int i = 0; i < 3000 && going.getAsBoolean(); i++) {
            t.tick(1);
        }
    }

    private static int tickets(TestServer t) {
        // The mod's held chunks show up as tickets on the overworld's chunk source.
        return t.level.getChunkSource().ticketCount();
    }

    private static JourneyRecord record(AbstractMinecart cart) {
        // Throws if the cart has no record or its bytes don't decode.
        byte[] bytes = Base64.getDecoder().decode((String) cart.attachmentData().get(KEY));
        return new JourneyCodec().decode(bytes).orElseThrow();
    }

    @Test
    void seenMovingCartDepartsWithItsContactAndAnUnseenCartIsDenied() throws Exception {
        TestServer t = start(14, "1s");
        debugOn(t);
        t.cart(8.5, 0.4);
        // Same chunk as the first cart, so it departs with it as a contact.
        t.cart(9.5, 0.4);
        t.cart(200.5, 0.4); // chunk 12: never in a player-loaded chunk
        // Only log text written after this offset counts.
        int mark = TestServer.log().length();
        // Ten ticks cover one poll at the default interval.
        t.tick(10);
        List<String> list = t.console("chunkcarts");
        // The header plus one line for the single journey of two carts; the denial line is logged
        // only because debug is on.
        assertEquals(2, list.size(), list.toString());
        assertTrue(list.get(0).startsWith("[ChunkCarts] 1/16 journeys"), list.get(0));
        assertTrue(list.get(1).contains("TRAVELLING 2 cart(s)  minecraft:overworld from 0,0"), list.get(1));
        assertTrue(TestServer.log().indexOf("Denied: NORMAL in minecraft:overworld at 200,0 — NO_TOKEN", mark) >= 0);
        t.server.stop();
    }

    @Test
    void trainTravelsThroughHeldChunksArrivesSettlesThenReleases() throws Exception {
        // 16 chunks of rail end at x = 255, where the cart will stop.
        TestServer t = start(16, "1s");
        debugOn(t);
        Minecart cart = t.cart(8.5, 0.4);
        // Chunk 14 is far beyond the player-loaded chunks 0..10, so the cart can only get there
        // through held tickets.
        tickWhile(t, () -> cart.getX() < 14 * 16);
        assertTrue(cart.getX() >= 14 * 16, "the cart kept moving beyond chunk 10, at x " + cart.getX());
        assertTrue(tickets(t) > 0);

        int mark = TestServer.log().length();
        // It stops on the last rail; after the pause tolerance the journey has ARRIVED and holds its region.
        assertTrue(t.tickUntil(() -> t.console("chunkcarts").toString().contains("HOLDING"), 5000));
        // The 20-tick hold is timed by the clock as 1 s, just as the engine test counts 60 ticks
        // as 3 s, so it lasts more than 800 ms although these ticks run faster than 20 per second.
        long arrived = System.currentTimeMillis();
        assertTrue(tickets(t) > 0);
        assertTrue(t.tickUntil(() -> tickets(t) == 0, 5000));
        assertTrue(System.currentTimeMillis() - arrived > 800, "held for the 1 s settle time");
        assertTrue(TestServer.log().indexOf("Journey ended: ARRIVED — NORMAL at minecraft:overworld 255,64,0", mark) > 0);
        assertTrue(t.console("chunkcarts").get(0).startsWith("[ChunkCarts] No active journeys. 0 chunks held"));
        t.server.stop();
    }

    @Test
    void strandedEndReleasesAtOnceAndIsReportedToTheLastInteractor() throws Exception {
        // With 30 s of pause tolerance, the cart can't arrive before it leaves the rails.
        TestServer t = start(16, "30s");
        Minecart cart = t.cart(8.5, 0.4);
        // The right click makes the player the last interactor, who gets the stranded report.
        t.player.interactOn(cart, InteractionHand.MAIN_HAND);
        tickWhile(t, () -> cart.getX() < 12 * 16);
        assertTrue(tickets(t) > 0);
        int x = cart.blockPosition().getX();
        // Removes the rails from one block behind the cart to the end of the line, so the next
        // poll finds it off the rails.
        for (int i = x - 1; i < 16 * 16; i++) {
            t.level.setBlock(new BlockPos(i, Y, 0), Blocks.AIR.defaultBlockState());
        }
        int mark = TestServer.log().length();
        t.tick(10);
        assertEquals(0, tickets(t));
        String line = "Journey ended: LEFT_RAILS — NORMAL at minecraft:overworld " + x + ",64,0";
        assertTrue(TestServer.log().indexOf(line, mark) >= 0, line);
        // With notify-last-interactor on, the player gets the log line with the [ChunkCarts]
        // prefix.
        assertEquals(List.of("[ChunkCarts] " + line), t.player.getMessages());
        t.server.stop();
    }

    @Test
    void journeyIsWrittenOnTheCartAndResumesAfterRestart() throws Exception {
        TestServer t = start(16, "30s");
        Minecart a = t.cart(8.5, 0.4);
        Minecart b = t.cart(9.5, 0.4);
        // A cart at rest in chunk 0, on no journey; it is given bytes that don't decode before the
        // restart.
        Minecart junk = t.cart(2.5, 0);
        tickWhile(t, () -> a.getX() < 12 * 16);
        JourneyRecord written = record(a);
        assertEquals(JourneyState.TRAVELLING, written.state());
        assertEquals(Set.of(a.getUUID(), b.getUUID()), written.members());

        junk.attachmentData().put(KEY, Base64.getEncoder().encodeToString(new byte[] {9, 9, 9}));
        t.server.stop();
        // Stopping and starting the same server keeps its entities, so only what is saved on each
        // cart carries a journey over.
        t.server.start();
        assertTrue(tickets(t) > 0, "the restored journey holds its region again");
        assertTrue(t.console("chunkcarts").get(1).contains("TRAVELLING 2 cart(s)  minecraft:overworld from 0,0"));
        // Restoring rewrote the undecodable bytes as a DORMANT record.
        assertEquals(JourneyState.DORMANT, record(junk).state());
        double x = a.getX();
        t.tick(40);
        assertTrue(a.getX() > x, "the train moves on in its held chunks");
        t.server.stop();
    }

    @Test
    void placementAndRightClickAreRecorded() throws Exception {
        TestServer t = start(4, "30s");
        // Placing a minecart item on the rail at x = 20 counts as an interaction by this player.
        t.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MINECART, 1));
        t.player.useItemOn(InteractionHand.MAIN_HAND, new BlockPos(20, Y, 0));
        // Finds the placed cart in a small box around the block it was placed on.
        Minecart cart = t.level.getEntitiesOfClass(Minecart.class, new AABB(19, Y - 1, -1, 22, Y + 2, 2)).get(0);
        cart.setDeltaMovement(0.4, 0, 0);
        t.tick(10);
        assertTrue(t.console("chunkcarts").get(0).startsWith("[ChunkCarts] 1/16 journeys"));
        assertTrue(record(cart).lastInteractionAt() > Long.MIN_VALUE, "the placement is recorded");
        cart.setPos(cart.getX(), Y, 3.5); // knocked off the rails: a stranded end, reported to the placer
        t.tick(10);
        assertEquals(1, t.player.getMessages().size());
        assertTrue(t.player.getMessages().get(0).startsWith("[ChunkCarts] Journey ended: LEFT_RAILS"));

        // Back on the rails and moving again, yet the cooldown after the stranded end still
        // refuses departure.
        cart.setPos(cart.getX(), Y, 0.5);
        cart.setDeltaMovement(0.4, 0, 0);
        t.tick(10);
        assertTrue(t.console("chunkcarts").get(0).startsWith("[ChunkCarts] No active journeys"), "cooldown");
        // The right click waives the cooldown, as it does in the engine test.
        t.player.interactOn(cart, InteractionHand.MAIN_HAND);
        t.tick(10);
        assertTrue(t.console("chunkcarts").get(0).startsWith("[ChunkCarts] 1/16 journeys"), "waived");
        t.server.stop();
    }

    @Test
    void heldTicketsAreRefreshedAndTheFirstHoldIsVerified() throws Exception {
        TestServer t = start(13, "30s");
        debugOn(t);
        Minecart cart = t.cart(8.5, 0.4);
        // Ticks until the first ticket is held; the verification is timed from that tick.
        tickWhile(t, () -> tickets(t) == 0);
        int mark = TestServer.log().length();
        // The check comes only on the 40th tick after the first hold, so 39 ticks must leave no
        // line.
        t.tick(39);
        assertFalse(TestServer.log().substring(mark).contains("Chunk ticket level verified"));
        t.tick(1);
        assertTrue(TestServer.log().indexOf(
                "Chunk ticket level verified: minecraft:overworld 11,-1 is ENTITY_TICKING", mark) >= 0);

        tickWhile(t, () -> cart.getDeltaMovement().x > 0); // parks on the last rail, in chunk 12
        int held = tickets(t);
        t.tick(300); // three times the ticket type's timeout
        // The count holds and chunk 12 is still entity ticking, so the mod renews its tickets
        // before they time out.
        assertEquals(held, tickets(t));
        assertEquals(FullChunkStatus.ENTITY_TICKING, t.level.getChunkSource().getFullStatus(12, 0));
        t.server.stop();
    }
}
