package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.WorldId;
import io.github.weltavia.chunkcarts.core.platform.CartView;
import io.github.weltavia.chunkcarts.core.platform.WorldQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** {@link ServerLevel}-backed yes/no chunk and rail queries. */
public final class LevelWorldQuery implements WorldQuery {
	private record ChunkKey(String world, int cx, int cz) {
	}

	/** LRU capacity for generation results of unloaded chunks. */
	private static final int GENERATED_CACHE_SIZE = 4096;

	private final MinecraftServer server;
	/**
	 * Filled once in the constructor; a level not present then resolves to null everywhere.
	 */
	private final Map<String, ServerLevel> levels = new LinkedHashMap<>();

	/** Bounded access-ordered cache of generated chunks; evicting an entry
	 *  only costs a re-read from disk. */
	private final Map<ChunkKey, Boolean> generated = new LinkedHashMap<ChunkKey, Boolean>(256, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<ChunkKey, Boolean> eldest) {
			return size() > GENERATED_CACHE_SIZE;
		}
	};

	public LevelWorldQuery(MinecraftServer server) {
		this.server = server;
		for (ServerLevel level : server.getAllLevels()) {
			levels.put(LevelCartView.worldIdOf(level).value(), level);
		}
	}

	/** Live level behind a portable world id, or null. */
	@Nullable
	ServerLevel level(WorldId world) {
		return levels.get(world.value());
	}

	@Override
	public boolean isGenerated(WorldId world, int cx, int cz) {
		ServerLevel level = level(world);
		if (level == null) {
			return false;
		}

		// A loaded chunk counts as generated without touching the cache or disk.
		if (level.getChunkSource().hasChunk(cx, cz)) {
			return true;
		}

		// Unloaded chunks already known to be generated.
		ChunkKey key = new ChunkKey(world.value(), cx, cz);
		if (generated.containsKey(key)) {
			return true;
		}

		// Not loaded: read the saved chunk from disk.
		Optional<CompoundTag> stored = level.getChunkSource().chunkMap
			.read(new ChunkPos(cx, cz))
			.join();

		// Saved data at FULL status counts as fully generated.
		boolean exists = stored.isPresent()
			&& ChunkStatus.FULL.toString().equals(savedStatus(stored.get()));

		if (exists) {
			// Only generated (true) is cached; a false is re-checked every
			// query since the chunk may be generated later.
			generated.put(key, Boolean.TRUE);
		}

		return exists;
	}

	/** The status string a chunk was saved with, or empty when missing. */
	private static String savedStatus(CompoundTag chunk) {
		return chunk.getStringOr("Status", "");
	}

	@Override
	public boolean isPlayerLoaded(WorldId world, int cx, int cz) {
		ServerLevel level = level(world);
		if (level == null) {
			return false;
		}

		// Compare against the server's simulation distance, at least 1.
		int simulation = Math.max(1, server.getPlayerList().getSimulationDistance());
		for (ServerPlayer player : level.players()) {
			if (player.chunkPosition().getChessboardDistance(cx, cz) <= simulation) {
				return true;
			}
		}

		return false;
	}

	@Override
	public CompletableFuture<Void> prefetch(WorldId world, int cx, int cz) {
		// Intentionally a no-op on the loader backend; isGenerated() reads
		// unloaded chunks from disk itself.
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public boolean isOnRail(CartView cart) {
		ServerLevel level = level(cart.world());
		if (level == null) {
			return false;
		}

		BlockPos at = BlockPos.containing(cart.x(), cart.y(), cart.z());
		// A rail in either the cart's block or the block beneath it counts.
		return level.getBlockState(at).is(BlockTags.RAILS)
			|| level.getBlockState(at.below()).is(BlockTags.RAILS);
	}
}
