package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for NeoForge's AttachmentHolder (Minecraft's Entity extends it): attached data keyed by
 * the type's id string, each value kept in its codec-encoded form (as is when not serialized).
 */
public class AttachmentHolder {

    private final Map<String, Object> attachments = new LinkedHashMap<>();

    /** The live map of id string to encoded value: the holder's saved attachment data. */
    public Map<String, Object> attachmentData() {
        return attachments;
    }

    /** Whether data of this type is attached. */
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(key(type));
    }

    /** The attached data; the type's default is attached first when there is none. */
    public <T> T getData(AttachmentType<T> type) {
        String key = key(type);
        if (!attachments.containsKey(key)) {
            T value = type.defaultValue();
            attachments.put(key, encode(type, value));
            return value;
        }
        return decode(type, attachments.get(key));
    }

    /** Attaches the value; returns the previous one, or null. */
    public <T> T setData(AttachmentType<T> type, T value) {
        Objects.requireNonNull(value, "Attachment data must not be null");
        return decode(type, attachments.put(key(type), encode(type, value)));
    }

    /** Detaches the data; returns it, or null when there was none. */
    public <T> T removeData(AttachmentType<T> type) {
        return decode(type, attachments.remove(key(type)));
    }

    private static String key(AttachmentType<?> type) {
        if (type.id() == null) {
            throw new IllegalStateException("Attachment type is not registered");
        }
        return type.id().toString();
    }

    private static <T> Object encode(AttachmentType<T> type, T value) {
        return type.codec() == null ? value : type.codec().encode(value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T decode(AttachmentType<T> type, Object encoded) {
        if (encoded == null) {
            return null;
        }
        return type.codec() == null ? (T) encoded : type.codec().decode((Map<String, Object>) encoded);
    }
}
