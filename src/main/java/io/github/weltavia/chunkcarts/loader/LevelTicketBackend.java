package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.WorldId;
import io.github.weltavia.chunkcarts.core.platform.ChunkTicketBackend;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Holds journey chunks loaded via server tickets, then verifies once after the
 * first hold that the held chunk really reaches entity-ticking level, warning
 * when it does not.
 */
public final class LevelTicketBackend implements ChunkTicketBackend {
	/** Radius of each load ticket around the held chunk. */
	static final int TICKET_RADIUS = 2;

	/** Re-add every held ticket this often. */
	private static final int TICKET_REFRESH_TICKS = 40;

	private final LevelWorldQuery worlds;
	private final Logger log;
	/**
	 * Insertion-ordered, and Held compares by value, so release() can remove an entry with a
	 * freshly built Held.
	 */
	private final Set<Held> held = new LinkedHashSet<>();

	/**
	 * True once a verification has started. It is cleared again only by enabling debug, or when
	 * the sampled chunk was released before sampling.
	 */
	private boolean levelVerified;
	private boolean debug;
	private int ticketRefreshCountdown = TICKET_REFRESH_TICKS;

	public LevelTicketBackend(LevelWorldQuery worlds, Logger log) {
		this.worlds = worlds;
		this.log = log;
	}

	/** Log chunk-level verifications; enabling re-arms the verification. */
	public void setDebug(boolean debug) {
		this.debug = debug;
		if (debug) {
			levelVerified = false;
		}
	}

	public int heldCount() {
		return held.size();
	}

	@Override
	public void hold(WorldId world, int cx, int cz) {
		Held chunk = new Held(world.value(), cx, cz);
		// Unknown worlds are neither tracked nor verified.
		if (!addTicket(chunk)) {
			return;
		}

		held.add(chunk);
		// Only the first successful hold after arming is sampled; later holds are not checked.
		if (!levelVerified) {
			beginVerification(chunk);
		}
	}

	/** Add (or refresh) the load ticket; false when the world is unknown. */
	private boolean addTicket(Held chunk) {
		ServerLevel level = worlds.level(new WorldId(chunk.world));
		if (level == null) {
			return false;
		}

		ChunkPos pos = new ChunkPos(chunk.cx, chunk.cz);
		// tick() calls this again for every held chunk every TICKET_REFRESH_TICKS.
		level.getChunkSource().addTicketWithRadius(JourneyTicket.get(), pos, TICKET_RADIUS);
		return true;
	}

	@Override
	public void release(WorldId world, int cx, int cz) {
		ServerLevel level = worlds.level(world);
		if (level != null) {
			ChunkPos pos = new ChunkPos(cx, cz);
			level.getChunkSource().removeTicketWithRadius(JourneyTicket.get(), pos, TICKET_RADIUS);
		}

		// Dropped from the set even when the world is unknown and no ticket could be removed.
		held.remove(new Held(world.value(), cx, cz));
	}

	@Override
	public void releaseAll() {
		// Entry-by-entry so each vanilla ticket is removed, not just cleared;
		// the set is copied because release() mutates it.
		for (Held chunk : Set.copyOf(held)) {
			release(new WorldId(chunk.world), chunk.cx, chunk.cz);
		}

		held.clear();
		settling = null;
	}

	/** Pending verification: the load level is sampled a number of ticks
	 *  after the ticket was added. */
	private Held settling;
	private int settleCountdown;

	private static final int SETTLE_TICKS = 40;

	private void beginVerification(Held chunk) {
		levelVerified = true;
		settling = chunk;
		settleCountdown = SETTLE_TICKS;
	}

	/** Ticket refresh + chunk-level verification, every tick. */
	public void tick() {
		// Pre-decrement: with 40, the first refresh runs on the 40th tick.
		if (--ticketRefreshCountdown <= 0) {
			ticketRefreshCountdown = TICKET_REFRESH_TICKS;
			// Refresh failures for unknown worlds are ignored; such entries stay held.
			for (Held chunk : held) {
				addTicket(chunk);
			}
		}

		if (settling == null) {
			return;
		}

		// Sampled on the SETTLE_TICKS-th tick after the hold, i.e. 40 ticks later.
		if (--settleCountdown > 0) {
			return;
		}

		Held chunk = settling;
		settling = null;
		if (!held.contains(chunk)) {
			// Released while settling: re-arm for the next hold.
			levelVerified = false;
			return;
		}

		FullChunkStatus status = statusOf(chunk);
		if (status == FullChunkStatus.ENTITY_TICKING) {
			if (debug) {
				log.info(
					"Chunk ticket level verified: {} {},{} is {} — carts will tick in held chunks.",
					chunk.world, chunk.cx, chunk.cz, status
				);
			}

			return;
		}

		// Warned regardless of the debug setting.
		log.warn(
			"ChunkCarts held {} {},{} but its load level is {}, not ENTITY_TICKING. "
				+ "Carts will load chunks and then sit motionless inside them. "
				+ "This server's chunk-ticket behaviour differs from what "
				+ "ChunkCarts expects — please report it with the server version.",
			chunk.world, chunk.cx, chunk.cz, status
		);
	}

	/** Tally of load levels across every held chunk. */
	public Map<FullChunkStatus, Integer> heldLevels() {
		// Statuses with no held chunk are absent, not mapped to 0.
		Map<FullChunkStatus, Integer> tally = new EnumMap<>(FullChunkStatus.class);
		for (Held chunk : held) {
			tally.merge(statusOf(chunk), 1, Integer::sum);
		}

		return tally;
	}

	/** Load level of a held chunk; INACCESSIBLE when absent/unloaded. */
	private FullChunkStatus statusOf(Held chunk) {
		ServerLevel level = worlds.level(new WorldId(chunk.world));
		if (level == null) {
			return FullChunkStatus.INACCESSIBLE;
		}

		LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.cx, chunk.cz);
		// Reads only an already-loaded chunk and never loads one; null counts as INACCESSIBLE.
		return loaded == null ? FullChunkStatus.INACCESSIBLE : loaded.getFullStatus();
	}

	private record Held(String world, int cx, int cz) {
	}
}
