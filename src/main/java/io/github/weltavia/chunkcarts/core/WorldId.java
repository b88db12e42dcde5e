package io.github.weltavia.chunkcarts.core;

import java.util.Objects;

/** Identifier of a world; must not be blank. */
public record WorldId(String value) {
    /**
     * Whitespace-only strings count as blank too. A blank id decoded by JourneyCodec makes decode
     * return empty.
     */
    public WorldId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("world id must not be blank");
        }
    }
}
