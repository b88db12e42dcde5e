package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Stand-in for NeoForge's NeoForge class: holds the game event bus (the real bus). */
public final class NeoForge {

    /** The game event bus the server posts its events on. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
