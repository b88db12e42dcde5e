package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartFurnace: a minecart with a furnace. */
public class MinecartFurnace extends AbstractMinecart {
    public MinecartFurnace(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
