/*
 * Maps a parsed YAML tree onto a Config.Builder that starts from the defaults. Each top-level key
 * goes through a Reader that checks the value's type and passes a usable value to the matching
 * builder setter. Otherwise the Reader adds a warning, and the default stays. The cart-types,
 * worlds and stranded sections are read by their own methods, and unknown keys are reported at
 * both levels. The builder comes back unresolved; the STRICT limits are applied only once the
 * caller builds it and calls Config.resolve().
 */
package io.github.weltavia.chunkcarts.core;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Lifts the YAML shape of {@code config.yml} into a {@link Config.Builder}, and
 * records a warning for anything it had to discard.
 *
 * <p>Nothing here throws. A value that cannot be used is dropped and the default
 * stands.
 */
public final class ConfigReader {

    /** The config-version this build understands. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * These names are shared by KNOWN and the section readers, so the top-level scan and the
     * section lookups cannot drift apart.
     */
    private static final String CART_TYPES = "cart-types";
    private static final String WORLDS = "worlds";
    private static final String STRANDED = "stranded";

    /**
     * Top-level keys that read() handles; any other top-level key draws a warning, so a key added
     * to read() must be added here too.
     */
    private static final Set<String> KNOWN = Set.of(
            "config-version", "enforcement", "departure-requirement", "journey-cooldown",
            "journey-budget-chunks", "progress-slack-chunks", "region-radius",
            "max-concurrent-journeys", "poll-interval-ticks", "min-speed", "min-tps",
            "pause-tolerance", "arrival-hold-ticks", "unload-hold", "metrics",
            CART_TYPES, WORLDS, STRANDED);

    /**
     * Only static entry points; no instances.
     */
    private ConfigReader() { }

    public record Result(Config.Builder builder, List<String> warnings) { }

    /**
     * The map must not be null, because its keys are scanned at the end. Every value is optional;
     * a missing key leaves the builder's default.
     */
    public static Result read(Map<String, Object> yaml) {
        Config.Builder builder = Config.defaults();
        List<String> warnings = new ArrayList<>();
        Reader r = new Reader(yaml, warnings);

        // The version is only checked, never stored. An older or missing version passes silently;
        // 2 warns, and reading still continues.
        r.integer("config-version", version -> {
            if (version > SCHEMA_VERSION) {
                warnings.add("config-version " + version + " is newer than this build"
                        + " understands (" + SCHEMA_VERSION + ")."
                        + " Reading it anyway; keys may have changed meaning.");
            }
        });

        // Enum values are matched case-insensitively, so "permissive" selects PERMISSIVE.
        r.enumValue("enforcement", EnforcementMode.class, builder::enforcement);
        r.enumValue("departure-requirement", DepartureRequirement.class, builder::departureRequirement);
        r.duration("journey-cooldown", builder::journeyCooldown);
        r.integer("journey-budget-chunks", builder::journeyBudgetChunks);
        r.integer("progress-slack-chunks", builder::progressSlackChunks);
        r.integer("region-radius", builder::regionRadius);
        r.integer("max-concurrent-journeys", builder::maxConcurrentJourneys);
        r.integer("poll-interval-ticks", builder::pollIntervalTicks);
        r.decimal("min-speed", builder::minSpeed);
        r.decimal("min-tps", builder::minTps);
        r.duration("pause-tolerance", builder::pauseTolerance);
        r.integer("arrival-hold-ticks", builder::arrivalHoldTicks);
        r.duration("unload-hold", builder::unloadHold);
        r.bool("metrics", builder::metrics);

        // section() returns null when the key is absent or is not a map, and each read method then
        // returns at once, leaving the builder's defaults.
        readCartTypes(r.section(CART_TYPES), warnings, builder);
        readWorlds(r.section(WORLDS), warnings, builder);
        readStranded(r.section(STRANDED), warnings, builder);

        // Only top-level keys are checked here; keys inside a section are checked by that
        // section's method.
        for (String key : yaml.keySet()) {
            if (!KNOWN.contains(key)) {
                warnings.add("Unrecognised config key '" + key + "'; ignoring."
                        + " Check the spelling against config.yml"
                        + " \u2014 a setting that does nothing is worse than an error.");
            }
        }
        // The builder is returned together with a fresh unmodifiable copy of the warnings.
        return new Result(builder, List.copyOf(warnings));
    }

