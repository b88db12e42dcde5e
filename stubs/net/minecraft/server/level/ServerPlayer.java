package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Stand-in for Minecraft's ServerPlayer: a named player with granted permissions, kept chat messages, and the
 * two uses the mod hears about (right-click on an entity, item used on a block), each firing both loaders' events.
 */
public class ServerPlayer extends Player {
    private final String name;
    private final Set<Permission> permissions = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();

    /** A player named {@code name} in {@code level}; its UUID is the offline-mode one derived from the name. */
    public ServerPlayer(ServerLevel level, String name, double x, double y, double z) {
        super(level, x, y, z);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Keeps the message (see {@link #getMessages}) and prints it. */
    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[to " + name + "] " + message.getString());
    }

    /** Host read-out: the texts of the system messages received, oldest first. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** Host: grants {@code permission} to this player. */
    public void grantPermission(Permission permission) {
        permissions.add(permission);
    }

    /** A command source for this player: its granted permissions, output to its system messages. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(name, PermissionSet.of(permissions), this::sendSystemMessage);
    }

    /** Host: right-click on {@code target}; fires Fabric's use-entity callback and NeoForge's EntityInteract. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker()
                .interact(this, level(), hand, target, new EntityHitResult(target, target.position()));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        return result;
    }

    /**
     * Host: uses the held item on the block at {@code pos} (hit on its top face); fires Fabric's use-block
     * callback and NeoForge's RightClickBlock, then, if Fabric passed, a minecart item used on a rail places
     * its cart there (added to the level in this tick) and the stack shrinks by one.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos) {
        ServerLevel level = level();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.125, pos.getZ() + 0.5), pos);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(this, level, hand, hit);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, hand, pos, hit));
        ItemStack stack = getItemInHand(hand);
        if (result != InteractionResult.PASS || !(stack.getItem() instanceof MinecartItem item)
                || !level.getBlockState(pos).is(BlockTags.RAILS)) {
            return result;
        }
        AbstractMinecart cart = item.createCart(level, pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5);
        level.addFreshEntity(cart);
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
