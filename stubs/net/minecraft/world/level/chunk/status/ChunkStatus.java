package net.minecraft.world.level.chunk.status;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's ChunkStatus: only the final generation step, printed "minecraft:full". */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus(Identifier.withDefaultNamespace("full"));

    private final Identifier id;

    private ChunkStatus(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
