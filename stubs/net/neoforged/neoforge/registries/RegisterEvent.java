package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry; the host posts
 * one for each registry key it wants filled.
 */
public class RegisterEvent extends Event {

    private final ResourceKey<? extends Registry<?>> registryKey;

    /** The event for the registry with this key. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    /** The key of the registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }
}
