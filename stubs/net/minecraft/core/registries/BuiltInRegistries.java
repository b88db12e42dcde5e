package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;

/** Stand-in for Minecraft's BuiltInRegistries: the registries the mod registers into. */
public final class BuiltInRegistries {
    public static final Registry<TicketType> TICKET_TYPE = new Registry<>(Registries.TICKET_TYPE);

    private BuiltInRegistries() {
    }
}
