package io.github.weltavia.chunkcarts.core;

/** How the configured world list selects the worlds enforcement applies to. */
public enum WorldsMode {
    /** Enforce everywhere except the listed worlds. */
    BLOCKLIST,
    /** Enforce only in the listed worlds. */
    ALLOWLIST
}
