package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for DataFixerUpper's Codec: turns a value into its encoded form (Strings and Maps)
 * and back. Decoding throws IllegalArgumentException on a wrong shape, and whatever a mapping
 * function throws.
 */
public interface Codec<A> {

    /** Strings, encoded as themselves. */
    Codec<String> STRING = new Codec<>() {
        @Override
        public Object encode(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Cannot encode null as a string");
            }
            return value;
        }

        @Override
        public String decode(Object encoded) {
            if (!(encoded instanceof String text)) {
                throw new IllegalArgumentException("Not a string: " + encoded);
            }
            return text;
        }
    };

    /** The encoded form of {@code value}. */
    Object encode(A value);

    /** The value behind {@code encoded}. */
    A decode(Object encoded);

    /** A codec for S that maps through this one: {@code to} after decoding, {@code from} before encoding. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public Object encode(S value) {
                return base.encode(from.apply(value));
            }

            @Override
            public S decode(Object encoded) {
                return to.apply(base.decode(encoded));
            }
        };
    }

    /** A map codec keeping the value under the field {@code name}. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            @Override
            public Map<String, Object> encode(A value) {
                Map<String, Object> encoded = new LinkedHashMap<>();
                encoded.put(name, base.encode(value));
                return encoded;
            }

            @Override
            public A decode(Map<String, Object> encoded) {
                if (encoded == null || !encoded.containsKey(name)) {
                    throw new IllegalArgumentException("No key " + name + " in " + encoded);
                }
                return base.decode(encoded.get(name));
            }
        };
    }
}
