package net.minecraft.server.permissions;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Permission: something a command source may be granted. */
public interface Permission {

    /** A permission named by an identifier, compared by value. */
    record Atom(Identifier id) implements Permission {

        public Atom {
            Objects.requireNonNull(id, "id");
        }

        /** The permission named {@code id}. */
        public static Atom create(Identifier id) {
            return new Atom(id);
        }
    }
}
