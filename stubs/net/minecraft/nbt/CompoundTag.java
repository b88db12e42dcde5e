package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's CompoundTag: named string values only. */
public class CompoundTag {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    /** The string under {@code key}, or {@code fallback} when absent. */
    public String getStringOr(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    @Override
    public String toString() {
        return strings.toString();
    }
}
