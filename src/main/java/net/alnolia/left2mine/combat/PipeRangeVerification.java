/*
 * Drives a client-side, tick-by-tick check of the pipe-bomb lure goal in a singleplayer world,
 * where tick() is called once per client tick and returns true once the run has passed. Counting
 * starts only after the player has been in the world 80 ticks. At step 1 the server builds a flat
 * corridor and spawns an AI-less infected at its start and a thrown bomb 30 blocks down it. At
 * step 15 every goal assertion runs on the server thread, and at step 30 the client confirms those
 * assertions finished. A failure on the server is stored in a shared field and rethrown on the
 * client at the next call.
 */
package net.alnolia.left2mine.combat;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class PipeRangeVerification {
	/**
	 * These fields are written on the server thread and read on the client; failure and done are
	 * volatile so the client sees the server's result, and mob, bomb and base hold values only
	 * once the tick-1 server task has run.
	 */
	private static int ticks; private static volatile String failure; private static volatile boolean done; private static CommonInfected mob; private static ThrownWeapon bomb; private static BlockPos base;

	public static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		Minecraft mc = Minecraft.getInstance();
		if (mc.player.tickCount < 80) return false;
		int tick = ++ticks;
		if (tick == 1) server(p -> {
			ServerLevel level = p.serverLevel();
			base = p.blockPosition().above(10);
			// Clears a 55 by 5 by 5 box from x -2 to 52 with a stone floor at y -1, so the bomb
			// can be placed as far as 51.5 blocks away with open sight.
			for (int x = -2; x <= 52; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y <= 3; y++)
				level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
			mob = CombatContent.COMMON.get().create(level);
			mob.setNoAi(true);
			mob.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			level.addFreshEntity(mob);
			bomb = ThrownWeapon.thrown(level, p, true);
			bomb.setPos(base.getX() + 30.5, base.getY(), base.getZ() + 0.5);
			bomb.setDeltaMovement(Vec3.ZERO);
			level.addFreshEntity(bomb);
		});
		if (tick == 15) {
			check(mc.level.getEntity(bomb.getId()) instanceof ThrownWeapon, "Distant bomb tracked by client");
			server(p -> {
				ServerLevel level = p.serverLevel();
				PipeBombLureGoal goal = new PipeBombLureGoal(mob);
				check(goal.canUse(), "Visible bomb at 30 blocks");
				goal.start(); goal.tick();
				check(!mob.getNavigation().isDone(), "Goal starts navigation toward distant bomb");
				// Builds a full-width stone wall at x 5, between the mob at x 0 and the bomb at x
				// 30.
				for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++) level.setBlock(base.offset(5, y, z), Blocks.STONE.defaultBlockState(), 3);
				check(!mob.hasLineOfSight(bomb), "Cover blocks bomb sight");
				// Expects sight memory to hold for exactly 60 checks after the wall goes up and to
				// fail on the 61st, which is tested on the next line.
				for (int i = 0; i < 60; i++) {
					check(goal.canContinueToUse(), "Short sight memory");
				}
				check(!goal.canContinueToUse(), "Sight memory expires");
				goal.stop();
				check(!goal.canUse(), "Cannot acquire unseen distant bomb");
				bomb.setPos(base.getX() + 10.5, base.getY(), base.getZ() + 0.5);
				check(goal.canUse(), "Nearby bomb attracts through cover");
				goal.start();
				for (int i = 0; i < 65; i++) check(goal.canContinueToUse(), "Nearby cover does not expire lure");
				goal.stop();
				for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++) level.removeBlock(base.offset(5, y, z), false);
				bomb.setPos(base.getX() + 50.5, base.getY(), base.getZ() + 0.5);
				check(goal.canUse(), "Visible bomb at follow-range boundary");
				bomb.setPos(base.getX() + 51.5, base.getY(), base.getZ() + 0.5);
				check(!goal.canUse(), "Beyond follow range excluded");
				mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(20.0);
				bomb.setPos(base.getX() + 30.5, base.getY(), base.getZ() + 0.5);
				check(!goal.canUse(), "Uses follow attribute rather than fixed 50");
				bomb.setPos(base.getX() + 10.5, base.getY(), base.getZ() + 0.5);
				mob.setRemainingFireTicks(20);
				check(!goal.canUse(), "Burn panic retains priority");
				mob.clearFire();
				check(goal.canUse(), "Lure resumes after fire");
				goal.start(); bomb.discard();
				check(!goal.canContinueToUse(), "Dead bomb ends lure");
				goal.stop(); mob.discard(); done = true;
			});
		}
		if (tick == 30) { check(done, "Server lure checks complete"); return true; }
		return false;
	}
	private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception e) { failure = e.toString(); }
		});
	}
}
