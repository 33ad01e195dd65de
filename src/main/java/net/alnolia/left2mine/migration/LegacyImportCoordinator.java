/*
 * Wraps legacy import preparation with a timing log, and stops vanilla data-fixing of a candidate
 * legacy map that has no import session record.
 */
package net.alnolia.left2mine.migration;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;

public final class LegacyImportCoordinator {
    private LegacyImportCoordinator() { }

    public static LegacyImportSession.Context prepareLocked(Path world) throws IOException {
        long started = System.nanoTime();
        LegacyImportSession.Context result = LegacyImportSession.prepareLocked(world);
        // Elapsed time is measured in nanoseconds and divided by 1,000,000 to log milliseconds.
        com.mojang.logging.LogUtils.getLogger().info("Legacy map backup ready in {} ms: {}. " +
                "Mod data will convert as chunks load.", (System.nanoTime() - started) / 1_000_000, result.backup());
        return result;
    }

    /** Refuses to data-fix a legacy map that has no import backup yet. */
    public static void beforeDataFix(Path world) throws IOException {
        // A map with an existing session record passes, and so does a map that isn't a legacy
        // candidate; only a candidate without a session throws.
        if (LegacyImportSession.read(world) != null) return;
        if (!LegacyWorldReader.isCandidate(world)) return;
        throw new IOException("Open this map normally to create its Left 2 Mine import backup before upgrading.");
    }
}
