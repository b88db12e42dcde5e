/*
 * Drives ChunkCartsEngine through in-memory fakes: a clock the tests set by hand, a world where
 * chunks with cx <= 0 are player-loaded, a ticket backend that keeps the set of held chunks, and
 * carts whose position, speed, type and saved bytes are plain fields. Each test builds an engine
 * with setUp or start, changes cart fields, advances the clock and calls poll. It then checks the
 * journey snapshot, the held tickets, the last termination reason and the record decoded from the
 * cart's saved state. setUp and start replace world, tickets, engine and cart, so every other
 * helper works on whatever the latest setUp created.
 */
package io.github.weltavia.chunkcarts.core;

import static io.github.weltavia.chunkcarts.core.DenialReason.*;
import static io.github.weltavia.chunkcarts.core.TerminationReason.*;
import static org.junit.jupiter.api.Assertions.*;

import io.github.weltavia.chunkcarts.core.platform.CartView;
import io.github.weltavia.chunkcarts.core.platform.ChunkTicketBackend;
import io.github.weltavia.chunkcarts.core.platform.Clock;
import io.github.weltavia.chunkcarts.core.platform.WorldQuery;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class ChunkCartsEngineTest {
    /**
     * The one world every default cart is in and every expected chunk key uses.
     */
    static final WorldId W = new WorldId("w");
    /**
     * Final and never reset by setUp, so clock time keeps adding up across the repeated start
     * calls inside one test.
     */
    final TestClock clock = new TestClock();
    World world;
    Tickets tickets;
    ChunkCartsEngine engine;
    Cart cart;

    /** A fresh engine and a cart at chunk (0,0) seen by the player, who loads every chunk with cx <= 0. */
    void setUp(Config.Builder config) {
        world = new World();
        tickets = new Tickets();
        engine = new ChunkCartsEngine(config.build(), world, tickets, clock);
        cart = new Cart();
        // The cart sits at chunk (0,0), which World reports as player-loaded; observing it there
        // is what gives it the token that departure spends.
        engine.observe(cart);
    }

    /**
     * Used where the test needs a cart already travelling; tests that want a denial or a custom
     * departure call setUp instead.
     */
    void start(Config.Builder config) {
        setUp(config);
        assertInstanceOf(DepartureOutcome.Departed.class, engine.tryDepart(cart));
    }

    void moveTo(int cx) {
        // The middle of chunk cx: for cx = 2, x = 2 * 16 + 8 = 40.
        cart.x = cx * 16 + 8;
        // One second per move keeps each step well inside the 15 s pause tolerance of the default
        // config.
        clock.millis += 1000;
        poll();
    }

    void poll() {
        engine.poll(List.of(cart));
    }

    JourneySnapshot journey() {
        // Throws if the cart is on no journey, which fails the test.
        return engine.journeyOf(cart.id).orElseThrow();
    }

    DenialReason denial(Cart c) {
        // A Departed outcome fails the cast, so this also asserts that the departure was refused.
        return ((DepartureOutcome.Denied) engine.tryDepart(c)).reason();
    }

    static JourneyRecord saved(Cart c) {
        // Reads the bytes the engine last wrote through writeState; throws if there are none or
        // they don't decode.
        return new JourneyCodec().decode(c.state).orElseThrow();
    }

    static ChunkPos chunk(int cx, int cz) {
        return new ChunkPos(W, cx, cz);
    }

    @Test
    void firstFailingGateIsTheDenial() {
        // The cap of one is taken by the cart that start sent off, and world "off" is blocklisted,
        // so the fresh cart below fails every gate at first and each fix exposes the next:
        // WORLD_DISABLED, CART_TYPE_FORBIDDEN, NOT_ON_RAIL, BELOW_MIN_SPEED, NO_TOKEN,
        // TPS_BACKOFF, CONCURRENCY_CAP.
        start(Config.defaults().maxConcurrentJourneys(1).worlds(WorldsMode.BLOCKLIST, Set.of("off")));
        Cart a = new Cart();
        a.world = new WorldId("off");
        // TNT is stripped from the allowed types whatever the config says (see ConfigTest), so the
        // type gate fails.
        a.type = CartType.TNT;
        a.velocity = 0;
        world.offRail.add(a.id);
        assertEquals(DenialReason.WORLD_DISABLED, denial(a));
        a.world = W;
        assertEquals(CART_TYPE_FORBIDDEN, denial(a));
        a.type = CartType.CHEST;
        assertEquals(NOT_ON_RAIL, denial(a));
        world.offRail.clear();
        // Velocity is still 0, under the minimum speed.
        assertEquals(BELOW_MIN_SPEED, denial(a));
        a.velocity = 0.5;
        // The cart was never observed, so it holds no token.
        assertEquals(NO_TOKEN, denial(a));
        // Observing it at chunk (0,0) grants the token, so the TPS gate comes next.
        engine.observe(a);
        for (int i = 0; i <= 20; i++) { // 10-tick polls taking 1 s: 10 TPS, window filled
            // The TPS monitor reads nanoTime, so only the nanos field matters here; millis is left
            // alone.
            clock.nanos += 1_000_000_000L;
            engine.poll(List.of());
        }
        assertEquals(TPS_BACKOFF, denial(a));
        for (int i = 0; i < 30; i++) { // back to 20 TPS
            clock.nanos += 500_000_000L;
            engine.poll(List.of());
        }
        // With TPS back up, only the cap of one journey is left to refuse it.
        assertEquals(CONCURRENCY_CAP, denial(a));

        // the departed cart: its cooldown outranks NO_TOKEN until an interaction waives it
        assertEquals(COOLDOWN, denial(cart));
        // A hopper insert does not waive the cooldown; a right click does.
        engine.record(cart.id, CartEvent.HOPPER_INSERT);
        assertEquals(COOLDOWN, denial(cart));
        engine.record(cart.id, CartEvent.RIGHT_CLICK);
        // The token was spent on departure, so NO_TOKEN is the next gate that fails.
        assertEquals(NO_TOKEN, denial(cart));
    }

    @Test
    void playerOnlineNeedsNoTokenButComesAfterTheCooldown() {
        // PLAYER_ONLINE takes the place of the token, so a cart that was never observed may
        // depart.
        start(Config.defaults().departureRequirement(DepartureRequirement.PLAYER_ONLINE));
        Cart unseen = new Cart();
        unseen.x = 1608; // chunk (100,0): never observed, and its region overlaps no other
        assertInstanceOf(DepartureOutcome.Departed.class, engine.tryDepart(unseen));
        engine.setPlayersOnline(false);
        // 599_999 ms after the departure in start is one millisecond short of the 600_000 ms
        // cooldown; COOLDOWN is checked before the player requirement.
        clock.millis += 599_999;
        assertEquals(COOLDOWN, denial(cart));
        clock.millis += 1; // the 10 minute cooldown is over
        // Once the cooldown is over, the lack of online players is what refuses it.
        assertEquals(DEPARTURE_REQUIREMENT, denial(cart));
        engine.setPlayersOnline(true);
        assertEquals(NO_TOKEN, denial(cart)); // still on its journey
    }

    @Test
    void departureSpendsTokensHoldsUnloadedChunksAndDropsDrifters() {
        setUp(Config.defaults());
        Cart far = new Cart();
        // x = 24 is in chunk (1,0), which is not player-loaded, so observing the cart there grants
        // no token.
        far.x = 24;
        engine.observe(far);
        assertFalse(engine.hasToken(far.id)); // chunk (1,0) is not player-loaded
        Cart contact = new Cart();
        contact.z = 24; // chunk (0,1)
        engine.observe(contact);
        assertTrue(engine.hasToken(cart.id) && engine.hasToken(contact.id));

        // The second argument lists nearby carts; contact joins the journey as a member and spends
        // its token as well.
        var out = (DepartureOutcome.Departed) engine.tryDepart(cart, List.of(cart, contact));
        JourneySnapshot j = journey();
        assertEquals(out.journeyId(), j.journeyId());
        assertEquals(Set.of(cart.id, contact.id), j.members());
        // Observing again in a player-loaded chunk gives back no token while the cart is on its
        // journey.
        engine.observe(cart);
        assertFalse(engine.hasToken(cart.id) || engine.hasToken(contact.id));
        // With radius 1, the regions around (0,0) and (0,1) span cx -1..1 and cz -1..2; every
        // chunk with cx <= 0 is already player-loaded, so only these four in column cx = 1 need
        // tickets.
        Set<ChunkPos> east = Set.of(chunk(1, -1), chunk(1, 0), chunk(1, 1), chunk(1, 2));
        assertEquals(east, j.heldChunks());
        assertEquals(east, tickets.held);
        // Each ticketed chunk is charged to the budget of 256: 256 - 4.
        assertEquals(256 - 4, j.budgetRemaining());
        // Each member's record is written on the cart at departure, not only the leader's.
        assertEquals(JourneyState.TRAVELLING, saved(contact).state());

        engine.poll(List.of(cart, contact)); // one chunk apart: within the region radius
        assertEquals(2, journey().cartCount());
        contact.z = 40; // chunk (0,2): past the radius
        engine.poll(List.of(cart, contact));
        // A drifting member is dropped alone: it leaves with DROPPED and is saved DORMANT, while
        // the journey goes on with the other cart.
        assertEquals(Optional.of(DROPPED), engine.lastTermination(contact.id));
        assertTrue(engine.journeyOf(contact.id).isEmpty());
        assertEquals(JourneyState.DORMANT, saved(contact).state());
        assertEquals(Set.of(cart.id), journey().members());
        // (1,2) was needed only by contact's region, so it is released and cart's three chunks
        // stay held.
        assertEquals(Set.of(chunk(1, -1), chunk(1, 0), chunk(1, 1)), tickets.held);
    }

    @Test
    void anotherJourneyNeitherClaimsACartNorReleasesTheChunksItShares() {
        start(Config.defaults()); // holds (1,-1), (1,0), (1,1)
        Cart other = new Cart();
        other.z = 40; // chunk (0,2): holds (1,1), (1,2), (1,3)
        engine.observe(other);
        // cart already belongs to a journey, so other leaves without it.
        engine.tryDepart(other, List.of(other, cart));
        assertEquals(Set.of(other.id), engine.journeyOf(other.id).orElseThrow().members());
        world.offRail.add(other.id);
        // Ending the other journey must not release (1,1), which cart's journey still needs; the
        // assertion below checks that it is still held.
        engine.poll(List.of(cart, other));
        assertEquals(Optional.of(LEFT_RAILS), engine.lastTermination(other.id));
        assertEquals(Set.of(cart.id), journey().members());
        assertEquals(Set.of(chunk(1, -1), chunk(1, 0), chunk(1, 1)), tickets.held);
    }

    @Test
    void arrivalHoldsTheRegionForTheSettleTimeThenReleases() {
        start(Config.defaults()); // pause tolerance 15 s, arrival hold 60 ticks = 3 s
        moveTo(1);
        Set<ChunkPos> held = Set.copyOf(tickets.held);
        // Stopped, the cart first counts as PAUSED; it has ARRIVED only once the pause tolerance
        // has passed.
        cart.velocity = 0;
        // 14_999 ms after the poll in moveTo, the last one that saw it moving, it is still paused;
        // 1 ms more reaches the 15 s tolerance.
        clock.millis += 14_999;
        poll();
        assertEquals(JourneyState.PAUSED, journey().state());
        clock.millis += 1;
        poll();
        assertEquals(JourneyState.HOLDING, journey().state());
        // ARRIVED is recorded at once, even though the region is still held.
        assertEquals(Optional.of(ARRIVED), engine.lastTermination(cart.id));
        assertEquals(held, tickets.held);
        // The 3 s hold counts from the arrival: still held at 2_999 ms, released at 3_000 ms.
        clock.millis += 2_999;
        poll();
        assertEquals(held, tickets.held);
        clock.millis += 1;
        poll();
        assertEquals(0, engine.activeJourneyCount());
        assertEquals(Set.of(), tickets.held);
        assertEquals(JourneyState.DORMANT, saved(cart).state());
    }

    @Test
    void everyOtherEndStrandsAndReleasesTheTickets() {
        ends(STALLED, Config.defaults(), () -> { // still moving, yet no new chunk for 15 s
            clock.millis += 15_000;
            poll();
        });
        ends(LEFT_RAILS, Config.defaults(), () -> {
            world.offRail.add(cart.id);
            poll();
        });
        ends(TerminationReason.UNGENERATED_CHUNK, Config.defaults(), () -> {
            // Chunks past cx = 2 are ungenerated; at cx = 1 the region reaches cx = 2 and goes on,
            // at cx = 2 it would need cx = 3.
            world.generatedUpTo = 2;
            moveTo(1);
            assertEquals(1, journey().distanceRecord());
            moveTo(2);
        });
        ends(BUDGET_EXHAUSTED, Config.defaults().journeyBudgetChunks(7), () -> {
            moveTo(1); // 3 chunks at departure, 3 more here
            assertEquals(1, journey().budgetRemaining());
            // Column cx = 3 would cost three chunks with only one left.
            moveTo(2);
        });
        ends(SLACK_EXHAUSTED, Config.defaults().progressSlackChunks(2), () -> {
            // Reaching cx = 3 sets the distance record; falling back to 1 uses 2 chunks of slack,
            // and 0 would use 3, over the limit of 2.
            moveTo(3);
            moveTo(1);
            assertEquals(2, journey().slackUsed());
            moveTo(0);
        });
        ends(DIMENSION_LIMIT, Config.defaults(), () -> {
            // Entering another world uses one transition and moves the origin to that world; going
            // back is one more, which the default config no longer allows.
            cart.world = new WorldId("nether");
            poll();
            assertEquals(1, journey().dimensionTransitionsUsed());
            assertEquals(cart.world, journey().origin().world());
            cart.world = W;
            poll();
        });
        ends(TerminationReason.WORLD_DISABLED, Config.defaults().worlds(WorldsMode.BLOCKLIST, Set.of("off")), () -> {
            // A world that becomes disabled while the cart is travelling ends the journey too.
            cart.world = new WorldId("off");
            poll();
        });
    }

    void ends(TerminationReason reason, Config.Builder config, Runnable steps) {
        // Each call builds a new engine and cart with start, so one test can try every reason; the
        // reason's name labels each failed assertion.
        start(config);
        steps.run();
        String why = reason.name();
        assertEquals(Optional.of(reason), engine.lastTermination(cart.id), why);
        assertEquals(0, engine.activeJourneyCount(), why);
        assertEquals(Set.of(), tickets.held, why);
        assertEquals(JourneyState.DORMANT, saved(cart).state(), why);
    }

    @Test
    void restoreResumesATravellingJourneyAndRewritesUndecodableState() {
        start(Config.defaults());
        moveTo(2); // holds cx 1..3: 9 chunks charged
        JourneySnapshot before = journey();
        tickets = new Tickets(); // a restart
        // Same world and clock, new engine and backend: only the bytes saved on the cart carry the
        // journey over.
        engine = new ChunkCartsEngine(Config.defaults().build(), world, tickets, clock);
        engine.restore(cart);
        JourneySnapshot after = journey();
        assertEquals(before.journeyId(), after.journeyId());
        assertEquals(JourneyState.TRAVELLING, after.state());
        assertEquals(2, after.distanceRecord());
        // The charge is restored: three columns of three chunks, 256 - 9.
        assertEquals(256 - 9, after.budgetRemaining());
        assertEquals(before.heldChunks(), after.heldChunks());
        // Restoring takes the tickets again on the new backend.
        assertEquals(before.heldChunks(), tickets.held);
        moveTo(3); // only the new column costs
        assertEquals(256 - 12, journey().budgetRemaining());

        Cart broken = new Cart();
        engine.observe(broken);
        // Bytes that don't decode as a record.
        broken.state = new byte[] {9, 9};
        engine.restore(broken);
        // Although the cart was just observed in a player-loaded chunk, after restoring it has no
        // token.
        assertFalse(engine.hasToken(broken.id));
        assertTrue(engine.journeyOf(broken.id).isEmpty());
        // The undecodable bytes are replaced by a DORMANT record.
        assertEquals(JourneyState.DORMANT, saved(broken).state());
    }

    @Test
    void pollIntervalShrinksAtOnceAndGrowsAfterTheSettleTime() {
        setUp(Config.defaults()); // 10 ticks; radius 1 lets a cart cover 8 blocks per poll
        cart.velocity = 2;
        engine.tryDepart(cart);
        // Worked example: 8 blocks per poll at 2 blocks per tick gives 8 / 2 = 4 ticks.
        assertEquals(4, engine.effectivePollIntervalTicks());
        Cart parked = new Cart(); // fast but on no journey: ignored
        parked.velocity = 100;
        // At 0.5 the interval could be 8 / 0.5 = 16 ticks, so the configured 10 is the limit.
        cart.velocity = 0.5;
        engine.poll(List.of(cart, parked));
        // Growing waits 5 s: still 4 ticks at 4_999 ms, back to 10 at 5_000 ms.
        clock.millis += 4_999;
        poll();
        assertEquals(4, engine.effectivePollIntervalTicks());
        clock.millis += 1;
        poll();
        assertEquals(10, engine.effectivePollIntervalTicks());
        cart.velocity = 20;
        poll();
        // 8 / 20 is under one tick, so the interval stops at 1.
        assertEquals(1, engine.effectivePollIntervalTicks());
    }

    /**
     * millis is the clock for cooldowns, tolerances and holds, nanos for the TPS measure; only the
     * tests advance them.
     */
    static final class TestClock implements Clock {
        long millis = 1_000_000;
        long nanos;
        public long nowMillis() { return millis; }
        public long nanoTime() { return nanos; }
    }

    /** Player-loaded: cx <= 0. Generated: cx <= generatedUpTo. */
    static final class World implements WorldQuery {
        /**
         * Integer.MAX_VALUE leaves every chunk generated until a test lowers it.
         */
        int generatedUpTo = Integer.MAX_VALUE;
        /**
         * Carts whose ids are here report that they are off the rails.
         */
        final Set<UUID> offRail = new HashSet<>();
        public boolean isGenerated(WorldId w, int cx, int cz) { return cx <= generatedUpTo; }
        public boolean isPlayerLoaded(WorldId w, int cx, int cz) { return cx <= 0; }
        /**
         * Completes at once, so prefetching never delays a test.
         */
        public CompletableFuture<Void> prefetch(WorldId w, int cx, int cz) {
            return CompletableFuture.completedFuture(null);
        }
        public boolean isOnRail(CartView c) { return !offRail.contains(c.id()); }
    }

    /** Fails on releasing a chunk not held; a second hold of a held chunk is one ticket, as on the server. */
    static final class Tickets implements ChunkTicketBackend {
        /**
         * The chunks held right now; tests compare it with the journey's heldChunks.
         */
        final Set<ChunkPos> held = new HashSet<>();
        public void hold(WorldId w, int cx, int cz) { held.add(new ChunkPos(w, cx, cz)); }
        /**
         * The assertion makes a release of a chunk that is not held fail the test.
         */
        public void release(WorldId w, int cx, int cz) { assertTrue(held.remove(new ChunkPos(w, cx, cz))); }
        public void releaseAll() { held.clear(); }
    }

    static final class Cart implements CartView {
        final UUID id = UUID.randomUUID();
        WorldId world = W;
        /**
         * (8,8) is the middle of chunk (0,0); 0.5 blocks per tick is fast enough to depart, as the
         * gate test shows.
         */
        double x = 8, z = 8, velocity = 0.5;
        CartType type = CartType.NORMAL;
        /**
         * Null until the engine writes a record; readState then gives an empty Optional.
         */
        byte[] state;
        public UUID id() { return id; }
        public WorldId world() { return world; }
        public double x() { return x; }
        public double y() { return 64; }
        public double z() { return z; }
        public double velocity() { return velocity; }
        public CartType type() { return type; }
        public int itemCount() { return 0; }
        public Optional<byte[]> readState() { return Optional.ofNullable(state); }
        public void writeState(byte[] bytes) { state = bytes; }
        public Optional<UUID> lastInteractor() { return Optional.empty(); }
    }
}
