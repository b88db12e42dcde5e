package net.minecraft.world;

/** Stand-in for Minecraft's InteractionResult: PASS lets the use go on, the others end it. */
public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS
}
