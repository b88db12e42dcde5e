package io.github.weltavia.chunkcarts.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Server-owner configuration: one YAML file, {@code chunkcarts.yml}, in the config directory.
 *
 * <p>{@link #load} writes the packaged default file on first run. Any failure to write or read it falls back
 * to built-in defaults.
 */
public final class ConfigFile {

    private ConfigFile() {
    }

    /** The resolved path of {@code <configDir>/chunkcarts.yml}. */
    static Path path(Path configDir) {
        return configDir.resolve("chunkcarts.yml");
    }

    /**
     * Loads the file as a YAML mapping, creating the default file first if absent. An unreadable or
     * non-mapping file logs a warning and yields an empty map.
     */
    public static Map<String, Object> load(Logger log, Path configDir) {
        Path path = path(configDir);
        if (!Files.exists(path)) {
            writeDefault(path, log);
        }
        // Checked again because writeDefault reports failure only through the log.
        if (!Files.exists(path)) {
            // Writing the default failed; built-in defaults apply.
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // SafeConstructor builds only plain YAML types such as maps, lists and scalars. Custom
            // tags do not instantiate classes.
            Object parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            // An empty file parses as null, so it falls through to the warning and defaults.
            if (parsed instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> typed = (Map<String, Object>) map;
                return typed;
            }
            log.warn("{} is not a YAML mapping — using defaults.", path);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not read {} ({}) — using defaults. Fix the file and run "
                    + "/chunkcarts reload.", path, e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    /** Copies the packaged default to {@code path}. Failure is non-fatal — see {@link #load}. */
    private static void writeDefault(Path path, Logger log) {
        // The leading slash resolves from the jar root, not this class's package.
        try (InputStream packaged = ConfigFile.class.getResourceAsStream("/config.yml")) {
            if (packaged == null) {
                log.warn("No packaged config.yml in the mod jar — starting on built-in defaults.");
                return;
            }
            Files.createDirectories(path.getParent());
            // Without options, the copy fails if the file already exists. That is logged as a
            // write failure, and load then reads the existing file.
            Files.copy(packaged, path);
            log.info("Wrote default config to {}.", path);
        } catch (IOException e) {
            log.warn("Could not write {} ({}) — starting on built-in defaults.", path, e.getMessage());
        }
    }
}
