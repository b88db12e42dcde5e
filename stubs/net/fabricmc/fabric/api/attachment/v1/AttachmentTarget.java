package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

/**
 * Stand-in for Fabric API's AttachmentTarget (implemented by Minecraft's Entity): values live in
 * {@link #attachmentData()} in their codec-encoded form, so every write encodes and every read decodes.
 */
public interface AttachmentTarget {

    /** The saved attachment data: identifier string to codec-encoded value. */
    Map<String, Object> attachmentData();

    /** The decoded value of {@code type}, or null when absent; a failing codec throws. */
    default <A> A getAttached(AttachmentType<A> type) {
        Object encoded = attachmentData().get(type.identifier().toString());
        return encoded == null ? null : type.persistenceCodec().decode(encoded);
    }

    /**
     * Stores {@code value} encoded ({@code null} removes it); returns the previous value, or null
     * when there was none or it no longer decodes.
     */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        String key = type.identifier().toString();
        Object previous = value == null
                ? attachmentData().remove(key)
                : attachmentData().put(key, type.persistenceCodec().encode(value));
        if (previous == null) {
            return null;
        }
        try {
            return type.persistenceCodec().decode(previous);
        } catch (RuntimeException undecodable) {
            return null;
        }
    }
}
