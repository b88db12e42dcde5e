package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Registries: the keys of the registries the mod names. */
public final class Registries {
    /**
     * Only two registry keys exist here; Minecraft's Registries declares one for each built-in
     * registry.
     */
    public static final ResourceKey<Registry<TicketType>> TICKET_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("ticket_type"));
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));

    private Registries() {
    }
}
