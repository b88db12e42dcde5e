/*
 * Slot count is fixed by the constructor's size, every slot starts EMPTY, and an index outside 0
 * to size minus one throws ArrayIndexOutOfBoundsException.
 */
package net.minecraft.world.entity.vehicle.minecart;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's AbstractMinecartContainer: a minecart holding item stacks in slots. */
public abstract class AbstractMinecartContainer extends AbstractMinecart implements Container {
    private final ItemStack[] items;

    protected AbstractMinecartContainer(Level level, double x, double y, double z, int size) {
        super(level, x, y, z);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
