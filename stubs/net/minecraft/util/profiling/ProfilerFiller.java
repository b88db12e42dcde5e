package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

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

    /** The open sections, outermost first (host read-out). */
    public List<String> openSections() {
        List<String> open = new ArrayList<>(sections);
        Collections.reverse(open);
        return open;
    }
}
