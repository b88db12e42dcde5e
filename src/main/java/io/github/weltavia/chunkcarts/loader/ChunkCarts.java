/*
 * Holds the mod identifier, used as the namespace for registered identifiers.
 */
package io.github.weltavia.chunkcarts.loader;

/** Shared mod constants. */
public final class ChunkCarts {

    public static final String MOD_ID = "chunkcarts";

    private ChunkCarts() {
    }
}
