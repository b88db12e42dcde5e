package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Stand-in for FML's FMLPaths: the game directory (the working directory unless the host sets
 * one with {@link #loadAbsolutePaths}) and its {@code config} directory.
 */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** Set by the host; null means the working directory. */
    private static volatile Path gameDir;

    /** Host-facing: makes {@code gameDir} the game directory for every path. */
    public static void loadAbsolutePaths(Path gameDir) {
        FMLPaths.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** This path, absolute. */
    public Path get() {
        Path root = gameDir != null ? gameDir : Path.of(System.getProperty("user.dir"));
        return this == GAMEDIR ? root : root.resolve("config");
    }
}
