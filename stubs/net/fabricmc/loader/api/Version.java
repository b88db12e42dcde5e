package net.fabricmc.loader.api;

import java.util.Objects;

/** Stand-in for Fabric Loader's Version: the version string a mod declares. */
public final class Version {

    private final String friendly;

    public Version(String friendly) {
        this.friendly = Objects.requireNonNull(friendly, "friendly");
    }

    /** The version as written in fabric.mod.json. */
    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public String toString() {
        return friendly;
    }
}
