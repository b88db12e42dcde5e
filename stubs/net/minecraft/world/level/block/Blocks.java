package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Blocks: the few blocks hosts and tests use. */
public final class Blocks {
    public static final Block AIR = new Block(Identifier.withDefaultNamespace("air"));
    public static final Block STONE = new Block(Identifier.withDefaultNamespace("stone"));
    public static final Block RAIL = new Block(Identifier.withDefaultNamespace("rail"));
    public static final Block POWERED_RAIL = new Block(Identifier.withDefaultNamespace("powered_rail"));

    private Blocks() {
    }
}
