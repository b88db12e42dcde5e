package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's AbstractMinecart: each tick (in an entity-ticking chunk) it moves by its delta,
 * at most its behaviour's max speed, while a rail lies at or under the block it moves into; else it stops.
 */
public abstract class AbstractMinecart extends Entity {
    private final MinecartBehavior behavior = new MinecartBehavior();

    protected AbstractMinecart(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public MinecartBehavior getBehavior() {
        return behavior;
    }

    @Override
    public float getBbWidth() {
        return 0.98f;
    }

    @Override
    public float getBbHeight() {
        return 0.7f;
    }

    @Override
    public void tick() {
        Vec3 delta = getDeltaMovement();
        double speed = delta.length();
        if (speed == 0 || !(level() instanceof ServerLevel level)) {
            return;
        }
        double maxSpeed = behavior.getMaxSpeed(level);
        Vec3 next = position().add(speed > maxSpeed ? delta.scale(maxSpeed / speed) : delta);
        BlockPos into = BlockPos.containing(next.x, next.y, next.z);
        if (level.getBlockState(into).is(BlockTags.RAILS) || level.getBlockState(into.below()).is(BlockTags.RAILS)) {
            setPos(next.x, next.y, next.z);
        } else {
            setDeltaMovement(Vec3.ZERO);
        }
    }
}
