package io.github.weltavia.chunkcarts.core.platform;

import io.github.weltavia.chunkcarts.core.WorldId;

import java.util.concurrent.CompletableFuture;

/** Chunk presence and generation state, and whether a cart is on a rail. */
public interface WorldQuery {

    boolean isGenerated(WorldId world, int cx, int cz);

    boolean isPlayerLoaded(WorldId world, int cx, int cz);

    /** Asks the platform to have the chunk ready; completes when it is. */
    CompletableFuture<Void> prefetch(WorldId world, int cx, int cz);

    /**
     * Takes the whole cart view rather than coordinates, so the platform decides what counts as on
     * a rail.
     */
    boolean isOnRail(CartView cart);
}
