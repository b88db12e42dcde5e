package net.minecraft.server.level;

/** Stand-in for Minecraft's FullChunkStatus: how far a chunk is loaded, lowest first. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING
}
