package io.github.weltavia.chunkcarts.core;

import java.util.Set;
import java.util.UUID;

/** Read-only view of an active journey for {@code /chunkcarts list}. */
public record JourneySnapshot(
        UUID journeyId,
        JourneyState state,
        UUID leadCart,
        Set<UUID> members,
        ChunkPos origin,
        int distanceRecord,
        int slackUsed,
        int budgetRemaining,
        int dimensionTransitionsUsed,
        Set<ChunkPos> heldChunks) {

    /**
     * Derived from the members set, so each distinct UUID counts once.
     */
    public int cartCount() {
        return members.size();
    }
}
