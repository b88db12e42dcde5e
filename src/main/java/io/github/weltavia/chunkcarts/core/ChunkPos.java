package io.github.weltavia.chunkcarts.core;

import java.util.Objects;

/** A chunk coordinate within a specific world — the unit of the budget and the held set. */
public record ChunkPos(WorldId world, int cx, int cz) {

    public ChunkPos {
        Objects.requireNonNull(world, "world");
    }

    /** Chebyshev (chessboard) distance — the metric behind region radius and the progress record. */
    public int chebyshevTo(ChunkPos other) {
        // Callers must compare worlds first, as dropDrifters and travel do.
        if (!world.equals(other.world)) {
            throw new IllegalArgumentException("cannot measure distance across worlds: " + world + " vs " + other.world);
        }
        // Example: (0,0) to (3,-5) is 5.
        return Math.max(Math.abs(cx - other.cx), Math.abs(cz - other.cz));
    }
}
