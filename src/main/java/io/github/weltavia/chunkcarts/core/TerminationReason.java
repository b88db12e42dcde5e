package io.github.weltavia.chunkcarts.core;

/** Why a journey ended, as reported in end-of-journey logs and messages. */
public enum TerminationReason {
    /**
     * CartTracker reports ARRIVED and WORLD_DISABLED only in debug. Every other reason goes to the
     * stranded log.
     */
    ARRIVED,
    STALLED,
    DROPPED,
    BUDGET_EXHAUSTED,
    SLACK_EXHAUSTED,
    UNGENERATED_CHUNK,
    LEFT_RAILS,
    DIMENSION_LIMIT,
    WORLD_DISABLED,
}
