package io.github.weltavia.chunkcarts.core;

import java.util.UUID;

/** The closed result of asking the engine to start a journey. */
public sealed interface DepartureOutcome
        permits DepartureOutcome.Departed, DepartureOutcome.Denied {

    /** The cart departed under this journey. */
    record Departed(UUID journeyId) implements DepartureOutcome {
    }

    /** The departure was refused, with the reason. */
    record Denied(DenialReason reason) implements DepartureOutcome {
    }
}
