package io.github.weltavia.chunkcarts.core;

/** What entitles a cart to depart at all. */
public enum DepartureRequirement {

    /** No requirement. */
    NONE,

    /**
     * The default chosen by Config.Builder.
     */
    PLAYER_SEEN,

    PLAYER_ONLINE
}
