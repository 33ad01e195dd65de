/*
 * Draws the local player's first-person arms from skin-textured boxes, bending each arm at an
 * elbow solved between a shoulder anchor and the target hand position. The render overloads fill
 * in defaults and all end in the full overload, which picks the shoulder and hint for each arm,
 * runs the elbow solver and draws an upper and a lower segment per arm. Shoulders come from one of
 * three sources: a caller-supplied SupportArm, the dual-pistol anchors, or the single-weapon
 * anchors mirrored across x. supportDirection reuses the same solver so callers can aim along the
 * solved forearm.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** First-person hands sized and UV-mapped for the current local player skin. */
final class MeleeHands {
    /**
     * Overrides one arm's shoulder anchor and the hint point that sets which way the elbow bends.
     */
    record SupportArm(Vec3 shoulder, Vec3 hint) {
    }

    /**
     * These anchors are for the right arm; the left arm uses them with x negated.
     */
    private static final Vec3 SINGLE_SHOULDER = new Vec3(0.45, -0.65, 0.15);
    private static final Vec3 SINGLE_HINT = new Vec3(0.4, -0.5, -0.15);

    /**
     * Holder class, so the gun-motion assets are sampled only the first time the dual-pistol
     * branch reads these fields. Each dual shoulder sits at the same offset from its pose point
     * (index 3 on the right, 4 on the left) as the single shoulder sits from the pistol's index-3
     * point. The left side mirrors that offset in x. Hints keep the single hint's offset from its
     * shoulder, mirrored the same way.
     */
    private static final class DualArms {
        private static final Vec3 RIGHT_SHOULDER;
        private static final Vec3 LEFT_SHOULDER;
        private static final Vec3 RIGHT_HINT;
        private static final Vec3 LEFT_HINT;

        static {
            Vec3 single = GunMotion.asset("pistol").sample("idle", 0.0).get(3).position();
            GunMotion.Pose dual = GunMotion.asset("dual_pistol").sample("idle", 0.0);
            Vec3 arm = single.subtract(SINGLE_SHOULDER);
            RIGHT_SHOULDER = dual.get(3).position().subtract(arm);
            LEFT_SHOULDER = dual.get(4).position().subtract(-arm.x, arm.y, arm.z);
            Vec3 bend = SINGLE_HINT.subtract(SINGLE_SHOULDER);
            RIGHT_HINT = RIGHT_SHOULDER.add(bend);
            LEFT_HINT = LEFT_SHOULDER.add(-bend.x, bend.y, bend.z);
        }
    }

    /**
     * Grip 0 drives the right hand and grip 1 the left, both placed through motion.local. With
     * freeSupport the left hand follows the animation's own leftHand instead of the weapon grip.
     */
    static void render(PoseStack stack, MultiBufferSource buffers, int light, MeleeMotion.Pose motion,
                       MeleeMotion.Asset asset, boolean mirrored) {
        Vec3 right = asset.grips().get(0);
        Vec3 left = asset.grips().get(1);
        Vec3 support = asset.freeSupport() ? motion.leftHand() : motion.local(left.x, left.y, left.z);
        render(stack, buffers, light, motion.local(right.x, right.y, right.z), support,
                motion.rightElbow(), motion.leftElbow(), mirrored);
    }

    /**
     * The chained overloads default supportHand to 1 (support arm fully raised), dualPistols to
     * false, and both SupportArm overrides to null.
     */
    static void render(PoseStack stack, MultiBufferSource buffers, int light,
                       Vec3 rightHand, Vec3 leftHand, Vec3 rightElbow, Vec3 leftElbow, boolean mirrored) {
        render(stack, buffers, light, rightHand, leftHand, rightElbow, leftElbow, mirrored, 1.0F);
    }

    static void render(PoseStack stack, MultiBufferSource buffers, int light,
                       Vec3 rightHand, Vec3 leftHand, Vec3 rightElbow, Vec3 leftElbow,
                       boolean mirrored, float supportHand) {
        render(stack, buffers, light, rightHand, leftHand, rightElbow, leftElbow, mirrored, supportHand, false);
    }

    static void render(PoseStack stack, MultiBufferSource buffers, int light,
                       Vec3 rightHand, Vec3 leftHand, Vec3 rightElbow, Vec3 leftElbow,
                       boolean mirrored, float supportHand, boolean dualPistols) {
        render(stack, buffers, light, rightHand, leftHand, rightElbow, leftElbow, mirrored,
                supportHand, dualPistols, null);
    }

