package io.github.weltavia.chunkcarts.core;

/** Lifecycle state of a journey. */
public enum JourneyState {
    /**
     * JourneyCodec stores these by ordinal, so add new constants only at the end.
     */
    DORMANT,
    ELIGIBLE,
    TRAVELLING,
    PAUSED,
    HOLDING,
    STRANDED
}
