package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerTickEvent; the server posts {@link Post} at the end of each tick. */
public abstract class ServerTickEvent extends Event {

    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    /** The ticking server. */
    public MinecraftServer getServer() {
        return server;
    }

    /** Posted after the server's tick. */
    public static class Post extends ServerTickEvent {

        /** The event for this server's tick. */
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
