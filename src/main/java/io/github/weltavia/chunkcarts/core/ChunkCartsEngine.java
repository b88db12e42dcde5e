package io.github.weltavia.chunkcarts.core;

import io.github.weltavia.chunkcarts.core.platform.CartView;
import io.github.weltavia.chunkcarts.core.platform.ChunkTicketBackend;
import io.github.weltavia.chunkcarts.core.platform.Clock;
import io.github.weltavia.chunkcarts.core.platform.WorldQuery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The decision engine: per-cart token state, cluster journeys, chunk holds and the adaptive poll
 * interval. All decisions are driven synchronously off a poll snapshot; the engine performs chunk
 * operations inline.
 *
 * <p>Adapters call {@link #observe} for carts to track tokens, {@link #tryDepart} on a departure
 * candidate, and {@link #poll} (the movement tick) with the snapshots of the carts they still hold
 * handles to.
 */
public final class ChunkCartsEngine {

    /**
     * After the settle time, a holding cluster completes once it is empty or after this long without
     * its item total dropping.
     */
    static final Duration UNLOAD_COMPLETION_QUIET_PERIOD = Duration.ofSeconds(10);

    /** Minimum interval between routine mid-journey state flushes; transitions flush at once. */
    static final Duration STATE_FLUSH_INTERVAL = Duration.ofSeconds(5);

    /** The adaptive poll interval never drops below this, no matter how fast the lead cart is. */
    static final int MIN_POLL_INTERVAL_TICKS = 1;

    /**
     * A larger poll interval must have been continuously justified by speed for this long before it
     * takes effect, so an oscillating cart cannot flap the cadence. Shrinking is always immediate.
     */
    static final Duration INTERVAL_GROWTH_SETTLE = Duration.ofSeconds(5);

    /**
     * Share of the region radius a cart may travel inside one poll cycle, so it cannot leave the
     * held region between polls.
     */
    private static final double MARGIN_SHARE_PER_POLL = 0.5;

    private static final long NEVER = Long.MIN_VALUE;

    private final Config config;
    private final List<String> startupWarnings;
    private final WorldQuery world;
    private final ChunkTicketBackend tickets;
    private final Clock clock;
    private final JourneyCodec codec = new JourneyCodec();
    private final TpsMonitor tps;

    private final Map<UUID, CartState> carts = new HashMap<>();
    private final Map<UUID, Journey> journeys = new LinkedHashMap<>();
    private final Map<UUID, UUID> journeyByCart = new HashMap<>();
    /** Most recent termination per cart. */
    private final Map<UUID, TerminationReason> lastTermination = new HashMap<>();

    private boolean playersOnline = true;
    private int pollIntervalTicks;
    /** When the current growth candidate first became continuously eligible, or NEVER. */
    private long growEligibleSince = NEVER;

    public ChunkCartsEngine(Config config, WorldQuery world, ChunkTicketBackend tickets, Clock clock) {
        Objects.requireNonNull(config, "config");
        // Everything below uses the resolved config, not the one passed in.
        var resolution = config.resolve();
        this.config = resolution.config();
        this.startupWarnings = resolution.warnings();
        this.world = Objects.requireNonNull(world, "world");
        this.tickets = Objects.requireNonNull(tickets, "tickets");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.tps = new TpsMonitor(this.config.minTps());
        // Starts at the configured interval, which is also the ceiling targetPollInterval can
        // return.
        this.pollIntervalTicks = this.config.pollIntervalTicks();
    }

    public Config config() {
        return config;
    }

    /** Warnings from {@link Config#resolve()}; empty when clean. */
    public List<String> startupWarnings() {
        return startupWarnings;
    }

    /** Adapters report player population; PLAYER_ONLINE departure requirement reads it. */
    public void setPlayersOnline(boolean online) {
        this.playersOnline = online;
    }

    /**
     * Token tracking: while a cart that is not on a journey sits in a player-loaded chunk, its token
     * is set.
     */
    public void observe(CartView cart) {
        Objects.requireNonNull(cart, "cart");
        // A cart's token was spent when its journey departed, so it cannot earn another while it
        // is a member, including while holding.
        if (journeyByCart.containsKey(cart.id())) {
            return; // carts on a journey are not tracked
        }
        // This only ever sets the token. It stays set until a departure spends it or restore
        // overwrites it.
        if (world.isPlayerLoaded(cart.world(), chunkX(cart), chunkZ(cart))) {
            cartState(cart.id()).token = true;
        }
    }

    /** Whether the cart currently holds a player-witness token. */
    public boolean hasToken(UUID cartId) {
        CartState state = carts.get(cartId);
        return state != null && state.token;
    }

    /** Records an interaction event; it moves nothing and only feeds the cooldown waiver. */
    public void record(UUID cartId, CartEvent event) {
        // Non-interaction events change no state at all.
        if (event.isInteraction()) {
            CartState state = cartState(cartId);
            state.lastInteractionAt = clock.nowMillis();
            state.cooldownWaiver = true;
        }
    }

    /**
     * Attempts a solo departure for a cart.
     * Consumes the cart's token on success.
     */
    public DepartureOutcome tryDepart(CartView cart) {
        return tryDepart(cart, List.of(cart));
    }

    /**
     * Attempts a departure led by {@code lead}; every cart in {@code contacts} joins the cluster.
     */
    public DepartureOutcome tryDepart(CartView lead, List<CartView> contacts) {
        Objects.requireNonNull(lead, "lead");
        // Only the lead is gated; contacts join unless they are already on a journey.
        DenialReason denial = gate(lead);
        if (denial != null) {
            return new DepartureOutcome.Denied(denial);
        }

        long now = clock.nowMillis();
        // The origin is the lead's chunk at departure, and the budget starts at the configured
        // chunk count.
        Journey journey = new Journey(UUID.randomUUID(), lead.id(), chunkOf(lead),
                config.journeyBudgetChunks(), now);

        // The lead is always the first member of the cluster.
        List<CartView> cluster = new ArrayList<>();
        journey.members.add(lead.id());
        cluster.add(lead);

        for (CartView contact : contacts) {
            // members is a set, so duplicate contacts are skipped. So is the lead, which the solo
            // overload passes as its own contact, and so is a cart already on another journey.
            if (!journeyByCart.containsKey(contact.id()) && journey.members.add(contact.id())) {
                cluster.add(contact);
            }
        }

        // With charge on, each newly held chunk not charged before costs one chunk of budget. An
        // ungenerated chunk refuses the departure before any token is spent.
        if (!syncRegion(journey, cluster, true)) {
            return new DepartureOutcome.Denied(DenialReason.UNGENERATED_CHUNK);
        }
        for (CartView member : cluster) {
            journeyByCart.put(member.id(), journey.id);
            CartState state = cartState(member.id());
            state.token = false; // spent: the token is no longer hoardable
            state.lastJourneyStartedAt = now;
            state.cooldownWaiver = false; // arming consumed any waiver
            lastTermination.remove(member.id());
        }
        journeys.put(journey.id, journey);
        flush(journey, cluster);
        // A fast cluster shrinks the poll interval at once.
        shrinkTo(targetPollInterval(fastest(cluster)));
        return new DepartureOutcome.Departed(journey.id);
    }

    /**
     * The movement tick. Call once per adaptive poll interval with the snapshots of the carts the
     * adapter still holds handles to. Evaluates every journey, then adapts the poll interval to the
     * fastest in-flight cart.
     */
    public void poll(List<CartView> carts) {
        // Sampled before journeys are evaluated, using the interval that was in effect since the
        // last poll.
        tps.sample(clock.nanoTime(), pollIntervalTicks);

        Map<UUID, CartView> views = new HashMap<>();
        for (CartView view : carts) {
            views.put(view.id(), view);
        }

        // A copy is needed because terminate and forget remove journeys while this loop runs.
        for (Journey journey : List.copyOf(journeys.values())) {
            CartView lead = views.get(journey.lead);
            // The journey's held chunks and timers stay untouched until its lead is seen again.
            if (lead == null) {
                continue; // lead not visible this poll
            }
            if (journey.state == JourneyState.HOLDING) {
                serviceHold(journey, views);
            } else {
                travel(journey, lead, views);
            }
        }

        // Runs after the journeys, so carts whose journeys just ended no longer count toward the
        // speed.
        updatePollInterval(carts);
    }

    public List<JourneySnapshot> journeys() {
        return journeys.values().stream().map(Journey::snapshot).toList();
    }

    public Optional<JourneySnapshot> journeyOf(UUID cartId) {
        UUID journeyId = journeyByCart.get(cartId);
        return journeyId == null ? Optional.empty()
                : Optional.ofNullable(journeys.get(journeyId)).map(Journey::snapshot);
    }

    /** Why this cart last stopped. */
    public Optional<TerminationReason> lastTermination(UUID cartId) {
        return Optional.ofNullable(lastTermination.get(cartId));
    }

    public int activeJourneyCount() {
        return journeys.size();
    }

    public double effectiveTps() {
        return tps.effectiveTps();
    }

    public int effectivePollIntervalTicks() {
        return pollIntervalTicks;
    }

    /**
     * Decodes a cart's persisted state. Undecodable state leaves the cart tokenless and rewrites it
     * as DORMANT.
     */
    public void restore(CartView cart) {
        Optional<byte[]> raw = cart.readState();
        // A cart with no persisted state stays untracked.
        if (raw.isEmpty()) {
            return;
        }
        var decoded = codec.decode(raw.get());
        if (decoded.isEmpty()) {
            CartState state = cartState(cart.id());
            state.token = false;
            // The rewrite makes the next load decode cleanly instead of failing again.
            flushDormant(cart);
            return;
        }
        JourneyRecord record = decoded.get();

        CartState state = cartState(cart.id());
        state.token = record.token();
        state.lastJourneyStartedAt = record.lastJourneyStartedAt();
        state.lastInteractionAt = record.lastInteractionAt();
        // An interaction stamped after the last dispatch restores the cooldown waiver.
        state.cooldownWaiver = record.lastInteractionAt() > record.lastJourneyStartedAt();

        // Records in other states restore only the cart's token and timestamps.
        if (record.state() != JourneyState.TRAVELLING && record.state() != JourneyState.PAUSED) {
            return; // only travelling or paused journeys are resumed
        }

        long now = clock.nowMillis();
        // Members of one cluster restore into a shared journey. The first one restored becomes the
        // lead, and the journey's counters come from that first record only.
        Journey journey = journeys.get(record.clusterId());
        if (journey == null) {
            journey = new Journey(record.clusterId(), cart.id(), record.origin(),
                    record.budgetRemaining(), now);
            journey.state = record.state();
            journey.distanceRecord = record.distanceRecord();
            journey.slackUsed = record.slackUsed();
            journey.dimensionTransitionsUsed = record.dimensionTransitionsUsed();
            // This is the current chunk, so a cart that has not moved since restore registers no
            // progress.
            journey.lastChunk = chunkOf(cart);
            journeys.put(journey.id, journey);
        }
        journey.members.add(cart.id());
        journeyByCart.put(cart.id(), journey.id);
        journey.lastProgressAt = now; // the pause grace restarts from restore time
        lastTermination.remove(cart.id());

        // Re-establish the held set around the restored cart; these chunks are marked charged
        // without spending budget again.
        for (ChunkPos chunk : regionAround(cart)) {
            journey.charged.add(chunk);
            if (journey.held.add(chunk)) {
                tickets.hold(chunk.world(), chunk.cx(), chunk.cz());
            }
        }
    }

    /** Final per-cart decommission — gone for good. */
    public void onCartRemoved(UUID cartId) {
        UUID journeyId = journeyByCart.get(cartId);
        if (journeyId != null) {
            Journey journey = journeys.get(journeyId);
            if (journey != null) {
                // Removal is final regardless of lifecycle; dissolve the journey and free its tickets.
                releaseAll(journey);
                for (UUID member : journey.members) {
                    journeyByCart.remove(member);
                }
                journeys.remove(journey.id);
            }
            // Also clears a mapping whose journey no longer exists.
            journeyByCart.remove(cartId);
        }
        // The cart's lastTermination entry is kept.
        carts.remove(cartId);
    }

    /** Plugin disable: drop every hold and forget live journeys. */
    public void shutdown() {
        // Nothing is flushed here, so each cart keeps its last persisted record. The cart states
        // and tokens in carts stay in memory.
        tickets.releaseAll();
        journeys.clear();
        journeyByCart.clear();
    }

    /**
     * Checks run in order and the first failure is reported. For example, a tokenless cart still
     * inside its cooldown reports COOLDOWN, not NO_TOKEN.
     */
    private DenialReason gate(CartView lead) {
        if (!config.isWorldEnabled(lead.world())) {
            return DenialReason.WORLD_DISABLED;
        }
        if (!config.isCartTypeAllowed(lead.type())) {
            return DenialReason.CART_TYPE_FORBIDDEN;
        }
        if (!world.isOnRail(lead)) {
            return DenialReason.NOT_ON_RAIL;
        }
        if (lead.velocity() < config.minSpeed()) {
            return DenialReason.BELOW_MIN_SPEED;
        }
        if (!cooldownSatisfied(lead.id())) {
            return DenialReason.COOLDOWN;
        }
        if (config.departureRequirement() == DepartureRequirement.PLAYER_ONLINE && !playersOnline) {
            return DenialReason.DEPARTURE_REQUIREMENT;
        }
        if (!hasDepartureToken(lead.id())) {
            return DenialReason.NO_TOKEN;
        }
        if (!tps.allowsDeparture()) {
            return DenialReason.TPS_BACKOFF;
        }
        // Holding journeys count toward the cap, since they stay in journeys until the hold
        // completes.
        if (journeys.size() >= config.maxConcurrentJourneys()) {
            return DenialReason.CONCURRENCY_CAP;
        }
        return null;
    }

    /** Cooldown: t_dispatch + cooldown <= now, waived when an interaction postdates the dispatch. */
    private boolean cooldownSatisfied(UUID cartId) {
        CartState state = carts.get(cartId);
        if (state == null || state.lastJourneyStartedAt == NEVER) {
            return true; // never dispatched
        }
        if (state.cooldownWaiver) {
            return true;
        }
        // Example: with a 30 s cooldown and a dispatch at 100000 ms, departure is allowed from
        // 130000 ms.
        return clock.nowMillis() - state.lastJourneyStartedAt >= config.journeyCooldown().toMillis();
    }

    /**
     * A cart already on a journey cannot depart again; under PLAYER_SEEN it also needs a token.
     */
    private boolean hasDepartureToken(UUID cartId) {
        // This also blocks carts in a holding cluster, because membership lasts until forget.
        if (journeyByCart.containsKey(cartId)) {
            return false;
        }
        // Under the other requirements no token is needed.
        return config.departureRequirement() != DepartureRequirement.PLAYER_SEEN || hasToken(cartId);
    }

    private void travel(Journey journey, CartView lead, Map<UUID, CartView> views) {
        long now = clock.nowMillis();
        ChunkPos leadChunk = chunkOf(lead);
        JourneyState stateBefore = journey.state;

        // Drifters are dropped before the region sync so their chunks are released in this same
        // poll.
        dropDrifters(journey, lead, leadChunk, views);

        if (!config.isWorldEnabled(lead.world())) {
            terminate(journey, TerminationReason.WORLD_DISABLED, views);
            return;
        }
        if (!world.isOnRail(lead)) {
            terminate(journey, TerminationReason.LEFT_RAILS, views);
            return;
        }

        boolean transited = false;
        if (!lead.world().equals(journey.origin.world())) {
            // Only one world change is allowed per journey; a second one ends it.
            if (journey.dimensionTransitionsUsed >= 1) {
                terminate(journey, TerminationReason.DIMENSION_LIMIT, views);
                return;
            }
            // The single free re-anchor: records re-zero in the new world, the budget does not.
            journey.dimensionTransitionsUsed++;
            journey.origin = leadChunk;
            journey.distanceRecord = 0;
            journey.slackUsed = 0;
            transited = true;
        }

        // An ungenerated chunk aborts before any ticket changes, and terminate then frees the
        // whole region.
        if (!syncRegion(journey, membersPresent(journey, views), true)) {
            terminate(journey, TerminationReason.UNGENERATED_CHUNK, views);
            return;
        }

        // The budget is checked after this poll's new chunks are charged. Outside STRICT, budget
        // and slack are tracked and persisted but never end a journey.
        if (strict() && journey.budgetRemaining <= 0) {
            terminate(journey, TerminationReason.BUDGET_EXHAUSTED, views);
            return;
        }

        boolean progressed = transited || !leadChunk.equals(journey.lastChunk);
        boolean newRecord = false;
        if (!transited) {
            // Example: origin (0,0), lead at (4,-2) gives distance 4. If 4 is already the record,
            // stepping back to (3,-2) adds 1 to slack.
            int distance = leadChunk.chebyshevTo(journey.origin);
            if (distance > journey.distanceRecord) {
                journey.distanceRecord = distance;
                journey.slackUsed = 0;
                newRecord = true;
            } else {
                // Slack adds up the chunk steps taken without beating the record, and any new
                // record resets it to 0.
                journey.slackUsed += leadChunk.chebyshevTo(journey.lastChunk);
            }
            if (strict() && journey.slackUsed > config.progressSlackChunks()) {
                terminate(journey, TerminationReason.SLACK_EXHAUSTED, views);
                return;
            }
        }

        if (progressed) {
            journey.lastProgressAt = now;
            journey.lastChunk = leadChunk;
            journey.state = JourneyState.TRAVELLING;
        } else if (now - journey.lastProgressAt >= config.pauseTolerance().toMillis()) {
            terminate(journey,
                    lead.velocity() < config.minSpeed() ? TerminationReason.ARRIVED : TerminationReason.STALLED,
                    views);
        } else {
            journey.state = lead.velocity() < config.minSpeed()
                    ? JourneyState.PAUSED
                    : JourneyState.TRAVELLING;
        }

        boolean transition = transited || newRecord || journey.state != stateBefore;
        // Flushes come after the state decisions so the record reflects this poll. Routine flushes
        // happen at most once per STATE_FLUSH_INTERVAL.
        if (transition || now - journey.lastFlushAt >= STATE_FLUSH_INTERVAL.toMillis()) {
            flush(journey, membersPresent(journey, views));
        }
    }

    /** Shrinking is immediate; growth waits out a settle window of continuous eligibility. */
    private void updatePollInterval(List<CartView> carts) {
        int target = targetPollInterval(fastestInFlight(carts));
        if (target < pollIntervalTicks) {
            shrinkTo(target);
        } else if (target > pollIntervalTicks) {
            long now = clock.nowMillis();
            // A new growth window opens on the first poll that wants a larger interval.
            if (growEligibleSince == NEVER) {
                growEligibleSince = now;
            } else if (now - growEligibleSince >= INTERVAL_GROWTH_SETTLE.toMillis()) {
                pollIntervalTicks = target;
                growEligibleSince = NEVER;
            }
        } else {
            // A poll whose target equals the current interval resets the growth window.
            growEligibleSince = NEVER;
        }
    }

    private void shrinkTo(int target) {
        if (target < pollIntervalTicks) {
            pollIntervalTicks = target;
            growEligibleSince = NEVER;
        }
    }

    /**
     * Largest interval at which the fastest cart covers at most the margin share of the region per
     * poll, clamped between {@link #MIN_POLL_INTERVAL_TICKS} and the configured interval. A stationary
     * carrier (speed 0) runs at the configured interval.
     */
    private int targetPollInterval(double fastest) {
        if (fastest <= 0.0) {
            return config.pollIntervalTicks();
        }
        // Example: with radius 2 the margin is 2*16*0.5 = 16 blocks. At 0.8 blocks per tick that
        // gives floor(16/0.8) = 20 ticks, capped at the configured interval.
        double margin = config.regionRadius() * 16.0 * MARGIN_SHARE_PER_POLL;
        // Flooring keeps travel per poll within the margin. A very fast cart floors to 0 and is
        // clamped up to 1.
        int ticks = (int) Math.floor(margin / fastest);
        return Math.max(MIN_POLL_INTERVAL_TICKS, Math.min(config.pollIntervalTicks(), ticks));
    }

    /** Fastest in-flight cart only — a parked cart must not raise the poll rate. */
    private double fastestInFlight(List<CartView> carts) {
        double fastest = 0.0;
        for (CartView cart : carts) {
            // Members of holding clusters count as in flight, since they stay mapped to their
            // journey.
            if (journeyByCart.containsKey(cart.id())) {
                fastest = Math.max(fastest, cart.velocity());
            }
        }
        return fastest;
    }

    /**
     * This unfiltered version is used at departure, where every cart passed in has just joined.
     */
    private static double fastest(List<CartView> carts) {
        double fastest = 0.0;
        for (CartView cart : carts) {
            fastest = Math.max(fastest, cart.velocity());
        }
        return fastest;
    }

    private void dropDrifters(Journey journey, CartView lead, ChunkPos leadChunk,
                              Map<UUID, CartView> views) {
        for (UUID memberId : List.copyOf(journey.members)) {
            if (memberId.equals(journey.lead)) {
                continue;
            }
            CartView member = views.get(memberId);
            if (member == null) {
                continue; // absent this poll
            }
            // The world is compared first because chebyshevTo throws across worlds. A member in
            // another world always drifts.
            boolean drifted = !member.world().equals(lead.world())
                    || chunkOf(member).chebyshevTo(leadChunk) > config.regionRadius();
            if (!drifted) {
                continue;
            }
            // The dropped member's chunks are released by the syncRegion later in the same travel
            // call.
            journey.members.remove(memberId);
            journeyByCart.remove(memberId);
            lastTermination.put(memberId, TerminationReason.DROPPED);
            flushDormant(member); // persist dormancy so a restore does not rejoin it
        }
    }

    /** Recomputes and converges the held-chunk set; returns false when a chunk is ungenerated. */
    private boolean syncRegion(Journey journey, List<CartView> members, boolean charge) {
        Set<ChunkPos> desired = new LinkedHashSet<>();
        for (CartView member : members) {
            desired.addAll(regionAround(member));
        }
        for (ChunkPos chunk : desired) {
            // Every chunk is checked before any ticket changes, so a failure leaves the held set
            // as it was.
            if (!world.isGenerated(chunk.world(), chunk.cx(), chunk.cz())) {
                return false;
            }
        }
        // Stale tickets are released before new ones are taken.
        for (ChunkPos chunk : List.copyOf(journey.held)) {
            if (!desired.contains(chunk)) {
                release(journey, chunk);
                journey.held.remove(chunk);
            }
        }
        for (ChunkPos chunk : desired) {
            if (journey.held.contains(chunk)) {
                continue;
            }
            // Prefetch before taking the ticket.
            world.prefetch(chunk.world(), chunk.cx(), chunk.cz());
            tickets.hold(chunk.world(), chunk.cx(), chunk.cz());
            journey.held.add(chunk);
            // charged never shrinks, so re-entering a chunk that was released earlier costs
            // nothing. The budget floors at 0.
            if (journey.charged.add(chunk) && charge) {
                journey.budgetRemaining = Math.max(0, journey.budgetRemaining - 1);
            }
        }
        return true;
    }

    private Set<ChunkPos> regionAround(CartView cart) {
        Set<ChunkPos> region = new LinkedHashSet<>();
        int radius = config.regionRadius();
        int cx = chunkX(cart);
        int cz = chunkZ(cart);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Chunks already loaded by players need no ticket.
                if (!world.isPlayerLoaded(cart.world(), cx + dx, cz + dz)) {
                    region.add(new ChunkPos(cart.world(), cx + dx, cz + dz));
                }
            }
        }
        return region;
    }

    private void serviceHold(Journey journey, Map<UUID, CartView> views) {
        long now = clock.nowMillis();
        // This assumes 50 ms per tick, which holds at 20 TPS.
        long settle = config.arrivalHoldTicks() * TpsMonitor.MILLIS_PER_TICK;
        long unload = config.unloadHold().toMillis();
        long elapsed = now - journey.holdStartedAt;
        int total = clusterItemTotal(journey, views);

        boolean complete;
        // Example: settle 2 s and unload 30 s. The hold ends by 30 s at the latest; between 2 s
        // and 30 s it ends once empty or after 10 s without a drop.
        if (elapsed >= Math.max(settle, unload)) {
            complete = true; // both holds have elapsed
        } else if (elapsed >= settle && unload > 0) {
            // Past the settle time: done once empty, or once the item total has stopped dropping
            // for the quiet period.
            complete = total == 0 || now - journey.lastDecreaseAt >= UNLOAD_COMPLETION_QUIET_PERIOD.toMillis();
        } else {
            complete = false;
        }

        // Recorded after the decision, so a drop seen on this poll does not stop completion on
        // this poll.
        if (total < journey.lastItemTotal) {
            journey.lastDecreaseAt = now;
        }
        journey.lastItemTotal = total;

        if (complete) {
            releaseAll(journey);
            forget(journey, views);
        }
    }

    private int clusterItemTotal(Journey journey, Map<UUID, CartView> views) {
        int total = 0;
        // Members not visible this poll count as zero items.
        for (UUID memberId : journey.members) {
            CartView member = views.get(memberId);
            if (member != null) {
                total += member.itemCount();
            }
        }
        return total;
    }

    private void terminate(Journey journey, TerminationReason reason, Map<UUID, CartView> views) {
        // Every member is stamped with the reason, including members not visible this poll.
        for (UUID member : journey.members) {
            lastTermination.put(member, reason);
        }

        if (reason == TerminationReason.ARRIVED) {
            // Arrival: keep the region held and watch for unloads.
            journey.state = JourneyState.HOLDING;
            journey.holdStartedAt = clock.nowMillis();
            // The quiet period is measured from the start of the hold.
            journey.lastDecreaseAt = journey.holdStartedAt;
            journey.lastItemTotal = clusterItemTotal(journey, views);
            flush(journey, membersPresent(journey, views));
            return;
        }
        // Any other stop releases the region and ends the journey.
        journey.state = JourneyState.STRANDED;
        releaseAll(journey);
        forget(journey, views);
    }

    private void releaseAll(Journey journey) {
        for (ChunkPos chunk : journey.held) {
            release(journey, chunk);
        }
        journey.held.clear();
    }

    /** Releases a chunk's ticket unless another journey still holds the chunk. */
    private void release(Journey journey, ChunkPos chunk) {
        for (Journey other : journeys.values()) {
            if (other != journey && other.held.contains(chunk)) {
                return;
            }
        }
        tickets.release(chunk.world(), chunk.cx(), chunk.cz());
    }

    /**
     * Drops a finished journey: every membership is forgotten and each member still visible this
     * poll is rewritten as DORMANT.
     */
    private void forget(Journey journey, Map<UUID, CartView> views) {
        // Members not visible now keep their last record, which can still say TRAVELLING or PAUSED
        // and resume on restore.
        journey.state = JourneyState.DORMANT;
        for (UUID member : journey.members) {
            journeyByCart.remove(member);
            CartView view = views.get(member);
            if (view != null) {
                flushDormant(view);
            }
        }
        journeys.remove(journey.id);
    }

    /** Writes the journey record to every given member. */
    private void flush(Journey journey, List<CartView> members) {
        journey.lastFlushAt = clock.nowMillis();
        for (CartView member : members) {
            CartState state = cartState(member.id());
            member.writeState(codec.encode(journey.toRecord(state.token,
                    state.lastJourneyStartedAt, state.lastInteractionAt)));
        }
    }

    private void flushDormant(CartView cart) {
        CartState state = cartState(cart.id());
        // The zeroed record keeps the token and both timestamps, so the cooldown and waiver
        // survive a reload.
        cart.writeState(codec.encode(new JourneyRecord(state.token, JourneyState.DORMANT,
                chunkOf(cart), 0, 0, 0, state.lastJourneyStartedAt, state.lastInteractionAt,
                0, cart.id(), Set.of())));
    }

    private boolean strict() {
        return config.enforcement() == EnforcementMode.STRICT;
    }

    private CartState cartState(UUID cartId) {
        // Entries are created lazily and live until onCartRemoved.
        return carts.computeIfAbsent(cartId, id -> new CartState());
    }

    private List<CartView> membersPresent(Journey journey, Map<UUID, CartView> views) {
        List<CartView> present = new ArrayList<>();
        for (UUID member : journey.members) {
            CartView view = views.get(member);
            if (view != null) {
                present.add(view);
            }
        }
        return present;
    }

    private static ChunkPos chunkOf(CartView cart) {
        return new ChunkPos(cart.world(), chunkX(cart), chunkZ(cart));
    }

    private static int chunkX(CartView cart) {
        // floor rather than a cast: x = -0.5 maps to chunk -1, while truncation would give 0.
        return (int) Math.floor(cart.x() / 16.0);
    }

    private static int chunkZ(CartView cart) {
        return (int) Math.floor(cart.z() / 16.0);
    }

    private static final class CartState {
        boolean token;
        /**
         * Wall-clock stamp of the most recent dispatch this process/restore has seen; {@link #NEVER}
         * = never dispatched. The wall-clock 't_dispatch' the cooldown measures from.
         */
        long lastJourneyStartedAt = NEVER;
        /** Stamp of the most recent interaction event; {@link #NEVER} = none. */
        long lastInteractionAt = NEVER;
        boolean cooldownWaiver;
    }
}
