package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for NeoForge's DeferredHolder: a registry entry's id, and its value once the
 * {@link DeferredRegister} that made it has run its suppliers.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {

    private final Identifier id;
    private T value;

    DeferredHolder(Identifier id) {
        this.id = id;
    }

    /** The registered value; throws IllegalStateException before registration. */
    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Trying to access unbound value: " + id);
        }
        return value;
    }

    /** The entry's id. */
    public Identifier getId() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
