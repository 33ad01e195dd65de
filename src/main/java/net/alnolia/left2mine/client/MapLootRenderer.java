/*
 * Draws dropped item entities with the item's ground display transform, and picks aim points on
 * those items against the same geometry that is drawn. Before drawing, render measures the model
 * once by replaying its quads into a BoundsConsumer under that transform. It then pivots the model
 * on the centre of those bounds. MapLoot entities supply their own lift and rotation. Other items
 * are raised so their lowest rotated vertex sits at the entity position. pickAim rebuilds
 * world-space quads from the cached vertices with the MapLoot lift and rotation, so hits line up
 * with what is on screen. Render plans, geometry and resting offsets are cached per baked model by
 * identity.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.alnolia.left2mine.combat.MapLoot;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared by every item entity it draws, so the identity caches below grow once per distinct baked
 * model and are reused on every later frame.
 */
public final class MapLootRenderer extends EntityRenderer<ItemEntity> {
    /**
     * Cached because Direction.values() allocates a new array on each call, and renderPlan walks
     * the directions for every pass and render type.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Bit masks for the X, Y and Z bits of a corner index; corners i and i|axis differ in exactly
     * one coordinate, so each pair is one box edge.
     */
    private static final int[] BOX_AXES = {1, 2, 4};

    private final ItemRenderer items;
    /**
     * Reseeded to 42 before every getQuads call in renderPlan, so models that pick quads at random
     * give the same list each time.
     */
    private final RandomSource quadRandom = RandomSource.create();
    private final Map<BakedModel, List<RenderLayer>> renderPlans = new IdentityHashMap<>();
    private final Map<BakedModel, ModelGeometry> modelGeometry = new IdentityHashMap<>();
    /**
     * Nested by model, then by the exact yaw, pitch and roll in degrees; every distinct yaw value
     * adds an entry.
     */
    private final Map<BakedModel, Map<RestPose, Float>> restingOffsets = new IdentityHashMap<>();

