package io.github.weltavia.chunkcarts.core;

/**
 * Samples the effective tick rate once per poll and gates new departures on it.
 *
 * <p>Each sample compares the time the poll interval should have taken with the time it actually took; the
 * readings are smoothed into an exponential moving average.
 *
 * <p>Once blocked, the gate reopens only when the average climbs {@link #HYSTERESIS} above the minimum, so a
 * server sitting right on its configured minimum does not flap every poll.
 */
final class TpsMonitor {

    static final double VANILLA_TPS = 20.0;
    /**
     * 1000 / 20 = 50 ms per tick.
     */
    static final long MILLIS_PER_TICK = 1000L / 20;

    /** Samples averaged before the gate may act. */
    static final int WINDOW = 20;

    /**
     * With WINDOW 20 this is 2/21 ≈ 0.095, so each reading moves the average about a tenth of the
     * way.
     */
    private static final double ALPHA = 2.0 / (WINDOW + 1);
    static final double HYSTERESIS = 1.0;

    private final double minTps;
    /**
     * Long.MIN_VALUE means no previous sample, so the first call only records the time.
     */
    private long lastSampleNanos = Long.MIN_VALUE;
    private int samples;
    private double ema = VANILLA_TPS;
    private boolean blocked;

    TpsMonitor(double minTps) {
        this.minTps = minTps;
    }

    void sample(long nanoTime, int pollIntervalTicks) {
        long previous = lastSampleNanos;
        lastSampleNanos = nanoTime;
        if (previous == Long.MIN_VALUE) {
            return;
        }
        long actual = nanoTime - previous;
        // A clock that has not advanced would divide by zero or go negative. Such samples are
        // dropped, but the reference time has already moved.
        if (actual <= 0L) {
            return;
        }
        // Example: a 20-tick interval expects 1,000,000,000 ns. If it took 2 s, the reading is 10
        // TPS. Capping at 20 keeps fast polls from inflating the average.
        long expected = pollIntervalTicks * MILLIS_PER_TICK * 1_000_000L;
        double reading = Math.min(VANILLA_TPS, VANILLA_TPS * expected / actual);
        // The first reading replaces the 20.0 start instead of blending with it.
        ema = samples == 0 ? reading : ema + ALPHA * (reading - ema);
        samples++;
        updateGate();
    }

    /** False while the gate is closed. Always true until the window has filled. */
    boolean allowsDeparture() {
        return !blocked;
    }

    /** The recent average. */
    double effectiveTps() {
        return ema;
    }

    boolean windowFull() {
        return samples >= WINDOW;
    }

    private void updateGate() {
        if (!windowFull()) {
            blocked = false;
        } else if (blocked) {
            // Example with a minimum of 15: the gate closes below 15 and reopens only at 16 or
            // above.
            blocked = ema < minTps + HYSTERESIS;
        } else {
            blocked = ema < minTps;
        }
    }
}
