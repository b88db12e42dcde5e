package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Stand-in for NeoForge's DeferredRegister: entries named up front whose suppliers run once, when
 * the {@link RegisterEvent} for its registry is posted on the mod bus it was registered to.
 */
public class DeferredRegister<T> {

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Set<String> names = new HashSet<>();
    /** One binder per entry: runs the supplier and resolves the holder. */
    private final List<Runnable> binders = new ArrayList<>();
    private boolean onBus;
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    /** A register for the registry with this key, naming entries in this namespace. */
    public static <T> DeferredRegister<T> create(
            ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** Names an entry whose value the supplier makes at registration. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries after RegisterEvent has been fired");
        }
        if (!names.add(name)) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        binders.add(() -> {
            I value = Objects.requireNonNull(supplier.get(),
                () -> "Registry object " + holder.getId() + " is null");
            if (value instanceof AttachmentType<?> type) {
                type.bindId(holder.getId());
            }
            holder.bind(value);
        });
        return holder;
    }

    /** Listens on the mod bus for this register's {@link RegisterEvent}. */
    public void register(IEventBus modBus) {
        if (onBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus");
        }
        onBus = true;
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (registered || !event.getRegistryKey().equals(registryKey)) {
            return;
        }
        registered = true;
        binders.forEach(Runnable::run);
    }
}
