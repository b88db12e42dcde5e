/*
 * Holds every setting as one immutable record, built through a Builder that starts from default
 * values. resolve() copies the record back into a Builder with toBuilder(). It then drops the cart
 * types that can never be enabled and, unless the mode is PERMISSIVE, pulls each out-of-range
 * value back to its STRICT limit. Each change adds one warning. The resolved record then answers
 * the world and cart-type queries used when a cart wants to depart.
 */
package io.github.weltavia.chunkcarts.core;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The whole configuration surface.
 *
 * <p>Resolving does not throw. A value outside the STRICT limits is replaced and the
 * reason is returned as a warning.
 */
public record Config(
        EnforcementMode enforcement,
        DepartureRequirement departureRequirement,
        Duration journeyCooldown,
        int journeyBudgetChunks,
        int progressSlackChunks,
        int regionRadius,
        int maxConcurrentJourneys,
        int pollIntervalTicks,
        double minSpeed,
        double minTps,
        Duration pauseTolerance,
        int arrivalHoldTicks,
        Duration unloadHold,
        Set<CartType> allowedCartTypes,
        WorldsMode worldsMode,
        Set<String> worldList,
        boolean strandedLog,
        boolean notifyLastInteractor,
        boolean metrics) {

    /**
     * The STRICT_MAX_ limits are upper bounds, applied only on the STRICT path of resolve(); a
     * value at or under one passes unchanged.
     */
    public static final int STRICT_MAX_PROGRESS_SLACK_CHUNKS = 64;
    public static final int STRICT_MAX_JOURNEY_BUDGET_CHUNKS = 1024;
    public static final int STRICT_MAX_REGION_RADIUS = 2;
    public static final int STRICT_MAX_CONCURRENT_JOURNEYS = 64;
    public static final Duration STRICT_MAX_PAUSE_TOLERANCE = Duration.ofSeconds(30);
    public static final int STRICT_MAX_ARRIVAL_HOLD_TICKS = 200;
    public static final int STRICT_MAX_POLL_INTERVAL_TICKS = 20;
    /**
     * This is a floor, not a ceiling: a lower min-speed is raised to it.
     */
    public static final double STRICT_MIN_SPEED_FLOOR = 0.01;
    /**
     * Applied only when the departure requirement is NONE; under any other requirement the
     * cooldown is left as configured.
     */
    public static final Duration STRICT_MIN_COOLDOWN_UNDER_NONE = Duration.ofSeconds(60);

    /** Never configurable, whatever the cart-types section says. */
    public static final Set<CartType> NEVER_PERMITTED =
            Set.of(CartType.TNT, CartType.COMMAND_BLOCK, CartType.SPAWNER);

    /**
     * Each call returns a new Builder holding the default values, so callers never share mutable
     * state.
     */
    public static Builder defaults() {
        return new Builder();
    }

    /**
     * Validate. Returns the adjusted configuration together with a warning for every
     * value that had to be changed.
     */
    public Resolution resolve() {
        // Warnings are added in the order the checks run, so the log reads in that order.
        List<String> warnings = new ArrayList<>();
        // out starts as an exact copy, so only the values a check overrides differ in the result.
        Builder out = toBuilder();

        // Works on a mutable copy, because the set a built record holds comes from Set.copyOf and
        // cannot be changed. removeAll returns true only if a forbidden type was actually present,
        // so the warning appears only then.
        Set<CartType> permitted = new LinkedHashSet<>(allowedCartTypes);
        if (permitted.removeAll(NEVER_PERMITTED)) {
            warnings.add("cart-types: tnt, command_block and spawner cannot be enabled;"
                    + " ignoring.");
        }
        // The cart-type filter runs before the mode test, so even PERMISSIVE can never enable TNT,
        // command block or spawner carts.
        out.allowedCartTypes(permitted);

        // PERMISSIVE returns here, so none of the limit checks below run and unload-hold keeps its
        // value; the warning is added on every resolve in this mode.
        if (enforcement == EnforcementMode.PERMISSIVE) {
            warnings.add("ChunkCarts is in PERMISSIVE mode \u2014 minecarts CAN be used as chunk"
                    + " loaders. This is not the default. See config.yml.");
            return new Resolution(out.build(), List.copyOf(warnings));
        }

        // Each check compares in one direction only. Example: progress-slack-chunks 100 becomes 64
        // with "ChunkCarts: progress-slack-chunks is 100, above the STRICT maximum of 64.
        // Clamped."
        if (progressSlackChunks > STRICT_MAX_PROGRESS_SLACK_CHUNKS) {
            warnings.add(clamped("progress-slack-chunks", progressSlackChunks,
                    STRICT_MAX_PROGRESS_SLACK_CHUNKS));
            out.progressSlackChunks(STRICT_MAX_PROGRESS_SLACK_CHUNKS);
        }
        if (journeyBudgetChunks > STRICT_MAX_JOURNEY_BUDGET_CHUNKS) {
            warnings.add(clamped("journey-budget-chunks", journeyBudgetChunks,
                    STRICT_MAX_JOURNEY_BUDGET_CHUNKS));
            out.journeyBudgetChunks(STRICT_MAX_JOURNEY_BUDGET_CHUNKS);
        }
        if (regionRadius > STRICT_MAX_REGION_RADIUS) {
            warnings.add(clamped("region-radius", regionRadius, STRICT_MAX_REGION_RADIUS));
            out.regionRadius(STRICT_MAX_REGION_RADIUS);
        }
        if (maxConcurrentJourneys > STRICT_MAX_CONCURRENT_JOURNEYS) {
            warnings.add(clamped("max-concurrent-journeys", maxConcurrentJourneys,
                    STRICT_MAX_CONCURRENT_JOURNEYS));
            out.maxConcurrentJourneys(STRICT_MAX_CONCURRENT_JOURNEYS);
        }
        if (pollIntervalTicks > STRICT_MAX_POLL_INTERVAL_TICKS) {
            warnings.add(clamped("poll-interval-ticks", pollIntervalTicks,
                    STRICT_MAX_POLL_INTERVAL_TICKS));
            out.pollIntervalTicks(STRICT_MAX_POLL_INTERVAL_TICKS);
        }
        // Durations are compared with compareTo. Example: a pause tolerance of 45 seconds becomes
        // 30, and the warning prints the values as PT45S and PT30S, which is Duration's ISO-8601
        // text.
        if (pauseTolerance.compareTo(STRICT_MAX_PAUSE_TOLERANCE) > 0) {
            warnings.add(clamped("pause-tolerance", pauseTolerance, STRICT_MAX_PAUSE_TOLERANCE));
            out.pauseTolerance(STRICT_MAX_PAUSE_TOLERANCE);
        }
        if (arrivalHoldTicks > STRICT_MAX_ARRIVAL_HOLD_TICKS) {
            warnings.add(clamped("arrival-hold-ticks", arrivalHoldTicks,
                    STRICT_MAX_ARRIVAL_HOLD_TICKS));
            out.arrivalHoldTicks(STRICT_MAX_ARRIVAL_HOLD_TICKS);
        }
        // Example: min-speed 0.0 becomes 0.01.
        if (minSpeed < STRICT_MIN_SPEED_FLOOR) {
            warnings.add(raised("min-speed", minSpeed, STRICT_MIN_SPEED_FLOOR));
            out.minSpeed(STRICT_MIN_SPEED_FLOOR);
        }
        // Example: with requirement NONE, a 30-second cooldown becomes 60 seconds while 5 minutes
        // passes; with PLAYER_SEEN even a zero cooldown is kept.
        if (departureRequirement == DepartureRequirement.NONE
                && journeyCooldown.compareTo(STRICT_MIN_COOLDOWN_UNDER_NONE) < 0) {
            // The appended sentence gives the reason: with no departure requirement, the cooldown
            // is the only limit on how often a cart may start.
            warnings.add(raised("journey-cooldown", journeyCooldown, STRICT_MIN_COOLDOWN_UNDER_NONE)
                    + " The progress rule stops loops; only the cooldown stops repetition.");
            out.journeyCooldown(STRICT_MIN_COOLDOWN_UNDER_NONE);
        }
        // Any non-zero hold is forced to zero on the STRICT path; a hold survives only through the
        // PERMISSIVE early return above.
        if (!unloadHold.isZero()) {
            warnings.add("ChunkCarts: unload-hold is set but ignored in STRICT mode. Holding a"
                    + " station for minutes is chunk loading. Use /forceload on the station"
                    + " chunk instead, or switch to enforcement: PERMISSIVE.");
            out.unloadHold(Duration.ZERO);
        }
        // List.copyOf makes the returned warnings unmodifiable.
        return new Resolution(out.build(), List.copyOf(warnings));
    }

    /**
     * The values are joined with string concatenation, so ints, doubles and Durations all print
     * with their own toString.
     */
    private static String clamped(String key, Object was, Object now) {
        return "ChunkCarts: " + key + " is " + was + ", above the STRICT maximum of "
                + now + ". Clamped.";
    }

    private static String raised(String key, Object was, Object now) {
        return "ChunkCarts: " + key + " is " + was + ", below the STRICT minimum of "
                + now + ". Raised.";
    }

    /**
     * Copies every component across, passing the sets as they are; build() copies them again.
     */
    public Builder toBuilder() {
        return new Builder()
                .enforcement(enforcement)
                .departureRequirement(departureRequirement)
                .journeyCooldown(journeyCooldown)
                .journeyBudgetChunks(journeyBudgetChunks)
                .progressSlackChunks(progressSlackChunks)
                .regionRadius(regionRadius)
                .maxConcurrentJourneys(maxConcurrentJourneys)
                .pollIntervalTicks(pollIntervalTicks)
                .minSpeed(minSpeed)
                .minTps(minTps)
                .pauseTolerance(pauseTolerance)
                .arrivalHoldTicks(arrivalHoldTicks)
                .unloadHold(unloadHold)
                .allowedCartTypes(allowedCartTypes)
                .worlds(worldsMode, worldList)
                .strandedLog(strandedLog)
                .notifyLastInteractor(notifyLastInteractor)
                .metrics(metrics);
    }

    /**
     * ALLOWLIST enables only the listed worlds; any other mode enables every world except the
     * listed ones. With the default BLOCKLIST and an empty list, every world is enabled.
     */
    public boolean isWorldEnabled(WorldId world) {
        boolean listed = worldList.contains(world.value());
        return worldsMode == WorldsMode.ALLOWLIST ? listed : !listed;
    }

    public boolean isCartTypeAllowed(CartType type) {
        // NEVER_PERMITTED is checked again here, so a Config created without going through
        // resolve() still refuses those types.
        return !NEVER_PERMITTED.contains(type) && allowedCartTypes.contains(type);
    }

    /**
     * Pairs the adjusted Config with the warnings, in the order they were produced.
     */
    public record Resolution(Config config, List<String> warnings) { }

    /**
     * A mutable builder whose setters return this for chaining; the setters do not validate, and
     * any limits are applied only by resolve().
     */
    public static final class Builder {

        private EnforcementMode enforcement = EnforcementMode.STRICT;
        private DepartureRequirement departureRequirement = DepartureRequirement.PLAYER_SEEN;
        private Duration journeyCooldown = Duration.ofMinutes(10);
        private int journeyBudgetChunks = 256;
        private int progressSlackChunks = 16;
        private int regionRadius = 1;
        private int maxConcurrentJourneys = 16;
        private int pollIntervalTicks = 10;
        private double minSpeed = 0.05;
        private double minTps = 18.0;
        private Duration pauseTolerance = Duration.ofSeconds(15);
        private int arrivalHoldTicks = 60;
        private Duration unloadHold = Duration.ZERO;
        /**
         * Four types are on by default; the types in NEVER_PERMITTED are absent.
         */
        private Set<CartType> allowedCartTypes =
                EnumSet.of(CartType.NORMAL, CartType.CHEST, CartType.HOPPER, CartType.FURNACE);
        /**
         * BLOCKLIST with an empty list is the default, so every world is enabled until worlds are
         * listed.
         */
        private WorldsMode worldsMode = WorldsMode.BLOCKLIST;
        private Set<String> worldList = Set.of();
        private boolean strandedLog = true;
        private boolean notifyLastInteractor = false;
        private boolean metrics = true;

        public Builder enforcement(EnforcementMode v) { enforcement = v; return this; }
        public Builder departureRequirement(DepartureRequirement v) { departureRequirement = v; return this; }
        public Builder journeyCooldown(Duration v) { journeyCooldown = v; return this; }
        public Builder journeyBudgetChunks(int v) { journeyBudgetChunks = v; return this; }
        public Builder progressSlackChunks(int v) { progressSlackChunks = v; return this; }
        public Builder regionRadius(int v) { regionRadius = v; return this; }
        public Builder maxConcurrentJourneys(int v) { maxConcurrentJourneys = v; return this; }
        public Builder pollIntervalTicks(int v) { pollIntervalTicks = v; return this; }
        public Builder minSpeed(double v) { minSpeed = v; return this; }
        public Builder minTps(double v) { minTps = v; return this; }
        public Builder pauseTolerance(Duration v) { pauseTolerance = v; return this; }
        public Builder arrivalHoldTicks(int v) { arrivalHoldTicks = v; return this; }
        public Builder unloadHold(Duration v) { unloadHold = v; return this; }
        public Builder allowedCartTypes(Set<CartType> v) { allowedCartTypes = v; return this; }
        public Builder worlds(WorldsMode mode, Set<String> list) { worldsMode = mode; worldList = list; return this; }
        public Builder strandedLog(boolean v) { strandedLog = v; return this; }
        public Builder notifyLastInteractor(boolean v) { notifyLastInteractor = v; return this; }
        public Builder metrics(boolean v) { metrics = v; return this; }

        /**
         * Set.copyOf gives the record its own unmodifiable sets, so later changes to the builder
         * or to the set passed in do not reach a built Config. It throws NullPointerException if a
         * set or any element is null.
         */
        public Config build() {
            return new Config(enforcement, departureRequirement, journeyCooldown,
                    journeyBudgetChunks, progressSlackChunks, regionRadius, maxConcurrentJourneys,
                    pollIntervalTicks, minSpeed, minTps, pauseTolerance, arrivalHoldTicks,
                    unloadHold, Set.copyOf(allowedCartTypes), worldsMode, Set.copyOf(worldList),
                    strandedLog, notifyLastInteractor, metrics);
        }
    }
}
