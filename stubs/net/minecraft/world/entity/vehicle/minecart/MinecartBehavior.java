package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.server.level.ServerLevel;

/** Stand-in for Minecraft's MinecartBehavior: the cart's speed limit. */
public class MinecartBehavior {
    /** Vanilla's default minecart speed limit: 8 blocks per second at 20 ticks per second. */
    private static final double BLOCKS_PER_SECOND = 8.0;

    /** Blocks per tick. */
    public double getMaxSpeed(ServerLevel level) {
        return BLOCKS_PER_SECOND / 20.0;
    }
}
