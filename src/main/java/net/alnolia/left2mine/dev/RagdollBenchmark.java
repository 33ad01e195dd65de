/*
 * Times ragdoll physics when the JVM is started with the matching system property. It builds 1 and
 * then 40 bodies around a given position and ticks every body 100 times. It then logs the median,
 * p95 and maximum cost per tick, along with how many collision shapes lie near the first body.
 */
package net.alnolia.left2mine.dev;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

public final class RagdollBenchmark {
	public static void run(ServerLevel level, BlockPos at) {
		// Boolean.getBoolean reads a JVM system property, so nothing runs unless the server is
		// launched with -Dleft2mine.ragdollBenchmark=true.
		if (!Boolean.getBoolean("left2mine.ragdollBenchmark")) {
			return;
		}
		var collisions = RagdollCollisions.in(level);
		for (var count : new int[] {1, 40}) {
			var bodies = new ArrayList<RagdollBody>();
			for (var i = 0; i < count; i++) {
				// Bodies are laid out in rows of four: i % 4 steps x by .15 and i / 4 steps z by
				// .1, so body 5 sits at +.15 x and +.1 z.
				bodies.add(new RagdollBody(
						new UUID(0, i), i % 8, at.getCenter().add(i % 4 * .15, 0, i / 4 * .1), i * 15,
						new Vec3(500, 10, 100)));
			}
			var samples = new long[100];
			var shapes = collisions.blocks(bodies.getFirst().bounds().inflate(2.5)).size();
			for (var tick = 0; tick < samples.length; tick++) {
				var started = System.nanoTime();
				for (var body : bodies) {
					body.tick(collisions);
				}
				samples[tick] = System.nanoTime() - started;
			}
			// Once the 100 samples are sorted, index 50 is the median, 95 is p95 and 99 is the
			// maximum. Dividing by 1_000_000.0 turns nanoseconds into milliseconds.
			Arrays.sort(samples);
			LogUtils.getLogger().info(
					"Ragdoll benchmark: {} bodies, {} nearby shapes, median {} ms, p95 {} ms, max {} ms",
					count, shapes, samples[50] / 1_000_000.0, samples[95] / 1_000_000.0, samples[99] / 1_000_000.0);
		}
	}

	private RagdollBenchmark() {}
}
