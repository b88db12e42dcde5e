/*
 * Only these five items exist here, none registered, unlike Minecraft's Items, which declares and
 * registers every vanilla item.
 */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;

/** Stand-in for Minecraft's Items: the few items hosts and tests use. */
public final class Items {
    public static final Item AIR = new Item(Identifier.withDefaultNamespace("air"));
    public static final Item DIAMOND = new Item(Identifier.withDefaultNamespace("diamond"));
    public static final Item COBBLESTONE = new Item(Identifier.withDefaultNamespace("cobblestone"));
    public static final MinecartItem MINECART =
            new MinecartItem(Identifier.withDefaultNamespace("minecart"), Minecart::new);
    public static final MinecartItem CHEST_MINECART =
            new MinecartItem(Identifier.withDefaultNamespace("chest_minecart"), MinecartChest::new);

    private Items() {
    }
}
