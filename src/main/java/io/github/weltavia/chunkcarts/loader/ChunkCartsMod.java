package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;

/** Mod-lifecycle seam the command reads through. */
public interface ChunkCartsMod {

    /**
     * The command treats null as not running.
     */
    ChunkCartsEngine engine();

    int heldChunkCount();

    /** Per-level breakdown of {@link #heldChunkCount}, as display text. */
    String heldChunkLevels();

    /** Flips verbose logging; reports the new state. */
    boolean toggleDebug();

    void reloadRuntime();
}
