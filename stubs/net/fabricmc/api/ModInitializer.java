package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the entry point the host calls once at load. */
@FunctionalInterface
public interface ModInitializer {

    /** Runs the mod's initialisation. */
    void onInitialize();
}
