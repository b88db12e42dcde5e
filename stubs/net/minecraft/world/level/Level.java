package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's Level: a dimension with its blocks by position and its game time. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Advanced once per tick by the level's owner. */
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract boolean isClientSide();

    /** The entities of {@code type} whose bounding box meets {@code box}. */
    public abstract <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box);

    /** AIR where nothing was set. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Host: puts {@code state} at {@code pos} (AIR clears it). */
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (state.is(Blocks.AIR)) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }
}
