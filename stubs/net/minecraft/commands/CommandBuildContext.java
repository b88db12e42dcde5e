package net.minecraft.commands;

/** Stand-in for Minecraft's CommandBuildContext (the registry access handed to command registration); holds nothing. */
public final class CommandBuildContext {

    public CommandBuildContext() {
    }
}
