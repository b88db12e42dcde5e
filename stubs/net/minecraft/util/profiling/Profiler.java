package net.minecraft.util.profiling;

/** Stand-in for Minecraft's Profiler: gives the current thread's profiler. */
public final class Profiler {

    private static final ThreadLocal<ProfilerFiller> CURRENT = ThreadLocal.withInitial(ProfilerFiller::new);

    private Profiler() {
    }

    /** This thread's profiler. */
    public static ProfilerFiller get() {
        return CURRENT.get();
    }
}
