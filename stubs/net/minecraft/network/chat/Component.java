package net.minecraft.network.chat;

import java.util.Objects;

/** Stand-in for Minecraft's chat Component: a plain literal text, compared by value. */
public final class Component {

    private final String text;

    private Component(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    /** A component holding {@code text} as is. */
    public static Component literal(String text) {
        return new Component(text);
    }

    /** The text. */
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component component && component.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
