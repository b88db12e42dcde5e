/*
 * Tests bStats reporting through the NeoForge loader and through LoaderMetricsPlatform. The first
 * test starts and stops the server twice, then checks that the bStats config file exists and that
 * the notice was logged only once. The second test builds the platform over an AtomicReference
 * that holds no engine at first and is later set to engines built from YAML maps. It checks the
 * payload fields, then the chart values and reportingWanted after each swap, showing that they
 * read whichever engine is current.
 */
package io.github.weltavia.chunkcarts.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.weltavia.chunkcarts.TestServer;
import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;
import io.github.weltavia.chunkcarts.core.ConfigReader;
import io.github.weltavia.chunkcarts.loader.LevelTicketBackend;
import io.github.weltavia.chunkcarts.loader.LevelWorldQuery;
import io.github.weltavia.chunkcarts.loader.LoaderMetricsPlatform;
import io.github.weltavia.chunkcarts.loader.SystemClock;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bstats.MetricsBase;
import org.bstats.charts.CustomChart;
import org.bstats.json.JsonObjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The bStats file and notice through the NeoForge loader, the payload and charts through the platform. */
class ChunkCartsMetricsTest {

    private static final Logger LOG = LoggerFactory.getLogger("metrics-test");
    private static TestServer ts;

    @BeforeAll
    static void load() throws Exception {
        // Loads the NeoForge entry point before the world is built, so the starts and stops below
        // run its handlers.
        TestServer.neoForge(null);
        ts = TestServer.world(1);
    }

    @Test
    void writesBStatsFileAndShowsNoticeOnFirstRunOnly() throws Exception {
        for (int run = 0; run < 2; run++) {
            ts.server.start();
            ts.server.stop();
        }
        assertTrue(Files.isRegularFile(TestServer.gameDir().resolve("config/bStats/config.txt")));
        String notice = "ChunkCarts reports anonymous usage statistics to bStats";
        // split with limit -1 keeps empty trailing pieces, so a single occurrence of the notice
        // gives exactly 2 parts.
        assertEquals(2, TestServer.log().split(notice, -1).length, "one notice over two starts");
    }

    @Test
    void payloadAndChartsReadTheServerAndTheLiveEngine() throws Exception {
        AtomicReference<ChunkCartsEngine> engine = new AtomicReference<>();
        // engine::get is read on each call, so later set calls take effect without building a new
        // platform.
        MetricsPlatform platform = new LoaderMetricsPlatform(ts.server, engine::get, "NeoForge", "1.0.0", LOG);
        // With authentication off, the payload is expected to carry onlineMode 0.
        ts.server.setUsesAuthentication(false);
        JsonObjectBuilder json = new JsonObjectBuilder();
        ChunkCartsMetrics.appendPlatformData(json, platform);
        ChunkCartsMetrics.appendServiceData(json, platform);
        String payload = json.build().toString();
        for (String field : List.of("\"playerAmount\":1", "\"onlineMode\":0", "\"bukkitName\":\"NeoForge\"",
                "\"bukkitVersion\":\"NeoForge (MC: 1.21.11)\"", "\"pluginVersion\":\"1.0.0\"")) {
            assertTrue(payload.contains(field), payload);
        }

        // Not enabled in bStats' settings: MetricsBase schedules nothing, so nothing is sent.
        ChunkCartsMetrics metrics = ChunkCartsMetrics.start(
                new BStatsSettings("00000000-0000-0000-0000-000000000000", false, false, false, false, false), platform);
        // shutdown runs in finally, so the metrics instance is stopped even when an assertion
        // fails.
        try {
            // With no engine set, both charts report unknown and reporting is not wanted.
            assertEquals("departure_requirement=unknown enforcement=unknown", charts(metrics));
            assertFalse(platform.reportingWanted());
            engine.set(engine(Map.of()));
            // An empty map yields PLAYER_SEEN and STRICT, and reporting becomes wanted once an
            // engine is present.
            assertEquals("departure_requirement=PLAYER_SEEN enforcement=STRICT", charts(metrics));
            assertTrue(platform.reportingWanted());
            // metrics false turns reportingWanted off even though an engine is present.
            engine.set(engine(Map.of("enforcement", "PERMISSIVE", "departure-requirement", "NONE", "metrics", false)));
            assertEquals("departure_requirement=NONE enforcement=PERMISSIVE", charts(metrics));
            assertFalse(platform.reportingWanted());
        } finally {
            metrics.shutdown();
        }
    }

    /**
     * Each call builds a new engine with its own ticket backend from a YAML-style map read by
     * ConfigReader, over the shared test server.
     */
    private static ChunkCartsEngine engine(Map<String, Object> yaml) {
        LevelWorldQuery worlds = new LevelWorldQuery(ts.server);
        return new ChunkCartsEngine(ConfigReader.read(yaml).builder().build(), worlds,
                new LevelTicketBackend(worlds, LOG), new SystemClock());
    }

    /** Each chart's id and value as bStats would send them, sorted. */
    @SuppressWarnings("unchecked")
    private static String charts(ChunkCartsMetrics metrics) throws ReflectiveOperationException {
        // The charts are reached by reflection: the private base field of ChunkCartsMetrics, then
        // MetricsBase's customCharts set.
        Field base = ChunkCartsMetrics.class.getDeclaredField("base");
        Field charts = MetricsBase.class.getDeclaredField("customCharts");
        base.setAccessible(true);
        charts.setAccessible(true);
        // The no-op handler discards chart errors. The regex turns
        // {"chartId":"enforcement","data":{"value":"STRICT"}} into enforcement=STRICT, and sorting
        // removes any dependence on the set's iteration order.
        return ((Set<CustomChart>) charts.get(base.get(metrics))).stream()
                .map(chart -> chart.getRequestJsonObject((message, error) -> { }, false).toString()
                        .replaceAll("\\{\"chartId\":\"(\\w+)\",\"data\":\\{\"value\":\"(\\w+)\"}}", "$1=$2"))
                .sorted().collect(Collectors.joining(" "));
    }
}
