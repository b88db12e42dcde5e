package net.minecraft.server.level;

/** Stand-in for Minecraft's TicketType: a ticket's timeout in ticks (0 = never) and flags. */
public record TicketType(long timeout, int flags) {
}
