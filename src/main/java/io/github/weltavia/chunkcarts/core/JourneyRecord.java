package io.github.weltavia.chunkcarts.core;

import java.util.Set;
import java.util.UUID;

/**
 * The durable per-journey state stored on a cart, encoded by {@link JourneyCodec}.
 *
 * @param origin                   the origin chunk
 * @param dimensionTransitionsUsed dimension hops this journey
 * @param clusterId                cluster identity
 * @param members                  member cart entity UUIDs
 */
public record JourneyRecord(
        boolean token,
        JourneyState state,
        ChunkPos origin,
        int distanceRecord,
        int slackUsed,
        int budgetRemaining,
        long lastJourneyStartedAt,
        long lastInteractionAt,
        int dimensionTransitionsUsed,
        UUID clusterId,
        Set<UUID> members) {
}
