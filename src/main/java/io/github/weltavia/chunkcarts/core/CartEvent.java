package io.github.weltavia.chunkcarts.core;

/** An event observed on a cart; the interaction events waive the per-cart cooldown. */
public enum CartEvent {
    /** Right-clicked the cart. */
    RIGHT_CLICK,
    /** Opened the cart's inventory. */
    INVENTORY_OPEN,
    /** Placed/spawned the cart. */
    PLACEMENT,
    /** An item entered a cart's contents (e.g. a hopper feeding the cart). */
    HOPPER_INSERT,
    /** A dispenser fired the cart. */
    DISPENSER_DISPATCH,
    /** A player came within range of the cart. */
    PLAYER_NEARBY;

    /** True for the events that count as deliberate player interaction under the cooldown waiver. */
    public boolean isInteraction() {
        // Only these three set the waiver. record() ignores HOPPER_INSERT, DISPENSER_DISPATCH and
        // PLAYER_NEARBY entirely.
        return this == RIGHT_CLICK || this == INVENTORY_OPEN || this == PLACEMENT;
    }
}
