package io.github.weltavia.chunkcarts.metrics;

/**
 * The bStats-relevant settings, handed to
 * {@link ChunkCartsMetrics#start(BStatsSettings, MetricsPlatform)}.
 *
 * @param serverUuid              bStats' per-server identifier
 * @param enabled                 whether metrics are opted in at all
 * @param logErrors               whether to log error messages during submission
 * @param logSentData             verbose debug logging of the assembled payload
 * @param logResponseStatusText   verbose debug logging of submission responses
 * @param firstRun                {@code true} when the config was just created — the signal to print
 *                                the one-time disclosure notice
 */
public record BStatsSettings(String serverUuid, boolean enabled, boolean logErrors,
                             boolean logSentData, boolean logResponseStatusText, boolean firstRun) {
}
