package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's MinecartItem: an item that places a minecart of its kind on a rail. */
public class MinecartItem extends Item {
    /** Builds the cart this item places. */
    @FunctionalInterface
    public interface CartFactory {
        AbstractMinecart create(Level level, double x, double y, double z);
    }

    private final CartFactory factory;

    public MinecartItem(Identifier id, CartFactory factory) {
        super(id);
        this.factory = factory;
    }

    /** A new cart of this item's kind at (x, y, z), not yet added to the level. */
    public AbstractMinecart createCart(Level level, double x, double y, double z) {
        return factory.create(level, x, y, z);
    }
}
