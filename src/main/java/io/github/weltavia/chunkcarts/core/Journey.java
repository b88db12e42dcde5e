/*
 * Holds one ride's mutable state: members, journey state, counters for distance, slack, budget and
 * dimension transitions, and the chunks held and charged. snapshot() and toRecord() copy its sets,
 * so later changes to the journey do not show in what they return.
 */
package io.github.weltavia.chunkcarts.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One continuous ride, mutable while it lasts.
 *
 * <p>Not part of the API: the class is package-private.
 */
final class Journey {

    final UUID id;
    UUID lead;
    final Set<UUID> members = new LinkedHashSet<>();

    JourneyState state;
    ChunkPos origin;
    int distanceRecord;
    int slackUsed;
    int budgetRemaining;
    int dimensionTransitionsUsed;
    ChunkPos lastChunk;
    long lastProgressAt;
    long lastFlushAt;

    /** Chunks currently held loaded for this journey. */
    final Set<ChunkPos> held = new LinkedHashSet<>();

    /** Chunks this journey has been charged for. */
    final Set<ChunkPos> charged = new LinkedHashSet<>();

    long holdStartedAt;

    int lastItemTotal;
    long lastDecreaseAt;

    /**
     * A new journey starts TRAVELLING at its origin, with the progress and flush times set to now
     * and every counter at zero. The lead is not added to members.
     */
    Journey(UUID id, UUID lead, ChunkPos origin, int budgetRemaining, long now) {
        this.id = id;
        this.lead = lead;
        this.origin = origin;
        this.budgetRemaining = budgetRemaining;
        this.state = JourneyState.TRAVELLING;
        this.lastChunk = origin;
        this.lastProgressAt = now;
        this.lastFlushAt = now;
    }

    /**
     * The copy includes held but not charged, and leaves out the hold and item-tracking fields.
     */
    JourneySnapshot snapshot() {
        return new JourneySnapshot(id, state, lead, Set.copyOf(members), origin, distanceRecord,
                slackUsed, budgetRemaining, dimensionTransitionsUsed, Set.copyOf(held));
    }

    /**
     * The token and the two timestamps are not stored on the journey, so the caller supplies them.
     */
    JourneyRecord toRecord(boolean token, long lastJourneyStartedAt, long lastInteractionAt) {
        return new JourneyRecord(token, state, origin, distanceRecord, slackUsed, budgetRemaining,
                lastJourneyStartedAt, lastInteractionAt, dimensionTransitionsUsed, id, Set.copyOf(members));
    }
}
