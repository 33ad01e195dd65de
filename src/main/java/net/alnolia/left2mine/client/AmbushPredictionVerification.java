/*
 * Builds a temporary walled arena above the player and checks that InfectedPaths survivor routes
 * and AmbushRoutes ambush predictions behave as expected, returning a PASS string or throwing
 * IllegalStateException at the first failure. The arena blocks and the sessionNodes, activeList
 * and sessionGeneration fields are captured before the try block and written back in finally,
 * along with the player's position, so a failure mid-test still restores the world. Each route
 * query or prediction is preceded by InfectedPaths.clear so it starts from cleared path state
 * rather than whatever the previous query left.
 */
package net.alnolia.left2mine.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.AmbushRoutes;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

final class AmbushPredictionVerification {
	static String run(ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		var data = MapSavedData.get(level);
		Vec3 originalPlayer = p.position();
		List<BlockPos> oldSessionNodes = data.positions("sessionNodes");
		List<BlockPos> oldActive = data.positions("activeList");
		long oldGeneration = data.generation();

		BlockPos base = p.blockPosition().above(12);
		BlockPos farNode = base.offset(0, 0, 10);
		BlockPos localZombie = base.offset(0, 0, -10);
		// The snapshot spans y -1 to 4 across a 41 by 41 square, covering the floor, the air
		// layers, both walls and the ring later built around farNode, so finally can put back
		// every block this test touches.
		Map<BlockPos, BlockState> oldBlocks = new HashMap<>();
		for (BlockPos pos : BlockPos.betweenClosed(base.offset(-20, -1, -20), base.offset(20, 4, 20)))
			oldBlocks.put(pos.immutable(), level.getBlockState(pos));
		try {
			for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) {
				level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
				for (int y = 0; y < 5; y++)
					level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			}

			// Two walls block the straight path towards both nodes.
			for (int z : new int[] {-5, 5}) for (int x = -4; x <= 4; x++) for (int y = 0; y < 4; y++)
				level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
			// Both nodes are set inactive and listed in sessionNodes but not in activeList, making
			// them used nodes that are not currently active.
			for (BlockPos pos : List.of(farNode, localZombie)) {
				level.setBlock(pos, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), Block.UPDATE_ALL);
				((MapBlockEntity) level.getBlockEntity(pos)).edit(tag -> tag.putBoolean("active", false));
			}
			data.edit(tag -> {
				// Bumping the generation starts this test's own session; the later bump to
				// oldGeneration + 2 checks that a new generation clears the seen history.
				tag.putLong("sessionGeneration", oldGeneration + 1);
				MapSavedData.putPositions(tag, "sessionNodes", List.of(farNode, localZombie));
				MapSavedData.putPositions(tag, "activeList", List.of());
			});

			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
			// The Boomer is created but not added to the level; it only serves as the mob passed
			// to predict.
			var boomer = SpecialContent.TYPES.get(SpecialKind.BOOMER).get().create(level);
			boomer.setPos(base.getCenter().add(8, 0, 8));
			InfectedPaths.clear(level);
			var direct = InfectedPaths.survivorRoute(level, base, farNode);
			double directDistance = InfectedPaths.routeDistance(direct, base);
			double straightAtBase = Math.sqrt(base.distSqr(farNode));

			// Worked example: from base the straight distance to farNode is 10, and from three
			// blocks along X it is about 10.44, yet the route is shorter there because the end of
			// the wall at x = 4 is nearer.
			BlockPos justInsideDoor = base.offset(3, 0, 0);
			InfectedPaths.clear(level);
			var afterProgress = InfectedPaths.survivorRoute(level, justInsideDoor, farNode);
			double progressedDistance = InfectedPaths.routeDistance(afterProgress, justInsideDoor);
			double straightAfterProgress = Math.sqrt(justInsideDoor.distSqr(farNode));
			check(straightAfterProgress > straightAtBase && progressedDistance < directDistance,
					"A maze detour may increase straight-line distance while shortening the real survivor route");
			InfectedPaths.clear(level);
			// The look vector chooses the direction: +Z here must select farNode, and -Z below
			// must select localZombie.
			var forward = AmbushRoutes.predict(boomer, p, new Vec3(0, 0, 1));
			check(forward != null && forward.node().equals(farNode), "Unseen, already-used forward zombie node predicts the route");
			check(forward.intercept().distanceTo(p.position()) > 3 && forward.intercept().distanceTo(p.position()) < 12,
					"Intercept is on the near approach, not at the distant spawn");

			InfectedPaths.clear(level);
			var reverse = AmbushRoutes.predict(boomer, p, new Vec3(0, 0, -1));
			check(reverse != null && reverse.node().equals(localZombie), "Turning around changes the predicted route");

			// Face the node from just past it so that it is observed.
			p.teleportTo(level, farNode.getX() + 0.5, farNode.getY(), farNode.getZ() + 2.5, 180, 0);
			// The player stands 2.5 blocks past the node facing -Z at yaw 180, so observe records
			// it as seen; predict must then return null from base even though the node is out of
			// view.
			AmbushRoutes.clear(level); AmbushRoutes.observe(level);
			check(AmbushRoutes.seen(level, (MapBlockEntity) level.getBlockEntity(farNode)),
					"Seeing a used node records exploration independently of activeList");
			p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
			InfectedPaths.clear(level);
			check(AmbushRoutes.predict(boomer, p, new Vec3(0, 0, 1)) == null,
					"Previously seen ground stays excluded after it is hidden again");

			data.edit(tag -> tag.putLong("sessionGeneration", oldGeneration + 2));
			InfectedPaths.clear(level);
			check(AmbushRoutes.predict(boomer, p, new Vec3(0, 0, 1)) != null,
					"A new checkpoint activation resets exploration history");

			// Wall in the forward node so that it cannot be reached.
			for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0)
				for (int y = 0; y < 4; y++) level.setBlock(farNode.offset(x, y, z),
						Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
			// The stone ring just built surrounds farNode on all eight sides to a height of 4, so
			// no route can reach it and predict must return null.
			InfectedPaths.clear(level);
			check(AmbushRoutes.predict(boomer, p, new Vec3(0, 0, 1)) == null,
					"Unreachable unseen nodes cannot attract an ambush");
			return "PASS: maze-safe route progress, unseen used nodes, forward route and near intercept,"
					+ " direction reversal, persistent seen exclusion, checkpoint reset and unreachable-node rejection";
		} finally {
			// Node blocks are removed and the arena blocks are put back before session data is
			// restored.
			for (BlockPos pos : List.of(farNode, localZombie)) level.removeBlock(pos, false);
			oldBlocks.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
			data.edit(tag -> {
				tag.putLong("sessionGeneration", oldGeneration);
				MapSavedData.putPositions(tag, "sessionNodes", oldSessionNodes);
				MapSavedData.putPositions(tag, "activeList", oldActive);
			});
			// AmbushRoutes and InfectedPaths state is cleared after the session data is restored,
			// so nothing seen or computed in the arena carries over.
			AmbushRoutes.clear(level); InfectedPaths.clear(level);
			p.teleportTo(level, originalPlayer.x, originalPlayer.y, originalPlayer.z, 0, 0);
		}
	}
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
	private AmbushPredictionVerification() {}
}
