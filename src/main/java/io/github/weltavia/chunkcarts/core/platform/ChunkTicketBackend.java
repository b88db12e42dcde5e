package io.github.weltavia.chunkcarts.core.platform;

import io.github.weltavia.chunkcarts.core.WorldId;

/** Holds and releases chunk loads on the platform's ticket machinery. */
public interface ChunkTicketBackend {

    /**
     * Each hold is undone by release with the same world and chunk coordinates.
     */
    void hold(WorldId world, int cx, int cz);

    void release(WorldId world, int cx, int cz);

    void releaseAll();
}
