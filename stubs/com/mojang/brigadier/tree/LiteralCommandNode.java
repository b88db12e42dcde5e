package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode: one word of the command tree. */
public class LiteralCommandNode<S> {

    private final String name;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String name, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Whether {@code source} passes this node's requirement. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The child for {@code word}, or null. */
    public LiteralCommandNode<S> getChild(String word) {
        return children.get(word);
    }

    /** Adds {@code node}; a same-named child takes its command (if any) and merges its children. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (LiteralCommandNode<S> grandchild : node.children.values()) {
            existing.addChild(grandchild);
        }
    }
}
