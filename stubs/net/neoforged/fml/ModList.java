package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Stand-in for FML's ModList: the mods described by every {@code META-INF/neoforge.mods.toml}
 * on the context class loader, read afresh on each {@link #get()}.
 */
public final class ModList {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** Mod id to container, in class-path order; the first entry for an id wins. */
    private final Map<String, ModContainer> containers;

    private ModList(Map<String, ModContainer> containers) {
        this.containers = containers;
    }

    /** The mods on the current context class loader. */
    public static ModList get() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModList.class.getClassLoader();
        }
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> files = loader.getResources(MODS_TOML);
            while (files.hasMoreElements()) {
                for (Map<String, String> entry : readMods(files.nextElement())) {
                    String id = entry.get("modId");
                    if (id != null) {
                        found.putIfAbsent(id, new ModContainer(new Info(id,
                            entry.getOrDefault("displayName", id), entry.getOrDefault("version", "1"))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ModList(found);
    }

    /** The container of the mod with this id, if it is loaded. */
    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** The simple keys of each {@code [[mods]]} table in one file (a line parser, not full TOML). */
    private static List<Map<String, String>> readMods(URL file) throws IOException {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> current = null;
        String closing = null; // the delimiter of a multi-line string being skipped
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String text = line.trim();
                if (closing != null) {
                    closing = text.contains(closing) ? null : closing;
                } else if (text.startsWith("[")) {
                    current = text.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    if (current != null) {
                        mods.add(current);
                    }
                } else if (text.indexOf('=') > 0 && !text.startsWith("#")) {
                    String value = text.substring(text.indexOf('=') + 1).trim();
                    for (String quotes : new String[] {"\"\"\"", "'''"}) {
                        if (value.startsWith(quotes) && value.indexOf(quotes, 3) < 0) {
                            closing = quotes;
                        }
                    }
                    if (current != null && closing == null) {
                        current.put(text.substring(0, text.indexOf('=')).trim(), unquote(value));
                    }
                }
            }
        }
        return mods;
    }

    /** A quoted value's text, or a bare value up to any comment. */
    private static String unquote(String value) {
        if (value.startsWith("\"") || value.startsWith("'")) {
            int end = value.indexOf(value.charAt(0), 1);
            return end < 0 ? value.substring(1) : value.substring(1, end);
        }
        int comment = value.indexOf('#');
        return (comment < 0 ? value : value.substring(0, comment)).trim();
    }

    /** One mod's info as read from its file. */
    private record Info(String modId, String displayName, String version) implements IModInfo {

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Version getVersion() {
            return new Version(version);
        }
    }
}
