package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for NeoForge's EntityJoinLevelEvent, posted on the game bus when an entity
 * is added to a level.
 */
public class EntityJoinLevelEvent extends EntityEvent {

    /** The event for this entity and level. */
    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity, level);
    }
}
