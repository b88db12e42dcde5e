package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's AttachmentType: an identifier and the codec its values are kept in. */
public final class AttachmentType<A> {

    private final Identifier identifier;
    private final Codec<A> persistenceCodec;

    AttachmentType(Identifier identifier, Codec<A> persistenceCodec) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
    }

    public Identifier identifier() {
        return identifier;
    }

    public Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }
}
