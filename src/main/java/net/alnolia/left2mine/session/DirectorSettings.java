/*
 * Builds a config spec with a single boolean option for low-spec mode. checkInterval turns that
 * option into a spawn-location check interval of 5 ticks when the option is set and 2 ticks when
 * it is not.
 */
package net.alnolia.left2mine.session;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Global director tuning read from the mod config. */
public final class DirectorSettings {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue LOW_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LOW_SPEC = builder
                .comment("Low-spec director mode: check spawn locations every five ticks instead of two.")
                .define("lowSpecDirectorMode", false);
        SPEC = builder.build();
    }

    public static int checkInterval() {
        return LOW_SPEC.get() ? 5 : 2;
    }

    private DirectorSettings() {}
}
