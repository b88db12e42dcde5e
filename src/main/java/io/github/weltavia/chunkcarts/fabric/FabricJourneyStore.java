package io.github.weltavia.chunkcarts.fabric;

import com.mojang.serialization.Codec;

import io.github.weltavia.chunkcarts.loader.JourneyStore;

import java.util.Base64;
import java.util.Optional;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_1688;
import net.minecraft.class_2960;

/**
 * Stores a cart's journey state as a persistent entity attachment, saved as a Base64 string.
 */
final class FabricJourneyStore implements JourneyStore {

    /**
     * Persistent attachment stored as a Base64 string. A saved value that is not valid Base64
     * makes the decoder throw IllegalArgumentException on load.
     */
    private final AttachmentType<byte[]> journeyState = AttachmentRegistry.createPersistent(
            class_2960.method_60655("chunkcarts", "journey"),
            Codec.STRING.xmap(Base64.getDecoder()::decode, Base64.getEncoder()::encodeToString));

    @Override
    public Optional<byte[]> read(class_1688 cart) {
        // A cart with no attachment yields an empty Optional.
        return Optional.ofNullable(((AttachmentTarget) cart).getAttached(journeyState));
    }

    @Override
    public void write(class_1688 cart, byte[] encoded) {
        ((AttachmentTarget) cart).setAttached(journeyState, encoded);
    }
}
