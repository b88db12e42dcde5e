package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for NeoForge's AttachmentType: a default value, an optional codec, and the id it is
 * registered under (learnt from its DeferredHolder), which keys its data on a holder.
 */
public final class AttachmentType<T> {

    private final Supplier<T> defaultValue;
    private final MapCodec<T> codec;
    private Identifier id;

    private AttachmentType(Supplier<T> defaultValue, MapCodec<T> codec) {
        this.defaultValue = defaultValue;
        this.codec = codec;
    }

    /** Starts a type whose default comes from the supplier. */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value. */
    public T defaultValue() {
        return defaultValue.get();
    }

    /** The codec its values are kept in, or null when it is not serialized. */
    public MapCodec<T> codec() {
        return codec;
    }

    /** The registered id, or null before registration. */
    public Identifier id() {
        return id;
    }

    /** Stand-in only: records the id it was registered under (once). */
    public void bindId(Identifier id) {
        if (this.id != null && !this.id.equals(id)) {
            throw new IllegalStateException("Attachment type already registered as " + this.id);
        }
        this.id = id;
    }

    /** Builds an {@link AttachmentType}. */
    public static final class Builder<T> {

        private final Supplier<T> defaultValue;
        private MapCodec<T> codec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** Serializes values with this codec. */
        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** The type. */
        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, codec);
        }
    }
}
