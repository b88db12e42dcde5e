package io.github.weltavia.chunkcarts.core;

/** Every supported minecart flavour. */
public enum CartType {
    /**
     * Departure checks only the lead's type against the config. Contacts join whatever their type.
     */
    NORMAL,
    CHEST,
    HOPPER,
    FURNACE,
    TNT,
    COMMAND_BLOCK,
    SPAWNER
}
