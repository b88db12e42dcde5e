package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Stand-in for Minecraft's ServerChunkCache: the level's chunk tickets and the load levels they give.
 * A chunk's level is the lowest {@code 33 - radius + distance} over the tickets, and 31 within a player's
 * simulation distance; 31 or less is ENTITY_TICKING, 32 BLOCK_TICKING, 33 FULL, higher is not loaded.
 */
public class ServerChunkCache {
    /** Reported for chunks that nothing loads. */
    public static final int UNLOADED_LEVEL = 34;

    public final ChunkMap chunkMap = new ChunkMap();

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    /** One ticket; {@code remaining} counts down when its type has a timeout. */
    private static final class Ticket {
        final TicketType type;
        final ChunkPos pos;
        final int radius;
        long remaining;

        Ticket(TicketType type, ChunkPos pos, int radius) {
            this.type = type;
            this.pos = pos;
            this.radius = radius;
            this.remaining = type.timeout();
        }

        boolean matches(TicketType otherType, ChunkPos otherPos, int otherRadius) {
            return type == otherType && pos.equals(otherPos) && radius == otherRadius;
        }
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Adds a ticket, or restarts the timeout of the same one; the chunks it loads become generated. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (Ticket ticket : tickets) {
            if (ticket.matches(type, pos, radius)) {
                ticket.remaining = type.timeout();
                return;
            }
        }
        tickets.add(new Ticket(type, pos, radius));
        markGenerated(pos, radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.removeIf(ticket -> ticket.matches(type, pos, radius));
    }

    /** Once per server tick: counts the timeouts down, drops expired tickets, generates around players. */
    public void tick() {
        tickets.removeIf(ticket -> ticket.type.timeout() > 0 && --ticket.remaining <= 0);
        for (ServerPlayer player : level.players()) {
            markGenerated(player.chunkPosition(), simulationDistance());
        }
    }

    /** The chunk's load level (see the class doc), {@link #UNLOADED_LEVEL} when nothing loads it. */
    public int loadLevel(int cx, int cz) {
        int best = UNLOADED_LEVEL;
        for (ServerPlayer player : level.players()) {
            if (player.chunkPosition().getChessboardDistance(cx, cz) <= simulationDistance()) {
                best = Math.min(best, 31);
            }
        }
        for (Ticket ticket : tickets) {
            best = Math.min(best, 33 - ticket.radius + ticket.pos.getChessboardDistance(cx, cz));
        }
        return best;
    }

    public FullChunkStatus getFullStatus(int cx, int cz) {
        int loadLevel = loadLevel(cx, cz);
        if (loadLevel <= 31) {
            return FullChunkStatus.ENTITY_TICKING;
        }
        if (loadLevel == 32) {
            return FullChunkStatus.BLOCK_TICKING;
        }
        return loadLevel == 33 ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }

    /** Whether chunk (cx, cz) is loaded. */
    public boolean hasChunk(int cx, int cz) {
        return loadLevel(cx, cz) <= 33;
    }

    /** The loaded chunk, or null when it is not loaded. */
    public LevelChunk getChunkNow(int cx, int cz) {
        return hasChunk(cx, cz) ? new LevelChunk(this, new ChunkPos(cx, cz)) : null;
    }

    /** Host read-out: the number of tickets held. */
    public int ticketCount() {
        return tickets.size();
    }

    private int simulationDistance() {
        return level.getServer().getPlayerList().getSimulationDistance();
    }

    private void markGenerated(ChunkPos center, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunkMap.setGenerated(center.x + dx, center.z + dz);
            }
        }
    }
}
