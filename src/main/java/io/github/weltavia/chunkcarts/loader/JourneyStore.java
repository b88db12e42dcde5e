package io.github.weltavia.chunkcarts.loader;

import java.util.Optional;

import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

/** Persists journey state for a cart; the seam between the tracker and the storage layer. */
public interface JourneyStore {

    /** The cart's current journey record bytes, if it carries one. */
    Optional<byte[]> read(AbstractMinecart cart);

    /** Writes the cart's journey record bytes. */
    void write(AbstractMinecart cart, byte[] bytes);
}
