package io.github.weltavia.chunkcarts.loader;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;

/** The chunk ticket type used to hold chunks for journeys. */
public final class JourneyTicket {

    private static TicketType journeyTicket;

    private JourneyTicket() {
    }

    /** Null until {@link #register} has run. */
    public static TicketType get() {
        return journeyTicket;
    }

    public static void register() {
        // Registers chunkcarts:journey in the ticket-type registry and keeps the result for get().
        // Until this runs, get() returns null.
        journeyTicket = Registry.register(
                BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath(ChunkCarts.MOD_ID, "journey"),
                new TicketType(100L, 14));
    }
}
