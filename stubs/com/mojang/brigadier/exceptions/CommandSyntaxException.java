package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException: a line that names no usable command. */
public class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
