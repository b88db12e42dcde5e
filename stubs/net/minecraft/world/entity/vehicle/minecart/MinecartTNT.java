package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartTNT: a minecart with TNT. */
public class MinecartTNT extends AbstractMinecart {
    public MinecartTNT(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
