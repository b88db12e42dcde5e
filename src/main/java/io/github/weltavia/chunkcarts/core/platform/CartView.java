package io.github.weltavia.chunkcarts.core.platform;

import io.github.weltavia.chunkcarts.core.CartType;
import io.github.weltavia.chunkcarts.core.WorldId;

import java.util.Optional;
import java.util.UUID;

/** Read/write view over one cart, in vocabulary the engine owns. */
public interface CartView {

    /** The cart's stable identity. */
    UUID id();

    /** The world the cart currently occupies. */
    WorldId world();

    /**
     * CartTracker.describe truncates x and z toward zero for display.
     */
    double x();

    double y();

    double z();

    /** The cart's speed, compared against the configured minimum before a departure is tried. */
    double velocity();

    /** The minecart category. */
    CartType type();

    /** Number of items the cart carries. */
    int itemCount();

    /** The serialised journey state, if any. */
    Optional<byte[]> readState();

    /** Writes the serialised journey state. */
    void writeState(byte[] bytes);

    /** The last player to interact with this cart. */
    Optional<UUID> lastInteractor();
}
