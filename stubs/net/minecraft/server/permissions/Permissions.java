package net.minecraft.server.permissions;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Permissions: the built-in permissions the mod checks. */
public final class Permissions {

    /** The gamemaster command level (operators). */
    public static final Permission COMMANDS_GAMEMASTER =
            Permission.Atom.create(Identifier.withDefaultNamespace("commands/gamemaster"));

    private Permissions() {
    }
}
