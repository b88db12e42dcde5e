package io.github.weltavia.chunkcarts.core;

/** Why the rules refused to let a cart depart. */
public enum DenialReason {

    /** The world is disabled in configuration. */
    WORLD_DISABLED,

    CART_TYPE_FORBIDDEN,

    NOT_ON_RAIL,

    BELOW_MIN_SPEED,

    COOLDOWN,

    DEPARTURE_REQUIREMENT,

    NO_TOKEN,

    /** The server is not keeping up. */
    TPS_BACKOFF,

    CONCURRENCY_CAP,

    /** A chunk of the departing cluster's region has not been generated. */
    UNGENERATED_CHUNK
}
