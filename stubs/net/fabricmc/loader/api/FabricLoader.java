package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader's FabricLoader: the mods are the {@code fabric.mod.json} files on the
 * context class path (read on each call), the game dir is the working directory unless the host
 * sets another.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();
    /** A string-valued "id", "name" or "version" entry; the first of each key counts. */
    private static final Pattern FIELD = Pattern.compile("\"(id|name|version)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private volatile Path gameDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The mod with {@code id}, if a fabric.mod.json on the class path declares it. */
    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /** Every mod declared on the class path, in class path order. */
    public List<ModContainer> getAllMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FabricLoader.class.getClassLoader();
        }
        List<ModContainer> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    ModContainer mod = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (mod != null) {
                        mods.add(mod);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** The game directory: the working directory unless {@link #setGameDir} chose another. */
    public Path getGameDir() {
        Path dir = gameDir;
        return dir != null ? dir : Path.of(System.getProperty("user.dir")).toAbsolutePath();
    }

    /** {@code <game dir>/config}. */
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** Stand-in only: the host picks the game directory ({@code null} goes back to the working directory). */
    public void setGameDir(Path dir) {
        gameDir = dir == null ? null : dir.toAbsolutePath().normalize();
    }

    /** A container for one fabric.mod.json text, or null when it has no id. */
    private static ModContainer parse(String json) {
        String id = null;
        String name = null;
        String version = null;
        Matcher field = FIELD.matcher(json);
        while (field.find()) {
            String value = unescape(field.group(2));
            switch (field.group(1)) {
                case "id" -> id = id == null ? value : id;
                case "name" -> name = name == null ? value : name;
                default -> version = version == null ? value : version;
            }
        }
        if (id == null) {
            return null;
        }
        return new ModContainer(new ModMetadata(id, name == null ? id : name,
                new Version(version == null ? "0.0.0" : version)));
    }

    /** Undoes the JSON escapes of quote, backslash and slash; others are kept as written. */
    private static String unescape(String text) {
        return text.replaceAll("\\\\([\"\\\\/])", "$1");
    }
}
