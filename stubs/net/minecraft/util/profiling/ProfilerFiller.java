package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for Minecraft's ProfilerFiller: keeps the stack of pushed section names. */
public final class ProfilerFiller {

    private final Deque<String> sections = new ArrayDeque<>();

    ProfilerFiller() {
    }

    /** Enters the section {@code name}. */
    public void push(String name) {
        sections.push(name);
    }

    /** Leaves the innermost section; IllegalStateException when none is open. */
    public void pop() {
        if (sections.isEmpty()) {
            throw new IllegalStateException("pop() without a matching push()");
        }
        sections.pop();
    }
}
