/*
 * Round-trips JourneyRecord through JourneyCodec's byte form and checks that every malformed input
 * decodes to an empty Optional rather than throwing. The member set is checked at its limit: 4096
 * members decode, one more does not.
 */
package io.github.weltavia.chunkcarts.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class JourneyCodecTest {
    final JourneyCodec codec = new JourneyCodec();

    static JourneyRecord record(Set<UUID> members) {
        // Fields have distinct values, with a negative coordinate and a namespaced world, so the
        // equality check below would notice if one were lost or swapped.
        return new JourneyRecord(true, JourneyState.PAUSED, new ChunkPos(new WorldId("minecraft:the_nether"), -3, 7),
                5, 2, 200, 1_700_000_000_000L, 1_700_000_050_000L, 1, UUID.randomUUID(), members);
    }

    @Test
    void roundTripKeepsEveryField() {
        JourneyRecord r = record(Set.of(UUID.randomUUID(), UUID.randomUUID()));
        assertEquals(Optional.of(r), codec.decode(codec.encode(r)));
    }

    @Test
    void malformedInputDecodesEmpty() {
        byte[] good = codec.encode(record(Set.of())); // ends with the member count
        byte[] version = good.clone();
        // Byte 0 is the schema version; one above the current one must be refused.
        version[0] = JourneyCodec.SCHEMA_VERSION + 1;
        byte[] state = good.clone();
        // Byte 2 is set to one past the last JourneyState ordinal.
        state[2] = (byte) JourneyState.values().length;
        byte[] negativeCount = good.clone();
        // The last four bytes become -1, so the member count reads as negative.
        Arrays.fill(negativeCount, good.length - 4, good.length, (byte) -1);
        for (byte[] bad : new byte[][] {null, {}, version, state, negativeCount,
                Arrays.copyOf(good, good.length - 1)}) {
            assertEquals(Optional.empty(), codec.decode(bad));
        }

        Set<UUID> members = new HashSet<>();
        // 4096 distinct UUIDs, the most a record may carry; the 4097th below makes decoding fail.
        for (int i = 0; i < 4096; i++) {
            members.add(new UUID(0, i));
        }
        assertTrue(codec.decode(codec.encode(record(members))).isPresent()); // the most allowed
        members.add(new UUID(1, 1));
        assertEquals(Optional.empty(), codec.decode(codec.encode(record(members))));
    }
}
