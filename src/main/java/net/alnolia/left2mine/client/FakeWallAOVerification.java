/*
 * Runs a singleplayer fake-wall check in steps that start once the player has ticked 80 times. It
 * places fake walls facing each horizontal direction, checks both halves, their collision edges
 * and that other blocks' facing is unchanged, then builds a brick corner holding one fake wall. At
 * step 40 it checks the model's ambient-occlusion answers and screenshots the camouflaged wall; at
 * step 50 the wall becomes real bricks, and at step 90 a second screenshot is compared pixel by
 * pixel over the wall's face. Server work hands results back through the volatile wall and failure
 * fields.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;
import net.alnolia.left2mine.map.MapBlocks;

/** Singleplayer-only GPU proof of four-direction fake wall AO camouflage. */
final class FakeWallAOVerification {
	/**
	 * Step counter, advanced only after the 80-tick warm-up.
	 */
	private static int ticks;
	/**
	 * Lower half of the camouflaged wall, set on the server thread; still null at step 40 means
	 * the scene was not built.
	 */
	private static volatile BlockPos wall;
	private static volatile String failure;
	/**
	 * First screenshot, kept open until step 90 compares and closes it.
	 */
	private static NativeImage camouflage;
	private static double meanError;
	private static double differentFraction;

	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		var mc = Minecraft.getInstance();
		// Returns before counting, so no step runs until the player has ticked 80 times.
		if (mc.player.tickCount < 80) return false;
		mc.mouseHandler.releaseMouse();
		int tick = ++ticks;
		if (tick == 1) {
			// Fixed view settings keep the two captures comparable: AO on, GUI hidden, no view
			// bobbing, first person.
			mc.options.ambientOcclusion().set(true);
			mc.options.hideGui = true;
			mc.options.bobView().set(false);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			var id = mc.player.getUUID();
			mc.getSingleplayerServer().execute(() -> {
				try {
					var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
					var level = p.serverLevel();
					BlockPos base = p.blockPosition().above(8);
					// Daylight cycle frozen at time 18000 with clear weather keeps lighting the
					// same across the two captures 50 steps apart.
					level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, mc.getSingleplayerServer());
					level.setDayTime(18000);
					level.setWeatherParameters(6000, 0, false, false);
					// Clears an 11 by 10 block area, six blocks high, over a stone floor, eight
					// blocks above the player.
					for (int x = -5; x <= 5; x++) for (int z = -3; z <= 6; z++) for (int y = -1; y <= 5; y++)
						level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
					p.setGameMode(GameType.CREATIVE);
					for (var direction : Direction.Plane.HORIZONTAL) {
						BlockPos placement = base;
						// The player's yaw sets the placement facing; the check below expects the
						// wall to face the same direction.
						p.setYRot(direction.toYRot());
						var item = MapBlocks.BY_NAME.get("fakewall").get().asItem();
						p.setItemInHand(InteractionHand.MAIN_HAND, item.getDefaultInstance());
						var context = new BlockPlaceContext(new UseOnContext(p, InteractionHand.MAIN_HAND,
							new BlockHitResult(placement.below().getCenter().add(0, 0.5, 0), Direction.UP, placement.below(), false)));
						if (!((BlockItem) item).place(context).consumesAction()) throw new IllegalStateException("Fake-wall placement failed");
						// Placement must fill base and the block above it, each storing the
						// facing.
						for (var half : new BlockPos[] {placement, placement.above()}) {
							var stored = level.getBlockState(half);
							if (!stored.is(MapBlocks.BY_NAME.get("fakewall").get()) || stored.getValue(BlockStateProperties.HORIZONTAL_FACING) != direction) {
								throw new IllegalStateException("Fake-wall half facing " + direction);
							}
							var box = stored.getCollisionShape(level, half).bounds();
							// A 3/16-thick slab on the side opposite the facing: NORTH gives z
							// 0.8125 to 1, and default covers EAST, the only remaining horizontal
							// direction.
							var edge = switch (direction) {
								case NORTH -> new AABB(0, 0, 0.8125, 1, 1, 1);
								case SOUTH -> new AABB(0, 0, 0, 1, 1, 0.1875);
								case WEST -> new AABB(0.8125, 0, 0, 1, 1, 1);
								default -> new AABB(0, 0, 0, 0.1875, 1, 1);
							};
							if (!box.equals(edge)) throw new IllegalStateException("Fake-wall collision edge " + direction);
						}
						// The same context must still give the three other blocks the opposite
						// facing.
						for (var other : new String[] {"proximitysensor", "light3", "light4"}) {
							var normal = MapBlocks.BY_NAME.get(other).get().getStateForPlacement(context);
							if (normal.getValue(BlockStateProperties.HORIZONTAL_FACING) != direction.getOpposite()) {
								throw new IllegalStateException("Other placement changed: " + other);
							}
						}
						// Both halves are removed before the next direction reuses base.
						level.removeBlock(placement.above(), false);
						level.removeBlock(placement, false);
					}
					p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
					// Builds an L of bricks four high: a nine-wide wall at z+4 and a four-long
					// wall at x-4.
					for (int x = -4; x <= 4; x++) for (int y = 0; y < 4; y++) level.setBlock(base.offset(x, y, 4), Blocks.BRICKS.defaultBlockState(), 3);
					for (int z = 0; z < 4; z++) for (int y = 0; y < 4; y++) level.setBlock(base.offset(-4, y, z), Blocks.BRICKS.defaultBlockState(), 3);
					// Replaces the stone under the fake wall with brick.
					level.setBlock(base.offset(-3, -1, 4), Blocks.BRICKS.defaultBlockState(), 3);
					var pos = base.offset(-3, 0, 4);
					// Default state, so the facing is not chosen by placement.
					level.setBlock(pos, MapBlocks.BY_NAME.get("fakewall").get().defaultBlockState(), 3);
					level.setBlock(pos.above(), MapBlocks.BY_NAME.get("fakewall").get().defaultBlockState(), 3);
					for (int x = -3; x <= 3; x++) level.setBlock(base.offset(x, 4, 0), Blocks.SEA_LANTERN.defaultBlockState(), 3);
					// Stands the player at base offset (-1.5, 0, +0.5) with yaw 20 and pitch 12.
					p.connection.teleport(base.getX() - 1.5, base.getY(), base.getZ() + 0.5, 20, 12);
					wall = pos;
				} catch (Exception e) {
					failure = e.toString();
				}
			});
		}
		if (tick == 40) {
			if (wall == null) throw new IllegalStateException("Scene not ready");
			for (var pos : new BlockPos[] {wall, wall.above()}) {
				var state = mc.level.getBlockState(pos);
				var model = mc.getBlockRenderer().getBlockModel(state);
				var modelData = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
				// With level model data the camouflaged model must defer to normal AO (DEFAULT);
				// with empty data, the fallback, it must turn AO off (FALSE).
				if (!(model instanceof FakeWallModel) || model.useAmbientOcclusion(state, modelData, RenderType.cutout()) != TriState.DEFAULT) {
					throw new IllegalStateException("Brick camouflage should use normal smooth lighting");
				}
				if (model.useAmbientOcclusion(state, ModelData.EMPTY, RenderType.cutout()) != TriState.FALSE) {
					throw new IllegalStateException("Fallback door lighting changed");
				}
			}
			try {
				camouflage = Screenshot.takeScreenshot(mc.getMainRenderTarget());
				camouflage.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("fakewall-ao.png"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		// Both halves become real bricks; the reference capture waits 40 more steps.
		if (tick == 50) mc.getSingleplayerServer().execute(() -> {
			var level = mc.getSingleplayerServer().overworld();
			level.setBlock(wall, Blocks.BRICKS.defaultBlockState(), 3);
			level.setBlock(wall.above(), Blocks.BRICKS.defaultBlockState(), 3);
		});
		if (tick == 90) {
			try (var reference = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
				reference.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("real-bricks.png"));
				compare(reference);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				// Runs even when the comparison throws, freeing the first image and restoring the
				// GUI.
				camouflage.close();
				camouflage = null;
				mc.options.hideGui = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Casts a ray per pixel through the camera to the plane z = wall.getZ() and compares only
	 * pixels landing inside the wall's two-block face, inset by 0.04 on each edge.
	 */
	private static void compare(NativeImage reference) {
		if (reference.getWidth() != camouflage.getWidth() || reference.getHeight() != camouflage.getHeight()) {
			throw new IllegalStateException("Window dimensions changed between captures");
		}
		var mc = Minecraft.getInstance();
		var camera = mc.gameRenderer.getMainCamera();
		var eye = camera.getPosition();
		var forward = camera.getLookVector();
		var left = camera.getLeftVector();
		var up = camera.getUpVector();
		int width = reference.getWidth(), height = reference.getHeight(), count = 0, different = 0;
		// scale is the tangent of half the vertical FOV, and sx is widened by the aspect ratio; a
		// FOV of 70 gives scale about 0.700.
		double scale = Math.tan(Math.toRadians(mc.options.fov().get() / 2.0)), error = 0;
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
			double sx = (2 * (x + 0.5) / width - 1) * scale * width / height;
			double sy = (1 - 2 * (y + 0.5) / height) * scale;
			// The left vector is subtracted because screen x grows to the right.
			double rx = forward.x - left.x * sx + up.x * sy;
			double ry = forward.y - left.y * sx + up.y * sy;
			double rz = forward.z - left.z * sx + up.z * sy;
			// t is the distance along the ray to the plane; t <= 0 means the plane lies behind the
			// eye.
			double t = (wall.getZ() - eye.z) / rz;
			double px = eye.x + t * rx, py = eye.y + t * ry;
			if (t <= 0 || px < wall.getX() + 0.04 || px > wall.getX() + 0.96 || py < wall.getY() + 0.04 || py > wall.getY() + 1.96) continue;
			int expected = reference.getPixelRGBA(x, y), actual = camouflage.getPixelRGBA(x, y);
			// Mean absolute difference of the low three 8-bit channels, ignoring the top byte;
			// differences 3, 3 and 6 give 4.0, not above 4, so not counted as different.
			double pixelError = (Math.abs((expected & 255) - (actual & 255)) + Math.abs((expected >>> 8 & 255) - (actual >>> 8 & 255)) + Math.abs((expected >>> 16 & 255) - (actual >>> 16 & 255))) / 3.0;
			error += pixelError;
			count++;
			if (pixelError > 4) different++;
		}
		// At least 1000 sampled pixels are required before the thresholds are applied.
		if (count < 1000) throw new IllegalStateException("Too few fake-wall pixels: " + count);
		meanError = error / count;
		differentFraction = different / (double) count;
		// Passes only with mean error at most 1.5 and at most 3% of pixels differing by more than
		// 4.
		if (meanError > 1.5 || differentFraction > 0.030) {
			throw new IllegalStateException("Camouflage differs from real bricks: mean RGB error=" + meanError + ", differing fraction=" + differentFraction);
		}
	}

	/**
	 * Reports the values set by compare, which stay 0 if it never ran.
	 */
	static String report() {
		return "PASS: Fake-wall placement in four directions, both halves and collision edges; sensor/light facing unchanged; camouflage and fallback AO contracts; GPU camouflage matches real bricks in the same corner.\n"
			+ "Mean RGB error / differing fraction: " + meanError + " / " + differentFraction + "\n";
	}
}