    /**
     * Each cart type is its own boolean. When the section is present, a type that is not
     * switched on is not allowed.
     */
    private static void readCartTypes(Map<String, Object> section, List<String> warnings,
                                      Config.Builder builder) {
        // A null section means the key was absent or was not a map.
        if (section == null) {
            return;
        }
        Reader r = new Reader(section, warnings, CART_TYPES + ".");
        // The set starts empty, so a present section replaces the defaults entirely. Example:
        // cart-types with only chest: true allows CHEST alone, and normal, hopper and furnace are
        // off. tnt and command_block are accepted keys but are later stripped by Config.resolve();
        // CART_TYPE_KEYS has no spawner key, so "spawner" draws an unrecognised-key warning.
        Set<CartType> allowed = EnumSet.noneOf(CartType.class);
        // Map.of has no defined iteration order, which does not matter here because the result is
        // a set.
        CART_TYPE_KEYS.forEach((type, key) ->
                r.bool(key, on -> {
                    if (on) {
                        allowed.add(type);
                    }
                }));
        builder.allowedCartTypes(allowed);
        warnUnknown(section, CART_TYPE_KEYS.values(), CART_TYPES, warnings);
    }

    private static void readWorlds(Map<String, Object> section, List<String> warnings,
                                   Config.Builder builder) {
        if (section == null) {
            return;
        }
        Reader r = new Reader(section, warnings, WORLDS + ".");
        // A one-element array lets the lambda store the mode, since a lambda cannot assign a local
        // variable.
        WorldsMode[] mode = new WorldsMode[1];
        r.enumValue("mode", WorldsMode.class, m -> mode[0] = m);

        Set<String> list = new LinkedHashSet<>();
        // Entries are turned into text with String.valueOf, so a number 42 becomes "42" and a null
        // entry becomes "null"; duplicates collapse in the set.
        Object raw = section.get("list");
        if (raw instanceof List<?> entries) {
            for (Object entry : entries) {
                list.add(String.valueOf(entry));
            }
        } else if (raw != null) {
            warnings.add(WORLDS + ".list must be a list of world names; ignoring.");
        }
        // A missing or unreadable mode falls back to BLOCKLIST, and the list is always replaced,
        // even by an empty one. Example: mode: allowlist with no list gives ALLOWLIST over an
        // empty list, which disables every world.
        builder.worlds(mode[0] != null ? mode[0] : WorldsMode.BLOCKLIST, list);
        warnUnknown(section, List.of("mode", "list"), WORLDS, warnings);
    }

    private static void readStranded(Map<String, Object> section, List<String> warnings,
                                     Config.Builder builder) {
        if (section == null) {
            return;
        }
        Reader r = new Reader(section, warnings, STRANDED + ".");
        // Either key may be left out, and the builder default then stays.
        r.bool("log", builder::strandedLog);
        r.bool("notify-last-interactor", builder::notifyLastInteractor);
        warnUnknown(section, List.of("log", "notify-last-interactor"), STRANDED, warnings);
    }

    /**
     * Copies the known keys into a set for lookups. Each warning names the full path, such as
     * 'worlds.lists'.
     */
    private static void warnUnknown(Map<String, Object> section, Iterable<String> known,
                                    String path, List<String> warnings) {
        Set<String> recognised = new LinkedHashSet<>();
        known.forEach(recognised::add);
        for (String key : section.keySet()) {
            if (!recognised.contains(key)) {
                warnings.add("Unrecognised config key '" + path + "." + key + "'; ignoring.");
            }
        }
    }

