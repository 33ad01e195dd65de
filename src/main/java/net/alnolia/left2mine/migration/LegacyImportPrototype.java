/*
 * Command-line entry that takes exactly one world path, makes it absolute and normalised, and
 * prepares the import backup through the coordinator while holding the directory lock. The
 * try-with-resources block releases the lock after the backup path and status are printed, or on
 * failure.
 */
package net.alnolia.left2mine.migration;

import java.nio.file.Path;

import net.minecraft.util.DirectoryLock;

/** Prepares the import backup for a supplied map copy while holding its directory lock. */
public final class LegacyImportPrototype {
    private LegacyImportPrototype() { }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) throw new IllegalArgumentException("Supply -PlegacyWorld=<disposable map copy>");
        Path world = Path.of(args[0]).toAbsolutePath().normalize();
        try (DirectoryLock lock = DirectoryLock.create(world)) {
            LegacyImportSession.Context result = LegacyImportCoordinator.prepareLocked(world);
            System.out.println("Backup: " + result.backup());
            System.out.println("Ready for automatic conversion of mod data when chunks load.");
        }
    }
}