    static void render(PoseStack stack, MultiBufferSource buffers, int light,
                       Vec3 rightHand, Vec3 leftHand, Vec3 rightElbow, Vec3 leftElbow,
                       boolean mirrored, float supportHand, boolean dualPistols, SupportArm supportArm) {
        render(stack, buffers, light, rightHand, leftHand, rightElbow, leftElbow, mirrored,
                supportHand, dualPistols, supportArm, null);
    }

    static void render(PoseStack stack, MultiBufferSource buffers, int light,
                       Vec3 rightHand, Vec3 leftHand, Vec3 rightElbow, Vec3 leftElbow,
                       boolean mirrored, float supportHand, boolean dualPistols,
                       SupportArm supportArm, SupportArm primaryArm) {
        LocalPlayer player = Minecraft.getInstance().player;
        // An invisible or absent player gets no hands at all.
        if (player == null || player.isInvisible()) return;

        ResourceLocation texture = player.getSkin().texture();
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));

        // Right arm first, then left. supportHand at or below zero skips the left arm entirely.
        for (boolean left : new boolean[] { false, true }) {
            if (left && supportHand <= 0.0F) continue;
            SupportArm customArm = left ? supportArm : primaryArm;
            Vec3 shoulder = customArm != null ? customArm.shoulder() : dualPistols
                    ? (left ? DualArms.LEFT_SHOULDER : DualArms.RIGHT_SHOULDER)
                    : new Vec3(left ? -SINGLE_SHOULDER.x : SINGLE_SHOULDER.x, SINGLE_SHOULDER.y, SINGLE_SHOULDER.z);
            // The anchor hint is pulled 20% toward the animation's elbow, so the bend follows the
            // animation while staying near the anchor.
            Vec3 hint = (customArm != null ? customArm.hint()
                    : dualPistols ? (left ? DualArms.LEFT_HINT : DualArms.RIGHT_HINT)
                    : new Vec3(left ? -SINGLE_HINT.x : SINGLE_HINT.x, SINGLE_HINT.y, SINGLE_HINT.z))
                    .lerp(left ? leftElbow : rightElbow, 0.2);
            Vec3 hand = left ? leftHand : rightHand;
            Vec3 elbow = elbow(shoulder, hand, hint);
            // A partly raised support arm blends all three joints from a fixed stowed point. With
            // supportHand 0.5, each joint sits halfway between that point and its solved position.
            if (left && supportHand < 1.0F) {
                Vec3 stowed = new Vec3(-0.55, -0.88, 0.35);
                shoulder = stowed.lerp(shoulder, supportHand);
                elbow = stowed.lerp(elbow, supportHand);
                hand = stowed.lerp(hand, supportHand);
            }

            // mirrored swaps which skin arm and sleeve texture is drawn without moving the
            // geometry.
            boolean skinLeft = left ^ mirrored;
            boolean sleeve = player.isModelPartShown(skinLeft
                    ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE);
            // These are texture origins in the 64x64 player skin: left arm at (32,48) and right at
            // (40,16), with sleeves at (48,48) and (40,32).
            int u = skinLeft ? 32 : 40;
            int v = skinLeft ? 48 : 16;
            int su = skinLeft ? 48 : 40;
            int sv = skinLeft ? 48 : 32;
            Vec3[] points = { shoulder, elbow, hand };
            // Part 0 spans shoulder to elbow and part 1 spans elbow to hand. The box's local +Y is
            // rotated onto the segment and stretched by length / 0.375, because armHalf builds a
            // box 6/16 = 0.375 tall.
            for (int part = 0; part < 2; part++) {
                Vec3 start = points[part];
                Vec3 direction = points[part + 1].subtract(start);
                stack.pushPose();
                stack.translate(start.x, start.y, start.z);
                stack.mulPose(new Quaternionf().rotationTo(
                        0.0F, 1.0F, 0.0F,
                        (float) direction.x, (float) direction.y, (float) direction.z));
                stack.scale(1.0F, (float) (direction.length() / 0.375), 1.0F);
                armHalf(stack, vertices, light, u, v, slim, part, 0.0F);
                // The sleeve is the same box inflated by 0.18 pixels on each side, drawn after the
                // arm so it wraps it.
                if (sleeve) armHalf(stack, vertices, light, su, sv, slim, part, 0.18F);
                stack.popPose();
            }
        }
    }

    /**
     * Builds one 6-pixel-tall half of the 12-pixel arm as a box centred on x and z and rising from
     * y = 0. Slim skins make it 3 pixels wide instead of 4. half selects texture rows: v0 = v + 4
     * + half * 6. For the right arm's lower half that gives rows 26 to 32.
     */
    private static void armHalf(PoseStack stack, VertexConsumer vertices, int light,
                                int u, int v, boolean slim, int half, float inflate) {
        int width = slim ? 3 : 4;
        int depth = 4;
        float x = (width / 2.0F + inflate) / 16.0F;
        float z = (depth / 2.0F + inflate) / 16.0F;
        float y0 = -inflate / 16.0F;
        float y1 = (6.0F + inflate) / 16.0F;
        float v0 = v + depth + half * 6;
        float v1 = v0 + 6.0F;

        // The four sides unwrap left to right across the texture strip. The bottom and top caps
        // come from the depth-tall strip above it, and both halves draw both caps.
        face(stack, vertices, light, -x, y0, z, -x, y1, z, -x, y1, -z, -x, y0, -z,
                u, v0, u + depth, v1, -1, 0, 0);
        face(stack, vertices, light, -x, y0, -z, -x, y1, -z, x, y1, -z, x, y0, -z,
                u + depth, v0, u + depth + width, v1, 0, 0, -1);
        face(stack, vertices, light, x, y0, -z, x, y1, -z, x, y1, z, x, y0, z,
                u + depth + width, v0, u + 2 * depth + width, v1, 1, 0, 0);
        face(stack, vertices, light, x, y0, z, x, y1, z, -x, y1, z, -x, y0, z,
                u + 2 * depth + width, v0, u + 2 * depth + 2 * width, v1, 0, 0, 1);
        face(stack, vertices, light, -x, y0, z, -x, y0, -z, x, y0, -z, x, y0, z,
                u + depth, v, u + depth + width, v + depth, 0, -1, 0);
        face(stack, vertices, light, -x, y1, -z, -x, y1, z, x, y1, z, x, y1, -z,
                u + depth + width, v, u + 2 * width + depth, v + depth, 0, 1, 0);
    }

    /**
     * Corners a, b, c, d take UV corners (u0,v0), (u0,v1), (u1,v1), (u1,v0), so a to b runs along
     * the box's height.
     */
    private static void face(PoseStack stack, VertexConsumer out, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1,
                             float nx, float ny, float nz) {
        vertex(stack, out, light, ax, ay, az, u0, v0, nx, ny, nz);
        vertex(stack, out, light, bx, by, bz, u0, v1, nx, ny, nz);
        vertex(stack, out, light, cx, cy, cz, u1, v1, nx, ny, nz);
        vertex(stack, out, light, dx, dy, dz, u1, v0, nx, ny, nz);
    }

    private static void vertex(PoseStack stack, VertexConsumer out, int light,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Skin UVs are in pixels, so dividing by 64 maps them onto the 64x64 texture.
        out.addVertex(stack.last(), x, y, z)
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setUv(u / 64.0F, v / 64.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(stack.last(), nx, ny, nz);
    }

    /**
     * Two-bone solver. The reach is floored at 0.001 to avoid dividing by zero. Each segment is at
     * least 0.375 long and otherwise 52% or 50% of the reach, so upper plus lower always exceeds
     * the reach and the elbow never locks straight.
     */
    private static Vec3 elbow(Vec3 shoulder, Vec3 hand, Vec3 hint) {
        Vec3 delta = hand.subtract(shoulder);
        double distance = Math.max(0.001, delta.length());
        Vec3 direction = delta.scale(1.0 / distance);
        double upper = Math.max(0.375, distance * 0.52);
        double lower = Math.max(0.375, distance * 0.50);
        // Law of cosines: distance along the shoulder-to-hand line where the elbow sits, given
        // segment lengths upper and lower. With distance 1.0, upper 0.52 and lower 0.5, along is
        // about 0.5102.
        double along = (distance * distance + upper * upper - lower * lower) / (2.0 * distance);
        // Only the part of the hint perpendicular to the reach line sets the bend side. If the
        // hint lies on that line, a sideways axis from crossing straight down with the reach
        // replaces it.
        Vec3 bend = hint.subtract(shoulder);
        bend = bend.subtract(direction.scale(bend.dot(direction)));
        if (bend.lengthSqr() < 0.00001) bend = new Vec3(0, -1, 0).cross(direction);
        // The elbow is offset sideways by sqrt(upper² − along²), floored at zero. For the reach of
        // 1.0 above, that is sqrt(0.2704 − 0.2603) ≈ 0.10.
        return shoulder.add(direction.scale(along))
                .add(bend.normalize().scale(Math.sqrt(Math.max(0.0, upper * upper - along * along))));
    }

    /**
     * Unit vector from the solved elbow to the hand, using the same 20% hint blend as render, so
     * it matches the drawn forearm.
     */
    static Vec3 supportDirection(Vec3 hand, Vec3 nativeElbow, SupportArm arm) {
        return hand.subtract(elbow(arm.shoulder(), hand, arm.hint().lerp(nativeElbow, 0.2))).normalize();
    }

    private MeleeHands() {
    }
}
