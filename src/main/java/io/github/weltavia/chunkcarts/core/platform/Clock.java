package io.github.weltavia.chunkcarts.core.platform;

/** Injectable time source. */
public interface Clock {

    /** Wall-clock epoch millis. */
    long nowMillis();

    /** Monotonic clock in nanoseconds for interval math. */
    long nanoTime();
}
