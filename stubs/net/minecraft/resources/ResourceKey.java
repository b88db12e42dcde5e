package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in for Minecraft's ResourceKey: a value's identifier together with its registry's, equal by value. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** The key naming a registry itself. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    /** The key of {@code id} inside the registry named by {@code registry}. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key
                && registry.equals(key.registry) && identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
