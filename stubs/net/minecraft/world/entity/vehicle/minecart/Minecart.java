package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Minecart: the plain rideable minecart. */
public class Minecart extends AbstractMinecart {
    public Minecart(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
