package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerStoppingEvent, posted on the game bus as the server begins to stop. */
public class ServerStoppingEvent extends Event {

    private final MinecraftServer server;

    /** The event for this server. */
    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }
}
