/*
 * Checks TickScheduler's repeating tasks, recording in runs the tick each run falls on, counted by
 * now, and rescheduling partway through.
 */
package io.github.weltavia.chunkcarts.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TickSchedulerTest {

    private final TickScheduler scheduler = new TickScheduler();
    /** The ticks each task ran on. */
    private final Map<String, List<Integer>> runs = new HashMap<>();
    private int now;

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // now is raised before scheduler.tick, so the first tick is recorded as 1.
            now++;
            scheduler.tick(null);
        }
    }

    private void add(String name, int interval) {
        scheduler.repeating(name, interval, () -> runs.computeIfAbsent(name, n -> new ArrayList<>()).add(now));
    }

    @Test
    void runsEveryIntervalAndReschedulesKeepingProgress() {
        add("every3", 3);
        // An interval of 0 is clamped to 1, so this task runs on each of the 12 ticks.
        add("clamped", 0);
        add("shrunk", 20);
        add("grown", 5);
        assertEquals(1, scheduler.intervalOf("clamped"));
        tick(2);
        // 18 ticks left are capped by the new interval of 4; 3 left stay 3 under a longer interval.
        scheduler.reschedule("shrunk", 4);
        // At tick 2, shrunk has 18 left, capped to 4, so it runs at 6 and then at 10. grown keeps
        // its 3 left and runs at 5, with the next run due at 25.
        scheduler.reschedule("grown", 20);
        tick(10);
        assertEquals(List.of(3, 6, 9, 12), runs.get("every3"));
        assertEquals(12, runs.get("clamped").size());
        assertEquals(List.of(6, 10), runs.get("shrunk"));
        assertEquals(List.of(5), runs.get("grown"));

        // A negative interval also acts as 1: after the run at 12, every3 runs at both 13 and 14.
        scheduler.reschedule("every3", -2);
        tick(2);
        assertEquals(List.of(3, 6, 9, 12, 13, 14), runs.get("every3"));
    }
}
