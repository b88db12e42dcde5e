package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartCommandBlock: a minecart with a command block. */
public class MinecartCommandBlock extends AbstractMinecart {
    public MinecartCommandBlock(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
