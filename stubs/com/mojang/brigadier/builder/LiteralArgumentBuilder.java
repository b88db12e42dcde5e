package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralArgumentBuilder: collects a literal, requirement, command and children. */
public class LiteralArgumentBuilder<S> {

    private final String literal;
    private Predicate<S> requirement = source -> true;
    private Command<S> command;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    /** A builder for the word {@code name}. */
    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** Only sources passing {@code requirement} can use the node (and so its children). */
    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** The command run when the typed line ends at this node. */
    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Adds a child word. */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    /** Builds the node with its children. */
    public LiteralCommandNode<S> build() {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, requirement, command);
        for (LiteralArgumentBuilder<S> child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}
