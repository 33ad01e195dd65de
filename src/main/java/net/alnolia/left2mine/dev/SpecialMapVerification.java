/*
 * Verifies in two phases, across a process restart, that an imported map keeps its session,
 * specials and director state. System properties supply the report path, the phase and the source
 * map. start must run before tick, because it fills the shared static state. In the first phase,
 * tick starts a session, spawns and records one frozen special per kind, and queues specials. In
 * the second phase, tick checks that all of this survived the reload and that restart and stop
 * clear it. finish writes a result marker and halts the server.
 */
package net.alnolia.left2mine.dev;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SpecialDirector;

public final class SpecialMapVerification {
	private static Path output;
	private static String phase;
	private static CompoundTag report;
	/**
	 * Counts post-tick events, and the checks wait until the 40th one. It stops counting once
	 * finished is set, because of the short-circuit in tick.
	 */
	private static int ticks;
	private static boolean finished;

	public static void start(ServerStartedEvent event) {
		var server = event.getServer();
		output = Path.of(System.getProperty("left2mine.specialMapVerification.report"));
		phase = System.getProperty("left2mine.specialMapVerification.phase");
		try {
			var source = Path.of(System.getProperty("left2mine.specialMapVerification.source")).toRealPath();
			// toRealPath resolves both paths before comparing them, so the run is refused when the
			// running world is the source map itself. A missing path throws and is also reported
			// through finish.
			check(!source.equals(server.getWorldPath(LevelResource.ROOT).toRealPath()),
					"Requires a disposable map copy");
			// The second phase reads first.nbt next to its own report path. This works only if the
			// first phase's report path was named first.nbt.
			report = phase.equals("first") ? new CompoundTag() : NbtIo.readCompressed(
					output.resolveSibling("first.nbt"), NbtAccounter.unlimitedHeap());
			var level = server.overworld();
			var spawn = MapSavedData.get(level).position("spawn");
			for (var x = -1; x <= 1; x++) {
				for (var z = -1; z <= 1; z++) {
					var pos = spawn.offset(x * 16, 0, z * 16);
					// Offsets of -16, 0 and +16 on x and z cover the 3x3 chunks around spawn.
					// Shifting right by 4 turns a block coordinate into a chunk coordinate, and
					// getChunkAt loads each chunk right away.
					level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, true);
					level.getChunkAt(pos);
				}
			}
		} catch (Exception e) {
			finish(server, e);
		}
	}

	public static void tick(ServerTickEvent.Post event) {
		if (finished || ++ticks < 40) {
			return;
		}
		var server = event.getServer();
		var level = server.overworld();
		var data = MapSavedData.get(level);
		try {
			if (phase.equals("first")) {
				check(level.getBlockEntity(data.position("spawn")) instanceof MapBlockEntity,
						"Legacy player-spawn node converted");
				// Any running session is stopped first, so the start below always begins a new
				// one.
				if (data.inGame()) {
					GameSessions.stop(level);
				}
				GameSessions.start(level, 3, false);
				check(data.inGame(), "Imported map starts through normal session lifecycle");
				report.putInt("seed", data.seed());
				var ids = new ListTag();
				var index = 0;
				for (var kind : SpecialKind.values()) {
					var mob = SpecialContent.TYPES.get(kind).get().create(level);
					// Kinds are spaced two blocks apart, starting four blocks west of spawn and
					// three blocks up. Index 0 goes to -4, and index 3 goes to +2.
					var pos = data.position("spawn").offset(index++ * 2 - 4, 3, 0);
					mob.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
					mob.setNoAi(true);
					mob.setNoGravity(true);
					mob.setPersistenceRequired();
					// Health is set to half of kind.health and saved as a float, so the second
					// phase can compare the reloaded value exactly.
					mob.setHealth((float) kind.health / 2);
					check(level.addFreshEntity(mob), "Add " + kind);
					var saved = new CompoundTag();
					saved.putUUID("uuid", mob.getUUID());
					saved.putString("kind", kind.name());
					saved.putFloat("health", mob.getHealth());
					ids.add(saved);
				}
				report.put("specials", ids);
				SpecialDirector.queue(level, "smoker");
				SpecialDirector.queue(level, "tank");
				data.edit(t -> {
					t.putBoolean("readyToSpecial", true);
					t.putBoolean("readyToBoss", true);
				});
			} else {
				// A matching seed shows that the same session was restored, not a new one.
				check(data.inGame() && data.seed() == report.getInt("seed"), "Session survives process restart");
				for (var entry : report.getList("specials", Tag.TAG_COMPOUND)) {
					var saved = (CompoundTag) entry;
					var entity = level.getEntity(saved.getUUID("uuid"));
					check(entity instanceof SpecialInfected, "Reloaded " + saved.getString("kind"));
					var mob = (SpecialInfected) entity;
					check(mob.kind.name().equals(saved.getString("kind")) && mob.getHealth() == saved.getFloat("health")
									&& mob.managed(), "Preserved kind, health and session ownership");
					// A victimId of -1 means no victim is held after the reload.
					check(mob.victimId() == -1, "No stale victim after reload");
				}
				var state = data.configuration();
				var queue = state.getList("lurkingSpecialList", Tag.TAG_COMPOUND);
				// Order matters here: smoker must come before tank, just as they were queued in
				// the first phase.
				check(queue.size() == 2 && queue.getCompound(0).getString("name").equals("smoker")
						&& queue.getCompound(1).getString("name").equals("tank"),
						"Special queue order survives reload");
				check(state.getBoolean("readyToSpecial") && state.getBoolean("readyToBoss"),
						"Director readiness survives reload");
				GameSessions.restart(level);
				for (var entry : report.getList("specials", Tag.TAG_COMPOUND)) {
					// After the restart, every recorded UUID must resolve to no entity.
					check(level.getEntity(((CompoundTag) entry).getUUID("uuid")) == null, "Restart clears old special");
				}
				check(data.configuration().getList("lurkingSpecialList", Tag.TAG_COMPOUND).isEmpty(),
						"Restart clears queued specials");
				GameSessions.stop(level);
				check(!data.inGame(), "Imported map stops cleanly");
			}
			finish(server, null);
		} catch (Exception e) {
			finish(server, e);
		}
	}

	private static void check(boolean ok, String message) {
		if (!ok) {
			// The exception is caught in start or tick and passed to finish, which writes the
			// message to the .failure file.
			throw new IllegalStateException(message);
		}
	}

	private static void finish(MinecraftServer server, Exception error) {
		finished = true;
		try {
			// halt sits in the finally block, so the server stops even when a file cannot be
			// written.
			Files.createDirectories(output.getParent());
			if (error != null) {
				Files.writeString(output.resolveSibling(output.getFileName() + ".failure"), error.toString());
				error.printStackTrace();
			} else {
				// The world is saved before the report is written, so the second phase loads the
				// state that the first phase set up.
				server.saveEverything(false, true, true);
				NbtIo.writeCompressed(report, output);
				Files.writeString(output.resolveSibling(output.getFileName() + ".success"),
						"PASS: special map " + phase + " (session, five special types, queue, readiness, restart cleanup).");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			server.halt(false);
		}
	}

	private SpecialMapVerification() {}
}
