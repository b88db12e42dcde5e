package io.github.weltavia.chunkcarts.core.platform;

/** Runs repeating tasks on a tick schedule. */
public interface Scheduler {

    /** Registers a repeating task. */
    void repeating(String name, int intervalTicks, Runnable task);
}
