/*
 * Reads and writes each cart's encoded journey bytes through a persistent Fabric attachment, so
 * the data travels with the entity's saved state. The codec maps stored text to bytes on load and
 * bytes back to text on save.
 */
package io.github.weltavia.chunkcarts.fabric;

import com.mojang.serialization.Codec;

import io.github.weltavia.chunkcarts.loader.ChunkCarts;
import io.github.weltavia.chunkcarts.loader.JourneyStore;

import java.util.Base64;
import java.util.Optional;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

/**
 * Stores a cart's journey state as a persistent entity attachment, saved as a Base64 string.
 */
final class FabricJourneyStore implements JourneyStore {

    /**
     * Registered when the store is built, which ChunkCartsFabric does once in onInitialize, under
     * the mod id with the path "journey".
     */
    private final AttachmentType<byte[]> journeyState = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath(ChunkCarts.MOD_ID, "journey"),
            Codec.STRING.xmap(Base64.getDecoder()::decode, Base64.getEncoder()::encodeToString));

    @Override
    public Optional<byte[]> read(AbstractMinecart cart) {
        // Empty when the cart has no journey attached.
        return Optional.ofNullable(cart.getAttached(journeyState));
    }

    @Override
    public void write(AbstractMinecart cart, byte[] encoded) {
        // Replaces any journey bytes already attached to this cart.
        cart.setAttached(journeyState, encoded);
    }
}
