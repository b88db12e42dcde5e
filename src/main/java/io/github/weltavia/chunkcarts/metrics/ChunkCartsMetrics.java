package io.github.weltavia.chunkcarts.metrics;

import org.bstats.MetricsBase;
import org.bstats.charts.SimplePie;
import org.bstats.config.MetricsConfig;
import org.bstats.json.JsonObjectBuilder;

import java.io.File;
import java.io.IOException;

/**
 * The bStats-backed metrics reporting for ChunkCarts. Loaders call {@link #start} once the
 * server and engine exist, and {@link #shutdown} on stop.
 *
 * <p>Transport is the vendored {@link MetricsBase}.
 */
public final class ChunkCartsMetrics {

    /** ChunkCarts' bStats project id. */
    public static final int SERVICE_ID = 32934;

    /**
     * Reported under bStats' bukkit platform group, which is why appendPlatformData fills
     * bukkit-named fields on every loader.
     */
    private static final String BSTATS_PLATFORM = "bukkit"; // bStats' own platform group

    private final MetricsBase base;

    private ChunkCartsMetrics(MetricsBase base) {
        this.base = base;
    }

    /**
     * Reads the bStats settings from {@code config.txt} in {@code bStatsDir}.
     *
     * @throws IOException if the file cannot be created or read
     */
    public static BStatsSettings settingsFromFile(File bStatsDir) throws IOException {
        // firstRun is true only on the run that creates config.txt, so the disclosure notice
        // prints once per bStats directory.
        MetricsConfig config = new MetricsConfig(new File(bStatsDir, "config.txt"), true);
        return new BStatsSettings(
                config.getServerUUID(),
                config.isEnabled(),
                config.isLogErrorsEnabled(),
                config.isLogSentDataEnabled(),
                config.isLogResponseStatusTextEnabled(),
                !config.didExistBefore());
    }

    /**
     * Starts submission, printing the disclosure notice on first run.
     */
    public static ChunkCartsMetrics start(BStatsSettings settings, MetricsPlatform platform) {
        // Printed before and regardless of settings.enabled, so the notice appears even when the
        // file opts out.
        if (settings.firstRun()) {
            platform.info("ChunkCarts reports anonymous usage statistics to bStats (https://bstats.org). Nothing about players, worlds or addresses is sent. Opt out with `metrics: false` in the ChunkCarts config, or globally in bStats' own config file.");
        }

        // Two separate gates reach MetricsBase: settings.enabled from the bStats file and
        // platform::reportingWanted from the mod.
        MetricsBase base = new MetricsBase(
                BSTATS_PLATFORM,
                settings.serverUuid(),
                SERVICE_ID,
                settings.enabled(),
                builder -> appendPlatformData(builder, platform),
                builder -> appendServiceData(builder, platform),
                platform::submitOnServerThread,
                platform::reportingWanted,
                platform::warn,
                platform::info,
                settings.logErrors(),
                settings.logSentData(),
                settings.logResponseStatusText(),
                false);

        // Labels are method references, read from the platform each time chart data is gathered
        // rather than fixed at start.
        base.addCustomChart(new SimplePie("enforcement", platform::enforcement));
        base.addCustomChart(new SimplePie("departure_requirement", platform::departureRequirement));

        return new ChunkCartsMetrics(base);
    }

    /** Stops submission. */
    public void shutdown() {
        base.shutdown();
    }

    /** Server facts, via the loader's neutral reads (see {@link MetricsPlatform}). */
    static void appendPlatformData(JsonObjectBuilder builder, MetricsPlatform platform) {
        builder.appendField("playerAmount", platform.playerCount());
        // Sent as 1 or 0, not as a boolean.
        builder.appendField("onlineMode", platform.onlineMode() ? 1 : 0);
        // A software name S and version V give "S (MC: V)".
        builder.appendField("bukkitVersion", platform.serverSoftware() + " (MC: " + platform.minecraftVersion() + ")");
        builder.appendField("bukkitName", platform.serverSoftware());

        // OS and java specs — basic system details about the server.
        builder.appendField("javaVersion", System.getProperty("java.version"));
        builder.appendField("osName", System.getProperty("os.name"));
        builder.appendField("osArch", System.getProperty("os.arch"));
        builder.appendField("osVersion", System.getProperty("os.version"));
        builder.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }

    /** The mod-specific service data: just the mod's own version. */
    static void appendServiceData(JsonObjectBuilder builder, MetricsPlatform platform) {
        // The field is named pluginVersion even though it carries the mod's version.
        builder.appendField("pluginVersion", platform.modVersion());
    }
}
