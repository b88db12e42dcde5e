package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's EntityJoinLevelEvent, posted on the game bus when an entity
 * is added to a level.
 */
public class EntityJoinLevelEvent extends Event {

    private final Entity entity;
    private final Level level;

    /** The event for this entity and level. */
    public EntityJoinLevelEvent(Entity entity, Level level) {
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
