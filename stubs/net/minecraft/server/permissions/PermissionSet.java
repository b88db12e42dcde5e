package net.minecraft.server.permissions;

import java.util.Objects;
import java.util.Set;

/** Stand-in for Minecraft's PermissionSet: what a command source has been granted. */
@FunctionalInterface
public interface PermissionSet {

    /** The console's set: it holds every permission. */
    PermissionSet ALL_PERMISSIONS = permission -> true;

    /** Whether {@code permission} is granted. */
    boolean hasPermission(Permission permission);

    /** A set answering from {@code granted}, read live (later grants and revocations count). */
    static PermissionSet of(Set<Permission> granted) {
        Objects.requireNonNull(granted, "granted");
        return granted::contains;
    }
}
