package io.github.weltavia.chunkcarts.metrics;

/**
 * The environmental reads metrics need, supplied by each loader.
 */
public interface MetricsPlatform {

    /** Server software name for the {@code bukkitName}/{@code bukkitVersion} fields. */
    String serverSoftware();

    /** Minecraft version string, for the {@code bukkitVersion} field. */
    String minecraftVersion();

    /** Online player count for the {@code playerAmount} field. */
    int playerCount();

    /** Whether the server is in Minecraft authentication (online) mode. */
    boolean onlineMode();

    /** The mod's own version, for the {@code pluginVersion} service field. */
    String modVersion();

    /** Label for the {@code enforcement} chart. */
    String enforcement();

    /** Label for the {@code departure_requirement} chart. */
    String departureRequirement();

    /** Whether the mod wants reporting at all. */
    boolean reportingWanted();

    /** Runs {@code task} on the server thread. */
    void submitOnServerThread(Runnable task);

    /** Warning diagnostic. */
    void warn(String message, Throwable throwable);

    /** Info diagnostic (the one-time disclosure notice). */
    void info(String message);
}
