package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's Command: the action a command node runs; returns the command result. */
@FunctionalInterface
public interface Command<S> {

    /** Runs the command for the parsed context. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
