package io.github.weltavia.chunkcarts.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TpsMonitorTest {
    static final long SECOND = 1_000_000_000L;

    @Test
    void gateWaitsForTheWindowClosesBelowMinAndReopensOnlyWithHysteresis() {
        TpsMonitor tps = new TpsMonitor(15);
        long t = 0;
        tps.sample(t, 20); // the first call only sets the reference time
        for (int i = 1; i < TpsMonitor.WINDOW; i++) {
            tps.sample(t += 2 * SECOND, 20); // 20 ticks in 2 s: 10 TPS
        }
        assertEquals(10, tps.effectiveTps(), 1e-9);
        assertTrue(tps.allowsDeparture()); // window not yet full
        tps.sample(t += 2 * SECOND, 20);
        assertFalse(tps.allowsDeparture());
        // each 20 TPS reading raises the average by under 1, so some land between 15 and 16
        while (tps.effectiveTps() < 15 + TpsMonitor.HYSTERESIS) {
            assertFalse(tps.allowsDeparture(), "closed at " + tps.effectiveTps());
            tps.sample(t += SECOND, 20);
        }
        assertTrue(tps.allowsDeparture());
    }
}
