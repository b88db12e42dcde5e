package net.minecraft.world.entity;

import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Stand-in for Minecraft's Entity: identity, level, position, motion and bounding box.
 * Attachments (both loaders') come from {@link AttachmentHolder}.
 */
public abstract class Entity extends AttachmentHolder implements AttachmentTarget {
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    /** An entity in {@code level} at (x, y, z); the level holds it once added with addFreshEntity. */
    protected Entity(Level level, double x, double y, double z) {
        this.level = level;
        this.position = new Vec3(x, y, z);
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Sets the UUID; only before the entity is added to a level. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(Math.floorDiv(blockPosition().getX(), 16), Math.floorDiv(blockPosition().getZ(), 16));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getBbWidth() {
        return 0.6f;
    }

    public float getBbHeight() {
        return 1.8f;
    }

    /** The box around the entity's feet position, {@link #getBbWidth} wide and {@link #getBbHeight} high. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity for good; its level fires the unload events. */
    public void discard() {
        if (removed) {
            return;
        }
        removed = true;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }

    /** Moves to (x, y, z) in {@code destination}; another level gets this same object (unload, then load). */
    public boolean teleportTo(ServerLevel destination, double x, double y, double z) {
        if (destination != level && level instanceof ServerLevel from) {
            from.removeEntity(this);
            level = destination;
            setPos(x, y, z);
            destination.addFreshEntity(this);
        } else {
            level = destination;
            setPos(x, y, z);
        }
        return true;
    }

    /** One tick of the entity's own motion; the level calls it in entity-ticking chunks only. */
    public void tick() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + position + "]";
    }
}
