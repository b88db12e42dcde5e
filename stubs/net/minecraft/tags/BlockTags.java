package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Stand-in for Minecraft's BlockTags: the block tags the mod asks about. */
public final class BlockTags {
    public static final TagKey<Block> RAILS =
            TagKey.of(Identifier.withDefaultNamespace("rails"), Blocks.RAIL, Blocks.POWERED_RAIL);

    private BlockTags() {
    }
}
