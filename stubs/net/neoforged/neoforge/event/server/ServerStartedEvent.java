package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerStartedEvent, posted on the game bus once the server has started. */
public class ServerStartedEvent extends Event {

    private final MinecraftServer server;

    /** The event for this server. */
    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }
}
