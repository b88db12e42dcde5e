package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Block: a kind of block with one default state. */
public class Block {
    private final Identifier id;
    private final BlockState defaultState = new BlockState(this);

    public Block(Identifier id) {
        this.id = id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Identifier id() {
        return id;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