    public MapLootRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.getItemRenderer();
        shadowRadius = 0.15F;
        shadowStrength = 0.75F;
    }

    @Override
    public void render(
            ItemEntity loot,
            float yaw,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // Returning here also skips super.render.
        if (!GunPerformanceStage.showLoot()) return;
        ItemStack stack = loot.getItem();
        // The entity id is passed as the model seed, so two entities with equal stacks can resolve
        // to different models and caches.
        BakedModel model = items.getModel(stack, loot.level(), null, loot.getId());
        pose.pushPose();
        ModelGeometry geometry = modelGeometry(model, stack);
        if (loot instanceof MapLoot body) {
            pose.translate(0.0, body.bodyHeight(partial), 0.0);
            pose.mulPose(body.bodyRotation(partial));
        } else {
            // Only yaw is passed, with pitch and roll zero, matching the single Y rotation applied
            // next.
            pose.translate(
                    0.0F,
                    verticalOffset(model, geometry, loot.getYRot(), 0.0F, 0.0F),
                    0.0F
            );
            pose.mulPose(Axis.YP.rotationDegrees(loot.getYRot()));
        }
        // Pose operations act on vertices in reverse order: the vertex is first shifted so the
        // bounds centre is at the origin, then rotated, then lifted, so rotation pivots on the
        // centre.
        pose.translate(-geometry.x, -geometry.y, -geometry.z);
        renderSingle(stack, model, pose, buffers, light);
        pose.popPose();
        super.render(loot, yaw, partial, pose, buffers, light);
    }

    /**
     * Keyed by the untransformed model but measured through the same GROUND transform and
     * half-block shift as renderSingle, so stored vertices share the drawing space. If the plan
     * has no quads, BoundsConsumer returns its fallback cube.
     */
    private ModelGeometry modelGeometry(BakedModel model, ItemStack stack) {
        ModelGeometry cached = modelGeometry.get(model);
        if (cached != null) return cached;

        PoseStack pose = new PoseStack();
        BakedModel transformed = ClientHooks.handleCameraTransforms(
                pose, model, ItemDisplayContext.GROUND, false
        );
        pose.translate(-0.5F, -0.5F, -0.5F);
        BoundsConsumer vertices = new BoundsConsumer();
        for (RenderLayer layer : renderPlan(transformed, stack)) {
            // Light and overlay values do not matter here, since BoundsConsumer keeps only
            // positions.
            items.renderQuadList(
                    pose, vertices, layer.quads(), stack, 0x00F000F0,
                    OverlayTexture.NO_OVERLAY
            );
        }
        cached = vertices.geometry();
        modelGeometry.put(model, cached);
        return cached;
    }

    /**
     * The lift is minus the lowest rotated y of any centred vertex. For example, if the lowest
     * point ends at y = -0.1 after rotation, the model is raised by 0.1. With the fallback cube at
     * yaw 0, the lift is 0.25.
     */
    private float verticalOffset(
            BakedModel model,
            ModelGeometry geometry,
            float yaw,
            float pitch,
            float roll
    ) {
        RestPose key = new RestPose(yaw, pitch, roll);
        return restingOffsets.computeIfAbsent(model, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> {
                    // rotateY, then rotateX, then rotateZ composes the quaternion so the Z roll
                    // acts on the point first and the Y yaw last.
                    Quaternionf rotation = new Quaternionf()
                            .rotateY((float) Math.toRadians(yaw))
                            .rotateX((float) Math.toRadians(pitch))
                            .rotateZ((float) Math.toRadians(roll));
                    float minimum = Float.MAX_VALUE;
                    Vector3f point = new Vector3f();
                    for (int i = 0; i < geometry.vertices.length; i += 3) {
                        point.set(
                                geometry.vertices[i] - geometry.x,
                                geometry.vertices[i + 1] - geometry.y,
                                geometry.vertices[i + 2] - geometry.z
                        );
                        rotation.transform(point);
                        minimum = Math.min(minimum, point.y);
                    }
                    // With no vertices, the minimum stays at MAX_VALUE and a fixed lift of 0.25 is
                    // used.
                    return minimum == Float.MAX_VALUE ? 0.25F : -minimum;
                });
    }

    /**
     * Squared angular error from the view ray, squared distance from the eye,
     * and the aimed point.
     */
    record AimResult(double errorSqr, double distanceSqr, Vec3 point) {}

    /**
     * Returns the clip point if the ray hits the box; otherwise the box edge
     * point closest in angle to the view ray, or null if none qualifies.
     */
    static AimResult boxAim(
            AABB box,
            Vec3 eye,
            Vec3 view,
            double range,
            double maxErrorSqr
    ) {
        // A clip hit counts as zero angular error, so it beats every edge candidate.
        Optional<Vec3> hit = box.clip(eye, eye.add(view.scale(range)));
        if (hit.isPresent()) {
            return new AimResult(0.0, eye.distanceToSqr(hit.get()), hit.get());
        }

        // Bit 0 picks X, bit 1 Y and bit 2 Z. For example, i = 5 (binary 101) gives (maxX, minY,
        // maxZ).
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3f(
                    (float) ((i & 1) == 0 ? box.minX : box.maxX),
                    (float) ((i & 2) == 0 ? box.minY : box.maxY),
                    (float) ((i & 4) == 0 ? box.minZ : box.maxZ)
            );
        }
        AimResult best = null;
        double rangeSqr = range * range;
        for (int i = 0; i < 8; i++) {
            for (int axis : BOX_AXES) {
                // Each edge is visited only from its corner with that bit clear: 8 corners times 3
                // axes gives 24 pairs, and half are skipped, leaving all 12 edges once.
                if ((i & axis) != 0) continue;
                best = edgeAim(
                        eye, view, rangeSqr, maxErrorSqr,
                        corners[i], corners[i | axis], best
                );
            }
        }
        // Null when no edge point lies ahead of the eye, within range and within maxErrorSqr.
        return best;
    }

    /**
     * Picks against the item's rendered quads, each split into two triangles.
     * The nearest direct hit wins; without one, the quad edge point closest in
     * angle to the view ray is used. Returns null when the bounding sphere is
     * out of reach.
     */
    AimResult pickAim(
            MapLoot loot,
            Vec3 start,
            Vec3 view,
            double range,
            double maxErrorSqr
    ) {
        ItemStack stack = loot.getItem();
        BakedModel model = items.getModel(stack, loot.level(), null, loot.getId());
        ModelGeometry geometry = modelGeometry(model, stack);
        // A quad is 4 vertices of 3 floats, so fewer than 12 floats means no quad. This includes
        // the 6-float fallback cube.
        if (geometry.vertices.length < 12) return null;

        Vec3 end = start.add(view.scale(range));
        double rangeSqr = range * range;
        // Partial tick 1.0 uses the current tick's rotation and height rather than an interpolated
        // frame.
        Quaternionf rotation = loot.bodyRotation(1.0F);
        float centerX = geometry.x;
        float centerY = geometry.y;
        float centerZ = geometry.z;
        float lift = (float) loot.bodyHeight(1.0F);

        // worldVertex maps the bounds centre onto the entity position plus lift, so the culling
        // sphere is centred there. The depth and perpendicular terms assume view has unit length.
        double cx = loot.getX() - start.x;
        double cy = loot.getY() + lift - start.y;
        double cz = loot.getZ() - start.z;
        double depth = cx * view.x + cy * view.y + cz * view.z;
        double radius = geometry.radius;
        double centerDistanceSqr = cx * cx + cy * cy + cz * cz;
        // sqrt(maxErrorSqr) is the tangent of the largest allowed angle; multiplying by the
        // sphere's far depth widens the allowed miss distance like a cone.
        double ray = Math.sqrt(maxErrorSqr) * Math.max(0.0, depth + radius);
        // The checks reject, in order: a sphere wholly behind the eye, a sphere wholly past range
        // along the view, a sphere wholly outside the range ball, and a sphere outside the widened
        // cone around the ray.
        if (depth + radius <= 0.0
                || depth - radius > range
                || centerDistanceSqr > (range + radius) * (range + radius)
                || centerDistanceSqr - depth * depth > (radius + ray) * (radius + ray)) {
            return null;
        }

        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        Vector3f d = new Vector3f();
        AimResult best = null;
        // Each group of 12 floats is one quad a, b, c, d, split into triangles a-b-c and a-c-d to
        // test both halves.
        for (int i = 0; i + 11 < geometry.vertices.length; i += 12) {
            worldVertex(a, geometry.vertices, i, centerX, centerY, centerZ, rotation, loot, lift);
            worldVertex(b, geometry.vertices, i + 3, centerX, centerY, centerZ, rotation, loot, lift);
            worldVertex(c, geometry.vertices, i + 6, centerX, centerY, centerZ, rotation, loot, lift);
            worldVertex(d, geometry.vertices, i + 9, centerX, centerY, centerZ, rotation, loot, lift);

            double hit = Math.min(
                    triangleDistanceSqr(start, end, a, b, c),
                    triangleDistanceSqr(start, end, a, c, d)
            );
            // A direct hit replaces any edge candidate, which always has error above zero, or any
            // farther direct hit.
            if (hit <= rangeSqr
                    && (best == null || best.errorSqr() > 0.0 || hit < best.distanceSqr())) {
                // triangleDistanceSqr returns squared distance along the segment, so sqrt(hit)
                // along the unit view gives the hit point.
                best = new AimResult(0.0, hit, start.add(view.scale(Math.sqrt(hit))));
            }
            // Once any direct hit exists, edge candidates are skipped, but later quads can still
            // supply nearer hits.
            if (best != null && best.errorSqr() == 0.0) continue;

            best = edgeAim(start, view, rangeSqr, maxErrorSqr, a, b, best);
            best = edgeAim(start, view, rangeSqr, maxErrorSqr, b, c, best);
            best = edgeAim(start, view, rangeSqr, maxErrorSqr, c, d, best);
            best = edgeAim(start, view, rangeSqr, maxErrorSqr, d, a, best);
        }
        return best;
    }

    /**
     * Angular error along a + t(b - a) is |r + t s|² / (depth + t depthStep)². Here r and s are
     * the parts of the start offset and the edge direction perpendicular to view. The endpoints
     * are always tried.
     */
    private static AimResult edgeAim(
            Vec3 eye,
            Vec3 view,
            double rangeSqr,
            double maxErrorSqr,
            Vector3f a,
            Vector3f b,
            AimResult best
    ) {
        double x = a.x - eye.x;
        double y = a.y - eye.y;
        double z = a.z - eye.z;
        double vx = b.x - a.x;
        double vy = b.y - a.y;
        double vz = b.z - a.z;
        double depth = x * view.x + y * view.y + z * view.z;
        double depthStep = vx * view.x + vy * view.y + vz * view.z;
        double rx = x - depth * view.x;
        double ry = y - depth * view.y;
        double rz = z - depth * view.z;
        double sx = vx - depthStep * view.x;
        double sy = vy - depthStep * view.y;
        double sz = vz - depthStep * view.z;
        double aa = rx * rx + ry * ry + rz * rz;
        double ab = rx * sx + ry * sy + rz * sz;
        double bb = sx * sx + sy * sy + sz * sz;
        double denominator = bb * depth - ab * depthStep;

        best = edgePoint(eye, view, rangeSqr, maxErrorSqr, a, vx, vy, vz, 0.0, best);
        best = edgePoint(eye, view, rangeSqr, maxErrorSqr, a, vx, vy, vz, 1.0, best);
        // Setting the derivative of that ratio to zero cancels the t² terms and leaves a linear
        // equation. A near-zero denominator leaves no single interior extremum, so only the
        // endpoints count. Interior points are used only for fractions strictly between 0 and 1.
        if (Math.abs(denominator) > 1.0E-12) {
            double fraction = (aa * depthStep - ab * depth) / denominator;
            if (fraction > 0.0 && fraction < 1.0) {
                best = edgePoint(
                        eye, view, rangeSqr, maxErrorSqr,
                        a, vx, vy, vz, fraction, best
                );
            }
        }
        return best;
    }

    private static AimResult edgePoint(
            Vec3 eye,
            Vec3 view,
            double rangeSqr,
            double maxErrorSqr,
            Vector3f a,
            double vx,
            double vy,
            double vz,
            double fraction,
            AimResult best
    ) {
        double px = a.x + vx * fraction;
        double py = a.y + vy * fraction;
        double pz = a.z + vz * fraction;
        double x = px - eye.x;
        double y = py - eye.y;
        double z = pz - eye.z;
        double depth = x * view.x + y * view.y + z * view.z;
        double distanceSqr = x * x + y * y + z * z;
        // Points behind the eye, or within 0.01 in front of it, are dropped; this also avoids
        // dividing by a tiny depth.
        if (depth <= 0.01 || distanceSqr > rangeSqr) return best;

        // The squared tangent of the angle off the ray. For example, a point 10 ahead and 1 to the
        // side gives 1 / 100 = 0.01. The max guards against rounding below zero.
        double errorSqr = Math.max(0.0, distanceSqr - depth * depth)
                / (depth * depth);
        if (errorSqr > maxErrorSqr) return best;
        // Errors within 1e-12 count as equal, and then the nearer point wins.
        if (best == null
                || errorSqr < best.errorSqr() - 1.0E-12
                || (Math.abs(errorSqr - best.errorSqr()) <= 1.0E-12
                && distanceSqr < best.distanceSqr())) {
            return new AimResult(errorSqr, distanceSqr, new Vec3(px, py, pz));
        }
        return best;
    }

    /**
     * Uses the same centring and rotation as render, plus the entity position and lift, so picked
     * vertices sit where the MapLoot branch draws them.
     */
    private static void worldVertex(
            Vector3f result,
            float[] vertices,
            int index,
            float centerX,
            float centerY,
            float centerZ,
            Quaternionf rotation,
            MapLoot loot,
            float lift
    ) {
        result.set(
                vertices[index] - centerX,
                vertices[index + 1] - centerY,
                vertices[index + 2] - centerZ
        );
        rotation.transform(result);
        result.add(
                (float) loot.getX(),
                (float) loot.getY() + lift,
                (float) loot.getZ()
        );
    }

    /**
     * A ray-triangle test limited to the segment from start to end. It returns squared distance
     * from start to the hit, or positive infinity on a miss.
     */
    private static double triangleDistanceSqr(
            Vec3 start,
            Vec3 end,
            Vector3f a,
            Vector3f b,
            Vector3f c
    ) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double e1x = b.x - a.x;
        double e1y = b.y - a.y;
        double e1z = b.z - a.z;
        double e2x = c.x - a.x;
        double e2y = c.y - a.y;
        double e2z = c.z - a.z;
        double px = dy * e2z - dz * e2y;
        double py = dz * e2x - dx * e2z;
        double pz = dx * e2y - dy * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        // A near-zero determinant means the segment runs parallel to the triangle's plane.
        if (Math.abs(det) < 1.0E-9) return Double.POSITIVE_INFINITY;

        double inverse = 1.0 / det;
        double sx = start.x - a.x;
        double sy = start.y - a.y;
        double sz = start.z - a.z;
        double u = (sx * px + sy * py + sz * pz) * inverse;
        // u and v are barycentric coordinates of the crossing point; outside 0..1, or with u + v
        // above 1, it misses the triangle.
        if (u < 0.0 || u > 1.0) return Double.POSITIVE_INFINITY;

        double qx = sy * e1z - sz * e1y;
        double qy = sz * e1x - sx * e1z;
        double qz = sx * e1y - sy * e1x;
        double v = (dx * qx + dy * qy + dz * qz) * inverse;
        if (v < 0.0 || u + v > 1.0) return Double.POSITIVE_INFINITY;

        double fraction = (e2x * qx + e2y * qy + e2z * qz) * inverse;
        // fraction is the position along the segment. For example, with range 10 and fraction 0.3,
        // the result is 100 × 0.09 = 9, a distance of 3.
        if (fraction < 0.0 || fraction > 1.0) return Double.POSITIVE_INFINITY;
        double distanceSqr = dx * dx + dy * dy + dz * dz;
        return distanceSqr * fraction * fraction;
    }

    private void renderSingle(
            ItemStack stack,
            BakedModel model,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // The returned model replaces the argument, and the pose now carries the ground display
        // transform.
        model = ClientHooks.handleCameraTransforms(
                pose,
                model,
                ItemDisplayContext.GROUND,
                false
        );
        // Shifts the model's 0..1 block space so its middle is at the origin, the same shift
        // modelGeometry measured under.
        pose.translate(-0.5F, -0.5F, -0.5F);
        // Custom-rendered models skip the quad plan entirely.
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer()
                    .renderByItem(
                            stack,
                            ItemDisplayContext.GROUND,
                            pose,
                            buffers,
                            light,
                            OverlayTexture.NO_OVERLAY
                    );
            return;
        }
        for (RenderLayer layer : renderPlan(model, stack)) {
            // Adds the glint layer when the stack has foil.
            VertexConsumer vertices = ItemRenderer.getFoilBufferDirect(
                    buffers,
                    layer.type(),
                    true,
                    stack.hasFoil()
            );
            items.renderQuadList(
                    pose,
                    vertices,
                    layer.quads(),
                    stack,
                    light,
                    OverlayTexture.NO_OVERLAY
            );
        }
    }

    /**
     * Cached by model alone, so the plan built from the first stack seen for a model is reused for
     * later stacks that resolve to it.
     */
    private List<RenderLayer> renderPlan(BakedModel model, ItemStack stack) {
        List<RenderLayer> cached = renderPlans.get(model);
        if (cached != null) return cached;

        ArrayList<RenderLayer> plan = new ArrayList<>();
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (RenderType type : pass.getRenderTypes(stack, true)) {
                ArrayList<BakedQuad> quads = new ArrayList<>();
                // Face-culled quads come first for each direction, then the unculled quads from
                // the null direction.
                for (Direction direction : DIRECTIONS) {
                    quadRandom.setSeed(42L);
                    quads.addAll(pass.getQuads(
                            null,
                            direction,
                            quadRandom,
                            ModelData.EMPTY,
                            type
                    ));
                }
                quadRandom.setSeed(42L);
                quads.addAll(pass.getQuads(
                        null,
                        null,
                        quadRandom,
                        ModelData.EMPTY,
                        type
                ));
                // Copied into immutable lists because the cached plan is shared across frames and
                // with modelGeometry.
                plan.add(new RenderLayer(type, List.copyOf(quads)));
            }
        }
        cached = List.copyOf(plan);
        renderPlans.put(model, cached);
        return cached;
    }

    /**
     * Records only vertex positions and their bounds; colour, UV and normal calls are accepted and
     * dropped.
     */
    private static final class BoundsConsumer implements VertexConsumer {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        /**
         * Flat x, y, z triples in the order vertices arrive, so every 12 floats form one quad for
         * pickAim.
         */
        final List<Float> vertices = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(x);
            vertices.add(y);
            vertices.add(z);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        ModelGeometry geometry() {
            // minX still at MAX_VALUE means no vertex arrived. The fallback is a cube of side 0.5
            // centred on the origin, with radius sqrt(3 × 0.25²) ≈ 0.433.
            if (minX == Float.MAX_VALUE) {
                return new ModelGeometry(
                        0.0F,
                        0.0F,
                        0.0F,
                        0.433F,
                        new float[]{-0.25F, -0.25F, -0.25F, 0.25F, 0.25F, 0.25F}
                );
            }
            float[] values = new float[vertices.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = vertices.get(i);
            }
            // The radius is half the box diagonal, so the sphere encloses the box. For example, a
            // 1 × 0.0625 × 1 box gives about 0.708.
            float halfX = (maxX - minX) / 2.0F;
            float halfY = (maxY - minY) / 2.0F;
            float halfZ = (maxZ - minZ) / 2.0F;
            return new ModelGeometry(
                    (minX + maxX) / 2.0F,
                    (minY + maxY) / 2.0F,
                    (minZ + maxZ) / 2.0F,
                    (float) Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ),
                    values
            );
        }
    }

    /**
     * x, y and z are the bounds centre. vertices are flat triples in transformed model space, not
     * centred.
     */
    private record ModelGeometry(
            float x,
            float y,
            float z,
            float radius,
            float[] vertices
    ) {}

    /**
     * Angles in degrees; record equality on the exact float values makes this the cache key.
     */
    private record RestPose(float yaw, float pitch, float roll) {}

    private record RenderLayer(RenderType type, List<BakedQuad> quads) {}

    @Override
    public ResourceLocation getTextureLocation(ItemEntity loot) {
        // Returns the block atlas location.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
