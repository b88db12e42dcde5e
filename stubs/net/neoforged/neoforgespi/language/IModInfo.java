package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge SPI's IModInfo: one {@code [[mods]]} entry of a neoforge.mods.toml. */
public interface IModInfo {

    /** The mod id. */
    String getModId();

    /** The human-readable name. */
    String getDisplayName();

    /** The version; its toString() is the version text. */
    Version getVersion();

    /** Stand-in for the artifact version NeoForge returns: the version text, printed as is. */
    record Version(String text) {

        @Override
        public String toString() {
            return text;
        }
    }
}
