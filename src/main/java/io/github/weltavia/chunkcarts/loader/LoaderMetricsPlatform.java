/*
 * Answers the metrics client's questions about the environment, partly from the live server (game
 * version, player count, online mode) and partly from strings fixed at construction.
 * Config-derived answers fetch the engine through a supplier on each call and fall back when it
 * yields null: "unknown" for the policy names, false for reportingWanted. Tasks are handed to the
 * server's own executor, and warnings and info go to the given logger.
 */
package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;
import io.github.weltavia.chunkcarts.metrics.MetricsPlatform;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Minecraft-side environment answers for the metrics client. */
public final class LoaderMetricsPlatform implements MetricsPlatform {
	private final MinecraftServer server;
	/**
	 * A supplier rather than an engine, so each call sees whatever engine exists at that moment,
	 * possibly none.
	 */
	private final Supplier<ChunkCartsEngine> engine;
	private final String serverSoftware;
	private final String modVersion;
	private final Logger logger;

	public LoaderMetricsPlatform(
		MinecraftServer server,
		Supplier<ChunkCartsEngine> engine,
		String serverSoftware,
		String modVersion,
		Logger logger
	) {
		this.server = server;
		this.engine = engine;
		this.serverSoftware = serverSoftware;
		this.modVersion = modVersion;
		this.logger = logger;
	}

	@Override
	public String serverSoftware() {
		return serverSoftware;
	}

	@Override
	public String minecraftVersion() {
		return server.getServerVersion();
	}

	@Override
	public int playerCount() {
		return server.getPlayerList().getPlayers().size();
	}

	@Override
	public boolean onlineMode() {
		return server.usesAuthentication();
	}

	@Override
	public String modVersion() {
		return modVersion;
	}

	@Override
	public String enforcement() {
		ChunkCartsEngine running = engine.get();
		// Reports the enum constant's name, or "unknown" with no engine.
		return running == null ? "unknown" : running.config().enforcement().name();
	}

	@Override
	public String departureRequirement() {
		ChunkCartsEngine running = engine.get();
		return running == null ? "unknown" : running.config().departureRequirement().name();
	}

	@Override
	public boolean reportingWanted() {
		ChunkCartsEngine running = engine.get();
		// Reporting stays off until an engine exists and its config enables metrics.
		return running != null && running.config().metrics();
	}

	@Override
	public void submitOnServerThread(Runnable task) {
		// Queues the task on the server's executor so it runs on the server thread.
		server.execute(task);
	}

	@Override
	public void warn(String message, Throwable error) {
		logger.warn(message, error);
	}

	@Override
	public void info(String message) {
		logger.info(message);
	}
}
