/*
 * Runs a four-pass frame-time benchmark of ragdoll corpses. `tick` is called once per client tick
 * and `frame` once per rendered frame; they share the static fields below. The first tick saves
 * the VSync, frame-limit and corpse-limit options, then forces VSync off, a limit of 260 and 40
 * corpses. Each pass lasts 15 s, and `frame` records the gaps between frames after a 3 s warmup.
 * The passes run with an empty scene, 40 bodies without contacts, 40 bodies with contacts, and an
 * empty scene again. After the fourth pass the options are restored, the scene is emptied, the
 * report is written, and `tick` returns true.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollScene;
import net.alnolia.left2mine.ragdoll.RagdollSettings;

final class CorpseFpsVerification {
    /**
     * Milliseconds between consecutive frames in the current pass; cleared whenever a pass ends.
     */
    private static final List<Double> samples = new ArrayList<>();
    private static final StringBuilder report = new StringBuilder(
            "Fixed camera, uncapped, VSync off; EMPTY/40-NO-CONTACTS/40-CONTACTS/EMPTY; 3s warmup + 12s sampling each. Bodies respawn every 2s to keep physics active.\n");
    private static long start;
    private static long last;
    /**
     * -1 means not started, 0 to 3 are the running passes, and 4 means finished, after which
     * `frame` ignores calls.
     */
    private static int pass = -1;
    /**
     * Index of the 2 s cycle whose scene was last built; -1 forces a rebuild on the first tick of
     * a pass.
     */
    private static int respawn = -1;
    private static boolean vsync;
    private static int cap;
    private static int corpseLimit;

    static boolean tick(Vec3 origin) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        if (pass < 0) {
            vsync = mc.options.enableVsync().get();
            cap = mc.options.framerateLimit().get();
            corpseLimit = RagdollSettings.MAX_CORPSES.get();
            RagdollSettings.MAX_CORPSES.set(40);
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
            report.append("Resolution: ").append(mc.getWindow().getWidth()).append('x')
                    .append(mc.getWindow().getHeight()).append("; render distance: ")
                    .append(mc.options.renderDistance().get()).append('\n');
            start = now;
            pass = 0;
        }
        if (now - start >= 15_000_000_000L) {
            // The total is taken before sorting, and FPS is frames times 1000 over the total
            // milliseconds: 1200 frames summing to 12000 ms gives 100 FPS. With 1000 sorted
            // samples, the median, p95 and p99 are read at indices 500, 950 and 990.
            double total = samples.stream().mapToDouble(Double::doubleValue).sum();
            samples.sort(Double::compare);
            if (samples.isEmpty()) throw new IllegalStateException("No rendered frames");
            report.append(String.format(java.util.Locale.ROOT,
                    "Pass %d %s: frames=%d average FPS=%.1f median=%.3fms p95=%.3fms p99=%.3fms%n", pass + 1, label(),
                    samples.size(), samples.size() * 1000 / total, samples.get(samples.size() / 2),
                    samples.get(samples.size() * 95 / 100), samples.get(samples.size() * 99 / 100)));
            pass++;
            if (pass == 4) {
                mc.options.enableVsync().set(vsync);
                mc.options.framerateLimit().set(cap);
                RagdollSettings.MAX_CORPSES.set(corpseLimit);
                // Installing a fresh scene clears the last bodies before the report is written.
                RagdollClient.benchmarkScene(new RagdollScene());
                try {
                    Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport"))
                            .resolveSibling("corpse-fps.txt"), report);
                } catch (IOException failure) {
                    throw new IllegalStateException(failure);
                }
                return true;
            }
            samples.clear();
            start = now;
            // Zeroing `last` stops `frame` from recording one interval that spans the switch
            // between passes.
            last = 0;
            respawn = -1;
        }
        // A 15 s pass yields cycles 0 to 7, so bodies are respawned eight times per pass.
        int cycle = (int) ((now - start) / 2_000_000_000L);
        if (cycle != respawn) {
            respawn = cycle;
            RagdollScene scene = new RagdollScene(pass == 2);
            RagdollClient.benchmarkScene(scene);
            if (active()) {
                for (int i = 0; i < 40; i++) {
                    // The bodies form a grid five wide, with x from -0.7 to 0.7 by `i % 5`. Rows 0
                    // to 7 by `i / 5` raise y from 1 to 2.05. Depth is staggered by `i % 3`.
                    scene.add(new RagdollBody(new UUID(7, i), i % 8,
                            origin.add((i % 5 - 2) * 0.35, 1 + i / 5 * 0.15, 5 + i % 3 * 0.2),
                            i * 35, new Vec3(50, 0, 0)), mc.player.position(), 40);
                }
            }
        }
        // Checked on every tick, so any change to the body count outside this class fails the run
        // at once.
        if (RagdollClient.corpseCount() != (active() ? 40 : 0)) {
            throw new IllegalStateException("Benchmark body count changed");
        }
        return false;
    }

    private static boolean active() {
        return pass == 1 || pass == 2;
    }

    private static String label() {
        return pass == 1 ? "40 bodies, contacts off" : pass == 2 ? "40 bodies, contacts on" : "empty scene";
    }

    static void frame() {
        if (pass < 0 || pass >= 4) return;
        long now = System.nanoTime();
        // Frames are only sampled once a pass is 3 s old. `last` still advances during the warmup,
        // so the first sample is a whole frame gap.
        if (last != 0 && now - start >= 3_000_000_000L) samples.add((now - last) / 1_000_000.0);
        last = now;
    }

    private CorpseFpsVerification() {}
}
