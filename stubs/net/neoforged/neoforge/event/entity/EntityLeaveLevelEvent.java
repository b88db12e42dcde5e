package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for NeoForge's EntityLeaveLevelEvent, posted on the game bus when an entity
 * is removed from a level.
 */
public class EntityLeaveLevelEvent extends EntityEvent {

    /** The event for this entity and level. */
    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity, level);
    }
}
