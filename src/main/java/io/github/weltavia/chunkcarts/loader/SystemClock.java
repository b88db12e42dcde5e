/*
 * Supplies wall-clock milliseconds and a monotonic nanosecond counter from System for the Clock
 * interface.
 */
package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.platform.Clock;

/** System clock source for the loaders. */
public final class SystemClock implements Clock {
	@Override
	public long nowMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public long nanoTime() {
		return System.nanoTime();
	}
}
