package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartSpawner: a minecart with a mob spawner. */
public class MinecartSpawner extends AbstractMinecart {
    public MinecartSpawner(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
