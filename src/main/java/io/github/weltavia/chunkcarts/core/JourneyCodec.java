package io.github.weltavia.chunkcarts.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Explicit, versioned binary encoding for {@link JourneyRecord}.
 *
 * <p>The first byte is the schema version; {@link #decode} rejects any other version.
 *
 * <p>{@link #decode} is total: it never throws, turning failure into {@link Optional#empty()}.
 */
public final class JourneyCodec {

    /**
     * Bumping this makes every stored record decode as empty, so encode and decode must always
     * change their field order together.
     */
    public static final byte SCHEMA_VERSION = 1;

    // Guard against corrupted or hostile input claiming an absurd cluster size.
    private static final int MAX_MEMBERS = 4096;

    /** Encodes {@code record} to a compact versioned byte array. */
    public byte[] encode(JourneyRecord record) {
        Objects.requireNonNull(record, "record");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) { // close is a no-op over a byte array
            out.writeByte(SCHEMA_VERSION);
            out.writeBoolean(record.token());
            // The state is stored as its ordinal in one byte, so reordering or inserting
            // JourneyState constants changes the meaning of stored records.
            out.writeByte(record.state().ordinal());
            // writeUTF prefixes a two-byte length, so a world id over 65535 encoded bytes throws
            // here and surfaces as UncheckedIOException.
            out.writeUTF(record.origin().world().value());
            out.writeInt(record.origin().cx());
            out.writeInt(record.origin().cz());
            out.writeInt(record.distanceRecord());
            out.writeInt(record.slackUsed());
            out.writeInt(record.budgetRemaining());
            out.writeLong(record.lastJourneyStartedAt());
            out.writeLong(record.lastInteractionAt());
            out.writeInt(record.dimensionTransitionsUsed());
            writeUuid(out, record.clusterId());
            // The count comes before the member UUIDs. decode accepts at most MAX_MEMBERS (4096).
            out.writeInt(record.members().size());
            for (UUID member : record.members()) {
                writeUuid(out, member);
            }
        } catch (IOException impossible) {
            // Writing to a ByteArrayOutputStream cannot fail.
            throw new UncheckedIOException("encoding to a byte array cannot fail", impossible);
        }
        return bytes.toByteArray();
    }

    /** Decodes {@code bytes}. Returns empty for a null, empty, unknown-version, or corrupted input. Never throws. */
    public Optional<JourneyRecord> decode(byte[] bytes) {
        // Checked before opening a stream, so an unknown version never reaches the field reads.
        if (bytes == null || bytes.length == 0 || bytes[0] != SCHEMA_VERSION) {
            return Optional.empty();
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) { // close is a no-op
            in.readByte(); // schema version, already known
            boolean token = in.readBoolean();
            // byOrdinal throws for an out-of-range byte, and the catch below turns that into
            // empty.
            JourneyState state = byOrdinal(in.readByte(), JourneyState.values());
            // Arguments evaluate left to right, so world, cx and cz are read in encoded order. A
            // blank world id throws in WorldId, which also yields empty.
            ChunkPos origin = new ChunkPos(new WorldId(in.readUTF()), in.readInt(), in.readInt());
            int distanceRecord = in.readInt();
            int slackUsed = in.readInt();
            int budgetRemaining = in.readInt();
            long lastJourneyStartedAt = in.readLong();
            long lastInteractionAt = in.readLong();
            int dimensionTransitionsUsed = in.readInt();
            UUID clusterId = readUuid(in);
            int members = in.readInt();
            // Checked before the loop so a corrupt count cannot drive a huge read. Negative counts
            // are rejected too.
            if (members < 0 || members > MAX_MEMBERS) {
                return Optional.empty();
            }
            // Duplicate UUIDs collapse here, so a decoded record may hold fewer members than the
            // stored count. Set.copyOf then makes the set unmodifiable.
            Set<UUID> ids = new LinkedHashSet<>();
            for (int i = 0; i < members; i++) {
                ids.add(readUuid(in));
            }
            return Optional.of(new JourneyRecord(token, state, origin, distanceRecord, slackUsed,
                    budgetRemaining, lastJourneyStartedAt, lastInteractionAt, dimensionTransitionsUsed,
                    clusterId, Set.copyOf(ids)));
        } catch (IOException | RuntimeException corrupted) {
            // A truncated input (EOFException), a bad UTF string or a constructor check all land
            // here. Trailing bytes after the members are ignored.
            return Optional.empty();
        }
    }

    /**
     * The ordinal arrives as a signed byte, so values above 127 read back negative and are
     * rejected.
     */
    private static <E extends Enum<E>> E byOrdinal(byte ordinal, E[] values) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("no constant with ordinal " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * 16 bytes, most significant half first; readUuid reads the same order.
     */
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
