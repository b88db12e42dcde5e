package net.minecraft.world.level.chunk;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft's LevelChunk: a loaded chunk, whose status is read live from its chunk cache. */
public class LevelChunk {
    private final ServerChunkCache source;
    private final ChunkPos pos;

    public LevelChunk(ServerChunkCache source, ChunkPos pos) {
        this.source = source;
        this.pos = pos;
    }

    public FullChunkStatus getFullStatus() {
        return source.getFullStatus(pos.x, pos.z);
    }
}
