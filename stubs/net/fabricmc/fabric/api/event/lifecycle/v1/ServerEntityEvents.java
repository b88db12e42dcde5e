package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Stand-in for Fabric API's ServerEntityEvents: fired by a level when an entity enters or leaves it. */
public final class ServerEntityEvents {

    /** An entity was added to a level. */
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, level) -> {
        for (Load listener : listeners) {
            listener.onLoad(entity, level);
        }
    });

    /** An entity was removed from a level. */
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, level) -> {
        for (Unload listener : listeners) {
            listener.onUnload(entity, level);
        }
    });

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
