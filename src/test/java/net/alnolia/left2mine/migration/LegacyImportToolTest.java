/*
 * Runs the legacy import tool's main method on save folders built by LegacyWorlds and checks what
 * it prints, the backup it writes and the files it leaves. One test prepares an old map and then
 * runs the tool on it a second time; the other feeds it saves it must refuse. run() captures
 * standard output around the call, and files() snapshots a save so each test can compare it byte
 * for byte before and after.
 */
package net.alnolia.left2mine.migration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class LegacyImportToolTest {
    @Test
    void preparesAnOldMapOnceAndKeepsItsFirstBackup() throws Exception {
        // The snapshot is taken before anything runs, so both the backup and the final files can
        // be compared with it.
        Path world = LegacyWorlds.oldMap("old-map");
        Map<String, byte[]> original = files(world);
        // Until it is prepared, the game may not data-fix the old map.
        assertThrows(IOException.class, () -> LegacyImportCoordinator.beforeDataFix(world));

        String printed = run(world.toString());
        assertTrue(printed.startsWith("Backup: ") && printed.contains("Ready for automatic conversion"), printed);
        // The first printed line names the backup file after the Backup: prefix.
        Path backup = Path.of(printed.lines().findFirst().orElseThrow().substring("Backup: ".length()));
        try (ZipFile zip = new ZipFile(backup.toFile())) {
            // Entries in the zip sit under the world's folder name, and their bytes equal the
            // originals.
            assertArrayEquals(original.get("level.dat"), zip.getInputStream(zip.getEntry("old-map/level.dat")).readAllBytes());
            assertArrayEquals(original.get("region/r.0.0.mca"),
                    zip.getInputStream(zip.getEntry("old-map/region/r.0.0.mca")).readAllBytes());
            assertNull(zip.getEntry("old-map/session.lock"));
        }
        // The record gives every dimension's chunk folder the old ids, air included.
        for (String folder : new String[] {"region", "DIM-1/region"}) {
            LegacyImportSession.Context context = LegacyImportSession.forRegionDirectory(world.resolve(folder));
            assertEquals(backup, context.backup());
            assertEquals(LegacyWorlds.BLOCKS, context.blocks());
            assertEquals(LegacyWorlds.ITEMS, context.items());
        }
        // After preparation, the data-fix check that threw before now passes.
        LegacyImportCoordinator.beforeDataFix(world);

        // A second run finds the record and keeps the first backup: no second copy is made.
        assertEquals(printed, run(world.toString()));
        try (var siblings = Files.list(world.getParent())) {
            assertEquals(1, siblings.filter(file -> file.getFileName().toString().startsWith("old-map_left2mine_backup_")).count());
        }
        Map<String, byte[]> after = files(world);
        // The tool adds one file to the save, left2mine_import.dat; with it removed, the file
        // names and every file's bytes match the snapshot.
        assertTrue(after.remove("left2mine_import.dat") != null);
        assertEquals(original.keySet(), after.keySet());
        original.forEach((name, bytes) -> assertArrayEquals(bytes, after.get(name), name));
    }

    @Test
    void refusesSavesItCannotImportAndLeavesThemAsTheyWere() throws Exception {
        assertEquals("Supply -PlegacyWorld=<disposable map copy>",
                assertThrows(IllegalArgumentException.class, () -> run()).getMessage());
        Path modern = LegacyWorlds.folder("refused-modern");
        // These are three saves the tool must refuse: one with a modern data version, one whose
        // tables hold only a vanilla block and no items, and an old map whose level.dat is cut to
        // half its length.
        LegacyWorlds.levelDat(modern, 3955, LegacyWorlds.BLOCKS, LegacyWorlds.ITEMS);
        Path vanilla = LegacyWorlds.folder("refused-vanilla");
        LegacyWorlds.levelDat(vanilla, 1343, Map.of(1, "minecraft:stone"), Map.of());
        Path damaged = LegacyWorlds.oldMap("refused-damaged");
        byte[] level = Files.readAllBytes(damaged.resolve("level.dat"));
        Files.write(damaged.resolve("level.dat"), java.util.Arrays.copyOf(level, level.length / 2));
        for (Path world : new Path[] {modern, vanilla, damaged}) {
            Map<String, byte[]> original = files(world);
            IOException refused = assertThrows(IOException.class, () -> run(world.toString()));
            // The damaged save is refused for its level.dat, and the other two are refused as not
            // being old maps of this mod.
            assertTrue(refused.getMessage().startsWith(world == damaged ? "Damaged level.dat" : "Not an old Left 2 Mine map"),
                    refused.getMessage());
            Map<String, byte[]> after = files(world);
            assertEquals(original.keySet(), after.keySet());
            original.forEach((name, bytes) -> assertArrayEquals(bytes, after.get(name), name));
            try (var siblings = Files.list(world.getParent())) {
                // No sibling whose name starts with the world's name and an underscore means no
                // backup was made.
                assertFalse(siblings.anyMatch(file -> file.getFileName().toString().startsWith(world.getFileName() + "_")));
            }
        }
    }

    /** Runs the tool as its command line does and returns what it printed. */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The capture stream flushes on each write, and the finally block restores the real output
        // even when main throws, which the refusal checks rely on.
        System.setOut(new PrintStream(printed, true));
        try {
            LegacyImportPrototype.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Every file of the save but the lock, by path inside it. */
    private static Map<String, byte[]> files(Path world) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (var walk = Files.walk(world)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes, so keys match names like region/r.0.0.mca whatever
                // the separator.
                String name = world.relativize(file).toString().replace('\\', '/');
                // session.lock is skipped, just as the backup leaves it out.
                if (!name.equals("session.lock")) files.put(name, Files.readAllBytes(file));
            }
        }
        return files;
    }
}
