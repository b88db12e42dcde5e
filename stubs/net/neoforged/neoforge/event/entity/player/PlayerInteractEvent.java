package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's PlayerInteractEvent: a player using a hand on something. */
public abstract class PlayerInteractEvent extends Event {

    private final Player player;
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        this.player = player;
        this.hand = hand;
    }

    /** The acting player. */
    public Player getEntity() {
        return player;
    }

    /** The player's level. */
    public Level getLevel() {
        return player.level();
    }

    /** What the player holds in the hand used. */
    public ItemStack getItemStack() {
        return player.getItemInHand(hand);
    }

    /** Posted when a player right-clicks an entity. */
    public static class EntityInteract extends PlayerInteractEvent {

        private final Entity target;

        /** The event for this player, hand and clicked entity. */
        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        /** The clicked entity. */
        public Entity getTarget() {
            return target;
        }
    }

    /** Posted when a player right-clicks a block. */
    public static class RightClickBlock extends PlayerInteractEvent {

        private final BlockPos pos;
        private final BlockHitResult hitVec;

        /** The event for this player, hand, clicked block and hit. */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand);
            this.pos = pos;
            this.hitVec = hitVec;
        }

        /** The clicked block's position. */
        public BlockPos getPos() {
            return pos;
        }

        /** Where the click hit. */
        public BlockHitResult getHitVec() {
            return hitVec;
        }
    }
}
