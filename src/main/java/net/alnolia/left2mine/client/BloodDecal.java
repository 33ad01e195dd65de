/*
 * Builds a blood decal as flat quads laid on block surfaces around a centre point. The constructor
 * collects the visible blocks in a 2.4-block cube and projects each collision box onto the chosen
 * sides. Each face is cut along the edges of all nearby boxes, and a piece is kept only if a ray
 * from the centre's side first hits exactly that face of that block, so covered parts are dropped.
 * UVs map a 2-by-2 area around the centre onto the texture, and building stops at 96 faces.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.combat.ImpactSurfaces;

final class BloodDecal {
	static final int LIFETIME = 900;
	/**
	 * The stored block and state let the renderer hide a face once its block changes, and a to d
	 * are the world corners in winding order.
	 */
	record Face(BlockPos block, BlockState state, Direction normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1) {
	}

	final Vec3 center;
	final int texture;
	final List<Face> faces = new ArrayList<>();
	/**
	 * The half-size of 1.2 serves both the block search and frustum culling.
	 */
	final AABB bounds;
	int age;
	/**
	 * When set, selects single-side mode with a much tighter distance window.
	 */
	private final Direction impactSide;

	BloodDecal(Level level, Vec3 center, int texture, boolean floor) {
		this(level, center, texture, floor, null);
	}

	BloodDecal(Level level, Vec3 center, Direction impactSide) {
		this(level, center, 0, false, impactSide);
	}

	private BloodDecal(Level level, Vec3 center, int texture, boolean floor, Direction impactSide) {
		this.impactSide = impactSide;
		this.center = center;
		this.texture = texture;
		this.bounds = new AABB(center.subtract(1.2, 1.2, 1.2), center.add(1.2, 1.2, 1.2));
		record Surface(BlockPos pos, BlockState state, List<AABB> boxes) {
		}
		ArrayList<Surface> surfaces = new ArrayList<>();
		ArrayList<AABB> nearbyBoxes = new ArrayList<>();
		for (BlockPos cursor : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
			BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
			if (!level.hasChunkAt(cursor)) {
				continue;
			}
			BlockState state = level.getBlockState(cursor);
			// Invisible blocks are skipped, so their boxes also never cut faces.
			if (state.getRenderShape() == RenderShape.INVISIBLE) {
				continue;
			}
			BlockPos pos = cursor.immutable();
			// The shape boxes are block-local and are moved to world coordinates.
			List<AABB> boxes = ImpactSurfaces.shape(state, level, pos).toAabbs().stream()
				.map(box -> box.move(pos)).toList();
			surfaces.add(new Surface(pos, state, boxes));
			nearbyBoxes.addAll(boxes);
		}
		for (Surface surface : surfaces) {
			for (AABB box : surface.boxes()) {
				if (impactSide != null) {
					project(level, surface.pos(), surface.state(), box, nearbyBoxes, impactSide);
				} else {
					if (floor) {
						project(level, surface.pos(), surface.state(), box, nearbyBoxes, Direction.UP);
					}
					for (Direction side : Direction.Plane.HORIZONTAL) {
						project(level, surface.pos(), surface.state(), box, nearbyBoxes, side);
					}
				}
				// Building stops at 96 faces, checked both here and per piece in project.
				if (faces.size() >= 96) {
					return;
				}
			}
		}
	}

	/**
	 * Starts at 0.85 and falls linearly to 0 at LIFETIME, e.g. an age of 450 gives 0.425; the
	 * clamp keeps ages past LIFETIME at zero.
	 */
	static float opacity(float age) {
		return 0.85f * Math.clamp(1f - age / LIFETIME, 0f, 1f);
	}

	private void project(Level level, BlockPos pos, BlockState state, AABB box, List<AABB> boxes, Direction side) {
		int n = side.getAxis().ordinal();
		// n is the normal axis (X=0, Y=1, Z=2), and u and v are the in-plane axes: Z and Y for X,
		// X and Z for Y, X and Y for Z.
		int u = n == 0 ? 2 : 0, v = n == 1 ? 2 : 1;
		double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ}, origin = {center.x, center.y, center.z};
		int sign = side.getAxisDirection().getStep();
		// The plane is the box face on this side; start is the centre coordinate, pushed 0.01
		// outward in impact mode or raised 0.15 for floors.
		double plane = sign > 0 ? hi[n] : lo[n],
			start = origin[n] + (impactSide != null ? sign * 0.01 : side == Direction.UP ? 0.15 : 0),
			distance = (start - plane) * sign;
		// Keeps faces 0.001 to 1.15 in front of the start (0.02 in impact mode), e.g. centre y
		// 64.0 over a floor top at 64.0 gives 0.15, which is kept.
		if (distance < 0.001 || distance > (impactSide != null ? 0.02 : 1.15)) {
			return;
		}
		// Clips the face to the 2-by-2 square around the centre.
		double lowU = Math.max(lo[u], origin[u] - 1), highU = Math.min(hi[u], origin[u] + 1),
			lowV = Math.max(lo[v], origin[v] - 1), highV = Math.min(hi[v], origin[v] + 1);
		if (highU - lowU < 0.001 || highV - lowV < 0.001) {
			return;
		}
		// Split the face along the edges of nearby boxes so each piece can be checked separately
		List<Double> cutsU = cuts(boxes, u, lowU, highU), cutsV = cuts(boxes, v, lowV, highV);
		for (int i = 1; i < cutsU.size(); i++) {
			for (int j = 1; j < cutsV.size(); j++) {
				if (faces.size() >= 96) {
					return;
				}
				projectRectangle(level, pos, state, side, n, u, v, sign, plane, distance, origin, cutsU.get(i - 1), cutsU.get(i), cutsV.get(j - 1), cutsV.get(j));
			}
		}
	}

	/**
	 * Returns sorted, distinct edges: low, high and every box edge strictly between them, e.g. 0
	 * and 1 with an edge at 0.5 give [0, 0.5, 1], whose consecutive pairs form the strips.
	 */
	private static List<Double> cuts(List<AABB> boxes, int axis, double low, double high) {
		TreeSet<Double> result = new TreeSet<>();
		result.add(low);
		result.add(high);
		for (AABB box : boxes) {
			double first = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
			double last = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
			if (first > low && first < high) {
				result.add(first);
			}
			if (last > low && last < high) {
				result.add(last);
			}
		}
		return new ArrayList<>(result);
	}

	private void projectRectangle(Level level, BlockPos pos, BlockState state, Direction side, int n, int u, int v, int sign, double plane, double distance,
		double[] origin, double lowU, double highU, double lowV, double highV) {
		Vec3 middle = point(n, u, v, plane, (lowU + highU) / 2, (lowV + highV) / 2), normal = Vec3.atLowerCornerOf(side.getNormal());
		// The ray runs from the centre's level in front of the piece's middle to 0.002 behind it.
		BlockHitResult ray = level.clip(new ClipContext(middle.add(normal.scale(distance)), middle.subtract(normal.scale(0.002)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()) {
			@Override
			public VoxelShape getBlockShape(BlockState block, BlockGetter blocks, BlockPos location) {
				return ImpactSurfaces.shape(block, blocks, location);
			}
		});
		// Keeps a piece only when the first hit is this block on this side, within 0.001 of its
		// middle.
		if (ray.getType() != HitResult.Type.BLOCK || ray.getDirection() != side || !ray.getBlockPos().equals(pos)
			|| ray.getLocation().distanceToSqr(middle) > 1.0e-6) {
			return;
		}
		// The quad is lifted 0.002 off the surface so it does not z-fight with the block.
		double surface = plane + sign * 0.002;
		// The centre maps to 0.5 and one block away reaches 0 or 1; v is inverted so higher
		// coordinates get lower v.
		float u0 = (float) ((lowU - origin[u]) / 2 + 0.5), u1 = (float) ((highU - origin[u]) / 2 + 0.5),
			v0 = (float) ((origin[v] - lowV) / 2 + 0.5), v1 = (float) ((origin[v] - highV) / 2 + 0.5);
		faces.add(new Face(pos, state, side, point(n, u, v, surface, lowU, lowV), point(n, u, v, surface, highU, lowV),
			point(n, u, v, surface, highU, highV), point(n, u, v, surface, lowU, highV), u0, v0, u1, v1));
	}

	private static Vec3 point(int n, int u, int v, double plane, double first, double second) {
		double[] values = new double[3];
		values[n] = plane;
		values[u] = first;
		values[v] = second;
		return new Vec3(values[0], values[1], values[2]);
	}
}
