package com.mojang.serialization;

import java.util.Map;

/** Stand-in for DataFixerUpper's MapCodec: encodes a value as named fields of a map (see {@link Codec#fieldOf}). */
public interface MapCodec<A> {

    /** The fields encoding {@code value}. */
    Map<String, Object> encode(A value);

    /** The value behind {@code encoded}; IllegalArgumentException when a field is missing. */
    A decode(Map<String, Object> encoded);
}
