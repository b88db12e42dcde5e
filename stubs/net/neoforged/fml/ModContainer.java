package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for FML's ModContainer: one loaded mod, described by its mod info. */
public class ModContainer {

    private final IModInfo modInfo;

    /** A container for the given mod info. */
    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    /** The mod's metadata. */
    public IModInfo getModInfo() {
        return modInfo;
    }
}
