package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's TagKey: a named tag that here also knows its members (the game keeps them in the registry). */
public final class TagKey<T> {
    private final Identifier location;
    private final Set<T> members;

    private TagKey(Identifier location, Set<T> members) {
        this.location = location;
        this.members = members;
    }

    /** A tag holding exactly {@code members}. */
    @SafeVarargs
    public static <T> TagKey<T> of(Identifier location, T... members) {
        return new TagKey<>(location, Set.of(members));
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
