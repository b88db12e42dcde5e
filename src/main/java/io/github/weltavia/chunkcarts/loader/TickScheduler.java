package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.platform.Scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Minimal repeating-task scheduler driven by the server tick.
 */
public final class TickScheduler {
	private static final class Entry {
		final String name;
		final Runnable body;
		int intervalTicks;
		int countdown;

		Entry(String name, Runnable body, int intervalTicks) {
			this.name = name;
			this.body = body;
			this.intervalTicks = intervalTicks;
			this.countdown = intervalTicks;
		}
	}

	/**
	 * Tasks run in registration order. Re-registering a name keeps its slot but replaces the entry
	 * and restarts its countdown.
	 */
	private final Map<String, Entry> tasks = new LinkedHashMap<>();

	public Scheduler asScheduler() {
		return this::repeating;
	}

	public void repeating(String name, int intervalTicks, Runnable task) {
		// Intervals below 1 are clamped to 1, meaning every tick.
		tasks.put(name, new Entry(name, task, Math.max(1, intervalTicks)));
	}

	/** Configured interval of a named task, 0 when unregistered. */
	public int intervalOf(String name) {
		Entry entry = tasks.get(name);
		return entry == null ? 0 : entry.intervalTicks;
	}

	/** Change a running task's interval in place, keeping its progress.
	 *  Unknown names are ignored. */
	public void reschedule(String name, int intervalTicks) {
		Entry entry = tasks.get(name);
		if (entry == null || entry.intervalTicks == intervalTicks) {
			return;
		}

		entry.intervalTicks = Math.max(1, intervalTicks);
		// Shrinking the interval caps the remaining wait: with 15 ticks left and a new interval of
		// 5, the task runs within 5 ticks. Growing it keeps the current countdown.
		entry.countdown = Math.min(entry.countdown, entry.intervalTicks);
	}

	public void cancelAll() {
		tasks.clear();
	}

	public void tick(MinecraftServer server) {
		// After cancelAll() inside a task, the remaining copied entries still run this tick.
		for (Entry entry : List.copyOf(tasks.values())) {
			// The first run comes intervalTicks ticks after registration.
			if (--entry.countdown > 0) {
				continue;
			}

			entry.countdown = entry.intervalTicks;
			// Attribute the cost to the task in the profiler; iterating a copy
			// lets a task register or cancel tasks from inside itself.
			ProfilerFiller profiler = Profiler.get();
			profiler.push(entry.name);
			// pop() in finally keeps the profiler balanced when a task throws. The exception still
			// escapes, and later tasks skip this tick.
			try {
				entry.body.run();
			} finally {
				profiler.pop();
			}
		}
	}
}
