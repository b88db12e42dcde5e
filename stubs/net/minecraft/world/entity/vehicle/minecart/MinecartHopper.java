package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartHopper: a container minecart with 5 slots. */
public class MinecartHopper extends AbstractMinecartContainer {
    public MinecartHopper(Level level, double x, double y, double z) {
        super(level, x, y, z, 5);
    }
}
