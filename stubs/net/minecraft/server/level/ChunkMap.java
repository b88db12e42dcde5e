package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Stand-in for Minecraft's ChunkMap: the level's saved chunks, known here only as generated or not. */
public class ChunkMap {
    private final Set<ChunkPos> generated = new HashSet<>();

    /** The saved chunk: a tag with {@code Status} "minecraft:full" when generated, else empty. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        if (!generated.contains(pos)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", ChunkStatus.FULL.toString());
        return CompletableFuture.completedFuture(Optional.of(tag));
    }

    /** Marks chunk (cx, cz) as generated. */
    public void setGenerated(int cx, int cz) {
        generated.add(new ChunkPos(cx, cz));
    }
}
