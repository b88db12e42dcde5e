package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's EntityEvent: the base of the entity events, here those with a level. */
public abstract class EntityEvent extends Event {

    private final Entity entity;
    private final Level level;

    protected EntityEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    /** The entity. */
    public Entity getEntity() {
        return entity;
    }

    /** The level. */
    public Level getLevel() {
        return level;
    }
}
