package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Item: a kind of item, known by its identifier. */
public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
