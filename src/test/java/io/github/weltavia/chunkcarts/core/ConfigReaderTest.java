/*
 * Checks that ConfigReader.read turns a parsed YAML map into a Config builder plus warnings, and
 * that parseDuration reads durations. An unreadable value keeps its default and warns, and so do
 * unknown keys, nested ones included, and a config-version above the supported one. The packaged
 * config.yml must produce the defaults with no warnings.
 */
package io.github.weltavia.chunkcarts.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

class ConfigReaderTest {

    @Test
    void unreadableOrUnknownKeysAndANewerVersionWarn() {
        // "two" can't be read as a number, and "loud" is an unknown key inside the stranded
        // section.
        var r = ConfigReader.read(Map.of("config-version", 2, "region-radius", "two", "bogus", 1,
                "stranded", Map.of("log", false, "loud", true)));
        Config c = r.builder().build();
        assertEquals(1, c.regionRadius()); // the default stands
        assertFalse(c.strandedLog());
        // One warning each: the newer version, the unreadable radius, 'bogus' and 'stranded.loud'.
        assertEquals(4, r.warnings().size());
        for (String part : List.of("config-version 2", "region-radius", "'bogus'", "'stranded.loud'")) {
            assertTrue(r.warnings().stream().anyMatch(w -> w.contains(part)), part);
        }
    }

    @Test
    void valuesAndSectionsAreRead() {
        // A bare number is read as seconds (90 gives 90 s), a string takes a suffix such as "20s",
        // and list entries are read as text, so 123 becomes "123".
        var r = ConfigReader.read(Map.of("enforcement", "permissive", "journey-cooldown", 90,
                "pause-tolerance", "20s",
                "cart-types", Map.of("normal", true, "chest", false, "tnt", true),
                "worlds", Map.of("mode", "allowlist", "list", List.of("overworld", 123)),
                "stranded", Map.of("notify-last-interactor", true)));
        assertEquals(List.of(), r.warnings());
        Config c = r.builder().build();
        assertEquals(EnforcementMode.PERMISSIVE, c.enforcement());
        assertEquals(Duration.ofSeconds(90), c.journeyCooldown());
        assertEquals(Duration.ofSeconds(20), c.pauseTolerance());
        assertEquals(Set.of(CartType.NORMAL, CartType.TNT), c.allowedCartTypes()); // resolve strips TNT
        assertEquals(WorldsMode.ALLOWLIST, c.worldsMode());
        assertEquals(Set.of("overworld", "123"), c.worldList());
        assertTrue(c.notifyLastInteractor());
        // A section that sets only some of its keys leaves the others at their defaults, so log
        // stays true.
        assertTrue(c.strandedLog());
    }

    @Test
    void parseDuration() {
        assertEquals(Duration.ofSeconds(15), ConfigReader.parseDuration("15s"));
        assertEquals(Duration.ofMinutes(10), ConfigReader.parseDuration("10m"));
        assertEquals(Duration.ofHours(1), ConfigReader.parseDuration("1h"));
        assertEquals(Duration.ofSeconds(90), ConfigReader.parseDuration("90"));
        // An unknown unit, a negative sign and a blank string are all rejected with
        // IllegalArgumentException.
        for (String bad : List.of("5d", "-5s", " ")) {
            assertThrows(IllegalArgumentException.class, () -> ConfigReader.parseDuration(bad), bad);
        }
    }

    @Test
    void packagedConfigFileIsTheDefaults() throws IOException {
        try (InputStream in = ConfigReaderTest.class.getResourceAsStream("/config.yml")) {
            // SafeConstructor keeps SnakeYAML to plain maps, lists and scalars, the form read
            // expects.
            Map<String, Object> yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            var r = ConfigReader.read(yaml);
            assertEquals(List.of(), r.warnings());
            assertEquals(Config.defaults().build(), r.builder().build());
        }
    }
}
