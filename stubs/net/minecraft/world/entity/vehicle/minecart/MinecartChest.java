package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartChest: a container minecart with 27 slots. */
public class MinecartChest extends AbstractMinecartContainer {
    public MinecartChest(Level level, double x, double y, double z) {
        super(level, x, y, z, 27);
    }
}