    /**
     * Durations in the configuration are {@code <integer><unit>} where the unit is one
     * of {@code h}, {@code m} or {@code s}. A bare integer is taken as seconds.
     */
    public static Duration parseDuration(String text) {
        // Null and blank text are both treated as empty and rejected. Lower-casing makes "10M"
        // mean ten minutes.
        String value = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("empty duration");
        }
        // The last character is taken as the unit; if it is a digit, the whole text is the number.
        char unit = value.charAt(value.length() - 1);
        // Example: "15s" gives unit 's' and digits "15"; "90" gives unit '0' and digits "90"; "1
        // h" gives digits "1 ", which the trim below accepts.
        String digits = Character.isDigit(unit) ? value : value.substring(0, value.length() - 1);
        long amount;
        try {
            // Long.parseLong takes a leading sign, so "-5s" parses here and is rejected by the
            // negative check below, while "+5s" is accepted.
            amount = Long.parseLong(digits.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a duration: '" + text + "'", e);
        }
        if (amount < 0) {
            throw new IllegalArgumentException("negative duration: '" + text + "'");
        }
        return switch (unit) {
            case 'h' -> Duration.ofHours(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 's' -> Duration.ofSeconds(amount);
            // A digit as the last character means there was no unit, so the amount is seconds:
            // "90" gives 90 seconds. Any other character, as in "5d", is rejected.
            default -> Character.isDigit(unit)
                    ? Duration.ofSeconds(amount)
                    : throwUnit(text, unit);
        };
    }

    /**
     * Declared to return Duration so it can serve as a switch-expression arm; it always throws.
     */
    private static Duration throwUnit(String text, char unit) {
        throw new IllegalArgumentException(
                "unknown duration unit '" + unit + "' in '" + text + "'; use h, m or s");
    }

    /** Reads values out of one section, recording a warning and keeping the default when a value will not read. */
    private record Reader(Map<String, Object> map, List<String> warnings, String path) {

        /**
         * Top-level readers have an empty path; section readers use a prefix such as
         * "cart-types.", so warnings name the full key.
         */
        Reader(Map<String, Object> map, List<String> warnings) {
            this(map, warnings, "");
        }

        /**
         * intValue() drops any fraction, so 12.9 becomes 12 without a warning.
         */
        void integer(String key, Consumer<Integer> sink) {
            number(key, "a whole number", n -> sink.accept(n.intValue()));
        }

        void decimal(String key, Consumer<Double> sink) {
            number(key, "a number", n -> sink.accept(n.doubleValue()));
        }

        /**
         * A null value, from an absent key or an explicit YAML null, is skipped silently and the
         * default stays. Only a value of the wrong type warns.
         */
        private void number(String key, String expected, Consumer<Number> sink) {
            Object raw = map.get(key);
            if (raw == null) {
                return;
            }
            if (raw instanceof Number n) {
                sink.accept(n);
            } else {
                warn(key, expected);
            }
        }

        /**
         * Only a real Boolean is accepted; a quoted string such as "true" is not a Boolean and
         * draws the warning.
         */
        void bool(String key, Consumer<Boolean> sink) {
            Object raw = map.get(key);
            if (raw == null) {
                return;
            }
            if (raw instanceof Boolean b) {
                sink.accept(b);
            } else {
                warn(key, "true or false");
            }
        }

        void duration(String key, Consumer<Duration> sink) {
            Object raw = map.get(key);
            if (raw == null) {
                return;
            }
            try {
                // String.valueOf lets a bare YAML number through, so 30 reads as 30 seconds.
                sink.accept(parseDuration(String.valueOf(raw)));
            } catch (IllegalArgumentException e) {
                warn(key, "a duration like 15s, 10m or 1h");
            }
        }

        <E extends Enum<E>> void enumValue(String key, Class<E> type,
                                           Consumer<E> sink) {
            Object raw = map.get(key);
            if (raw == null) {
                return;
            }
            try {
                // The text is trimmed and upper-cased before lookup, so " allowlist " selects
                // ALLOWLIST. Enum.valueOf throws IllegalArgumentException for any other name,
                // which is caught below.
                sink.accept(Enum.valueOf(type, String.valueOf(raw).trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // The warning lists every constant name, such as "enforcement must be one of
                // STRICT, PERMISSIVE; using the default instead."
                warn(key, "one of " + String.join(", ", names(type)));
            }
        }

        /**
         * The cast assumes the nested map has string keys; the key types are not checked.
         */
        @SuppressWarnings("unchecked")
        Map<String, Object> section(String key) {
            Object raw = map.get(key);
            if (raw == null) {
                return null;
            }
            if (raw instanceof Map<?, ?> m) {
                return (Map<String, Object>) m;
            }
            // A scalar or list where a section belongs warns and returns null, so the caller keeps
            // its defaults.
            warn(key, "a section");
            return null;
        }

        private static <E extends Enum<E>> List<String> names(Class<E> type) {
            return Arrays.stream(type.getEnumConstants()).map(Enum::name).toList();
        }

        /**
         * The path prefix makes nested warnings name the full key, such as "stranded.log must be
         * true or false; using the default instead."
         */
        private void warn(String key, String expected) {
            warnings.add(path + key + " must be " + expected + "; using the default instead.");
        }
    }

    /** The key under {@code cart-types} for each cart type that can be named there. */
    private static final Map<CartType, String> CART_TYPE_KEYS = Map.of(
            CartType.NORMAL, "normal",
            CartType.CHEST, "chest",
            CartType.HOPPER, "hopper",
            CartType.FURNACE, "furnace",
            CartType.TNT, "tnt",
            CartType.COMMAND_BLOCK, "command_block");
}
