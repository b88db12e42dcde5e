package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's AttachmentRegistry: creates attachment types, one per identifier. */
public final class AttachmentRegistry {

    private static final Map<Identifier, AttachmentType<?>> TYPES = new HashMap<>();

    private AttachmentRegistry() {
    }

    /** A type saved through {@code codec}; IllegalArgumentException when {@code id} is already taken. */
    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(codec, "codec");
        synchronized (TYPES) {
            if (TYPES.containsKey(id)) {
                throw new IllegalArgumentException("Attachment type " + id + " is already registered");
            }
            AttachmentType<A> type = new AttachmentType<>(id, codec);
            TYPES.put(id, type);
            return type;
        }
    }
}
