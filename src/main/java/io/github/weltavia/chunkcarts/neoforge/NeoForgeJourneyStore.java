/*
 * Keeps each cart's journey state as raw bytes in a NeoForge entity data attachment. The
 * attachment type is registered through a DeferredRegister on the mod bus and saved as a Base64
 * string under the field "journey". read yields empty when the cart has no attachment, and write
 * with null removes it.
 */
package io.github.weltavia.chunkcarts.neoforge;

import com.mojang.serialization.Codec;

import io.github.weltavia.chunkcarts.loader.ChunkCarts;
import io.github.weltavia.chunkcarts.loader.JourneyStore;

import java.util.Base64;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * {@link JourneyStore} backed by a custom entity attachment, serialized as Base64 text.
 */
final class NeoForgeJourneyStore implements JourneyStore {

    /** The registered default journey state: no bytes. */
    private static final byte[] NONE = new byte[0];

    private final DeferredRegister<AttachmentType<?>> attachments =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, ChunkCarts.MOD_ID);
    /**
     * The supplier resolves the type only after registration, so read and write call get() on each
     * use.
     */
    private final Supplier<AttachmentType<byte[]>> journeyState =
        attachments.register("journey", NeoForgeJourneyStore::createType);

    NeoForgeJourneyStore(IEventBus modEventBus) {
        attachments.register(modEventBus);
    }

    private static AttachmentType<byte[]> createType() {
        // Decodes on load and encodes on save; the bytes 1, 2, 3 are stored as "AQID".
        Codec<byte[]> base = Codec.STRING.xmap(
            Base64.getDecoder()::decode, Base64.getEncoder()::encodeToString);
        // New attachments default to the empty array NONE.
        return AttachmentType.builder(() -> NONE)
            .serialize(base.fieldOf("journey"))
            .build();
    }

    @Override
    public Optional<byte[]> read(AbstractMinecart cart) {
        // hasData separates a cart that has no stored state from one that has state, so a cart
        // without state yields Optional.empty() instead of the default.
        return cart.hasData(journeyState.get())
            ? Optional.of(cart.getData(journeyState.get()))
            : Optional.empty();
    }

    @Override
    public void write(AbstractMinecart cart, byte[] state) {
        // A null state removes the attachment, so the cart saves no journey field afterward.
        if (state == null) {
            cart.removeData(journeyState.get());
        } else {
            cart.setData(journeyState.get(), state);
        }
    }
}
