package io.github.weltavia.chunkcarts.core;

/** The two enforcement modes. */
public enum EnforcementMode {

    /** The default. The STRICT limits are applied. */
    STRICT,

    /**
     * Minecarts remain usable as chunk loaders and the STRICT limits are not applied.
     * Selecting this logs a warning and is never the default.
     */
    PERMISSIVE
}
