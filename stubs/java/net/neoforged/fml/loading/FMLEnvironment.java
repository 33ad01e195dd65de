// Stand-in for NeoForge FMLEnvironment: only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the stand-in ModLoader (final in the real host, where the launcher decides it first). */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
