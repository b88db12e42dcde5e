package net.minecraft.world.phys;

/** Stand-in for Minecraft's HitResult: where a player's use hit. */
public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }
}
