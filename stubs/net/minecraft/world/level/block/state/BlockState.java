package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's BlockState: a block (no properties). */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** Whether the block belongs to {@code tag}. */
    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean is(Block other) {
        return block == other;
    }

    @Override
    public String toString() {
        return "BlockState{" + block.id() + "}";
    }
}
