package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

/** Stand-in for NeoForge's NeoForgeRegistries: the keys of NeoForge's own registries. */
public final class NeoForgeRegistries {

    private NeoForgeRegistries() {
    }

    /** Registry keys. */
    public static final class Keys {

        /** The entity/block attachment types. */
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {
        }
    }
}
