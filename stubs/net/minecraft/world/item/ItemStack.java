package net.minecraft.world.item;

/** Stand-in for Minecraft's ItemStack: an item and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** AIR when empty. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /** 0 when empty. */
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    /** Takes {@code amount} from the stack (the EMPTY stack stays empty). */
    public void shrink(int amount) {
        if (this != EMPTY) {
            count -= amount;
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
