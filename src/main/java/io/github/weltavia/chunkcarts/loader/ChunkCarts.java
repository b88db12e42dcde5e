package io.github.weltavia.chunkcarts.loader;

/** Shared mod constants. */
public final class ChunkCarts {

    /**
     * JourneyTicket keeps its own copy of this string.
     */
    public static final String MOD_ID = "chunkcarts";

    private ChunkCarts() {
    }
}
