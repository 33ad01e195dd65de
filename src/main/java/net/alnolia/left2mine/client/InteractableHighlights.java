/*
 * Every client tick in adventure mode, picks a single interactable target under the camera's aim:
 * a loot or carryable entity, an ammo pile, or an unlocked map door. Candidates are ranked first
 * by squared aim error and then by squared distance. The winner is stored in static fields that
 * the tick handler writes and the use-key handler and render handlers read; outlined and color
 * expose the chosen entity and its tint. On the use key the target is refreshed and the
 * interaction is sent with the aimed point, or vanilla use is swallowed. The stored state resets
 * when the level changes or the player logs out.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;

/**
 * All state is static and shared between the event handlers, which run on the client thread.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class InteractableHighlights {
    /**
     * Tint for a reachable target; unreachable targets use 0x66CCFF instead.
     */
    public static final int WHITE = 0xFFFFFF;

    /**
     * Length in blocks of the aim ray and of every cone test.
     */
    static final double AIM_RANGE = 12.0;
    // Aim cones: white (reachable) within 2.5 degrees, blue (highlighted) within 18 degrees.
    static final double WHITE_AIM_ERROR_SQR = Math.pow(Math.tan(Math.toRadians(2.5)), 2.0);
    /**
     * Squared tangents of the cone half-angles: tan(18°)≈0.325 squared gives ≈0.1056, and
     * tan(2.5°)≈0.0437 squared gives ≈0.0019.
     */
    static final double BLUE_AIM_ERROR_SQR = Math.pow(Math.tan(Math.toRadians(18.0)), 2.0);
    /**
     * Cone radius at the far end of the ray plus a margin, 12×0.325+1.5≈5.4 blocks, so the search
     * boxes include candidates at the edge of the cone.
     */
    private static final double BLUE_SEARCH_PADDING = AIM_RANGE * Math.sqrt(BLUE_AIM_ERROR_SQR) + 1.5;
    /**
     * Level the stored target belongs to; it is compared by identity to detect a world change.
     */
    private static ClientLevel level;
    /**
     * -1 means no entity target; when an entity is chosen, block is null, so at most one target
     * kind is set.
     */
    private static int entityId = -1;
    private static BlockPos block;
    private static Vec3 blockAimPoint;
    private static Vec3 lootAimPoint;
    /**
     * True only when the target sits inside the white cone and within interaction reach.
     */
    private static boolean reachable;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        refreshTarget();
    }

    /**
     * Finds the loot, carryable, ammo pile or unlocked door the camera aims at, independent of
     * {@link Minecraft#hitResult}.
     */
    private static void refreshTarget() {
        Minecraft mc = Minecraft.getInstance();
        // Drop the stale target before adopting the new level.
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        // Outside adventure mode, or without a player or camera, nothing is highlighted.
        if (level == null || mc.player == null || mc.getCameraEntity() == null || !adventure(mc)) {
            clearTarget();
            return;
        }

        Entity camera = mc.getCameraEntity();
        Vec3 eye = camera.getEyePosition(1);
        Vec3 view = camera.getViewVector(1);
        Vec3 end = eye.add(view.scale(AIM_RANGE));
        // Plain ray pick against block outlines, ignoring fluids, up to AIM_RANGE.
        HitResult blockHit = camera.pick(AIM_RANGE, 1, false);
        LootTarget loot = pickLoot(mc, camera, eye, view, end);
        BlockTarget target = pickAmmo(mc, camera, eye, view, end);

        // A direct ray hit on an unlocked door scores error 0, so it beats any cone candidate with
        // positive error, and ties fall back to distance. Ammo piles are excluded because pickAmmo
        // already ranks them.
        if (blockHit instanceof BlockHitResult hit && blockHit.getType() == HitResult.Type.BLOCK
                && interactable(level.getBlockState(hit.getBlockPos()))) {
            BlockState hitState = level.getBlockState(hit.getBlockPos());
            if (!hitState.is(MapBlocks.BY_NAME.get("ammopile").get())) {
                BlockTarget direct = new BlockTarget(hit.getBlockPos().immutable(), 0,
                        eye.distanceToSqr(hit.getLocation()), hit.getLocation());
                if (target == null || closer(direct.errorSqr(), direct.distanceSqr(), target.errorSqr(), target.distanceSqr())) {
                    target = direct;
                }
            }
        }
        // The entity wins only if strictly better; if error and distance are both equal, the block
        // target is kept.
        if (loot != null && (target == null
                || closer(loot.errorSqr(), loot.distanceSqr(), target.errorSqr(), target.distanceSqr()))) {
            entityId = loot.loot().getId();
            lootAimPoint = loot.point();
            block = null;
            blockAimPoint = null;
            // Requires the white cone, vanilla reach, at most 3 blocks (9 = 3²) and a ready
            // pickup. For example, at 3.5 blocks, distanceSqr is 12.25, which exceeds 9, so the
            // entity is shown blue.
            reachable = loot.errorSqr() <= WHITE_AIM_ERROR_SQR
                    && mc.player.canInteractWithEntity(loot.loot(), 0)
                    && mc.player.distanceToSqr(loot.loot()) <= 9
                    && (!(loot.loot() instanceof MapLoot item) || item.pickupReady())
                    && (!(loot.loot() instanceof CarryableEntity object) || object.pickupReady());
        } else {
            entityId = -1;
            if (target != null) {
                block = target.pos();
                blockAimPoint = target.point();
                // Direct hits have error 0 and always pass the cone test, so reach alone decides
                // them.
                reachable = target.errorSqr() <= WHITE_AIM_ERROR_SQR
                        && mc.player.canInteractWithBlock(block, 0);
            } else {
                block = null;
                blockAimPoint = null;
                reachable = false;
            }
        }
    }

    public static boolean outlined(Entity entity) {
        // The level check stops an entity in another level that shares the stored id from
        // matching.
        return adventure(Minecraft.getInstance()) && level == entity.level() && entity.getId() == entityId;
    }

    public static int color() {
        return reachable ? WHITE : 0x66CCFF;
    }

    static BlockPos block() {
        return block;
    }

    static boolean reachable() {
        return reachable;
    }

    private record LootTarget(Entity loot, double errorSqr, double distanceSqr, Vec3 point) {}

    private record BlockTarget(BlockPos pos, double errorSqr, double distanceSqr, Vec3 point) {}

    /**
     * Lexicographic order with a 1e-12 tolerance on error. Error 0.01 beats 0.02 at any distance;
     * equal errors compare distances; equal both returns false, so the incumbent is kept.
     */
    private static boolean closer(double error, double distance, double otherError, double otherDistance) {
        return error < otherError - 1.0E-12
                || Math.abs(error - otherError) <= 1.0E-12 && distance < otherDistance;
    }

    /**
     * Ranks MapLoot and carryables in one pass, sharing the best-so-far values, so a carryable
     * must beat the best loot to replace it.
     */
    private static LootTarget pickLoot(Minecraft mc, Entity camera, Vec3 eye, Vec3 view, Vec3 end) {
        Vec3 reach = end.subtract(eye);
        double distance = Double.POSITIVE_INFINITY;
        double error = Double.POSITIVE_INFINITY;
        Entity loot = null;
        Vec3 point = null;
        // The camera box is stretched along the whole ray, then padded by the cone's widest
        // radius.
        AABB search = camera.getBoundingBox().expandTowards(reach).inflate(BLUE_SEARCH_PADDING);
        for (MapLoot candidate : level.getEntitiesOfClass(MapLoot.class, search,
                item -> !item.isRemoved() && item.isPickable())) {
            EntityRenderer<? super MapLoot> renderer = mc.getEntityRenderDispatcher().getRenderer(candidate);
            // Aim geometry comes from the loot's renderer; entities drawn by any other renderer
            // are skipped.
            if (!(renderer instanceof MapLootRenderer lootRenderer)) {
                continue;
            }
            MapLootRenderer.AimResult aim = lootRenderer.pickAim(candidate, eye, view, AIM_RANGE, BLUE_AIM_ERROR_SQR);
            // The ranking is tested before the raycast, so only candidates that would improve the
            // result pay for a clip.
            if (aim == null || !closer(aim.errorSqr(), aim.distanceSqr(), error, distance)) {
                continue;
            }
            BlockHitResult sight = level.clip(new ClipContext(eye, aim.point(),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
            // The candidate is hidden if a block outline is hit more than 0.08 before the aim
            // point. With an aim distance of 5, a hit at 4.95 gives 5.03, which is kept, while a
            // hit at 4.0 gives 4.08, which is skipped.
            if (sight.getType() == HitResult.Type.BLOCK
                    && eye.distanceTo(sight.getLocation()) + 0.08 < Math.sqrt(aim.distanceSqr())) {
                continue;
            }
            loot = candidate;
            distance = aim.distanceSqr();
            error = aim.errorSqr();
            point = aim.point();
        }
        for (CarryableEntity object : level.getEntitiesOfClass(CarryableEntity.class, search,
                item -> !item.isRemoved() && !item.armed())) {
            MapLootRenderer.AimResult aim = CarryableRenderer.pickAim(object, eye, view, AIM_RANGE, BLUE_AIM_ERROR_SQR);
            if (aim == null || !closer(aim.errorSqr(), aim.distanceSqr(), error, distance)) {
                continue;
            }
            BlockHitResult sight = level.clip(new ClipContext(eye, aim.point(),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
            if (sight.getType() == HitResult.Type.BLOCK
                    && eye.distanceTo(sight.getLocation()) + 0.08 < Math.sqrt(aim.distanceSqr())) {
                continue;
            }
            loot = object;
            distance = aim.distanceSqr();
            error = aim.errorSqr();
            point = aim.point();
        }
        return loot == null ? null : new LootTarget(loot, error, distance, point);
    }

    /**
     * Scans every block in the padded box spanning the ray, roughly 24×12×12 when looking along an
     * axis, and keeps the best ammo pile box inside the blue cone.
     */
    private static BlockTarget pickAmmo(Minecraft mc, Entity camera, Vec3 eye, Vec3 view, Vec3 end) {
        double padding = BLUE_SEARCH_PADDING;
        int minX = Mth.floor(Math.min(eye.x, end.x) - padding);
        int maxX = Mth.floor(Math.max(eye.x, end.x) + padding);
        int minY = Mth.floor(Math.min(eye.y, end.y) - padding);
        int maxY = Mth.floor(Math.max(eye.y, end.y) + padding);
        int minZ = Mth.floor(Math.min(eye.z, end.z) - padding);
        int maxZ = Mth.floor(Math.max(eye.z, end.z) + padding);
        BlockTarget nearest = null;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            double px = pos.getX() + 0.5 - eye.x;
            double py = pos.getY() + 0.5 - eye.y;
            double pz = pos.getZ() + 0.5 - eye.z;
            // Projects the block-center offset onto the view vector, which has unit length, giving
            // depth along the ray.
            double depth = px * view.x + py * view.y + pz * view.z;
            // The 0.9 slack slightly exceeds half a unit cube's diagonal (≈0.866), so blocks whose
            // centers lie just outside the range are still tested.
            if (depth < -0.9 || depth > AIM_RANGE + 0.9) {
                continue;
            }
            // Squared perpendicular distance from the ray, by Pythagoras.
            double lateral = px * px + py * py + pz * pz - depth * depth;
            // The cone radius is widened by the block slack. At depth 5, this gives
            // 0.9+0.325×5.9≈2.82, so lateral may be up to ≈7.94.
            double allowed = 0.9 + Math.sqrt(BLUE_AIM_ERROR_SQR) * Math.max(0, depth + 0.9);
            if (lateral > allowed * allowed) {
                continue;
            }
            // The cheap geometric filters run before any block state is read.
            BlockState state = level.getBlockState(pos);
            if (!state.is(MapBlocks.BY_NAME.get("ammopile").get())) {
                continue;
            }
            VoxelShape shape = state.getShape(level, pos, CollisionContext.of(mc.player));
            // Test each box of the shape separately rather than one union box.
            for (AABB surface : shape.toAabbs()) {
                AABB box = surface.move(pos);
                MapLootRenderer.AimResult aim = MapLootRenderer.boxAim(box, eye, view, AIM_RANGE, BLUE_AIM_ERROR_SQR);
                // While nearest is null, any box inside the cone is accepted.
                if (aim == null
                        || nearest != null && !closer(aim.errorSqr(), aim.distanceSqr(), nearest.errorSqr(), nearest.distanceSqr())) {
                    continue;
                }
                // Skip boxes hidden behind another block.
                BlockHitResult sight = level.clip(new ClipContext(eye, aim.point(),
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
                // Hits on the pile's own position are ignored, since the clip may strike another
                // box of the same pile.
                if (sight.getType() == HitResult.Type.BLOCK
                        && !sight.getBlockPos().equals(pos)
                        && eye.distanceTo(sight.getLocation()) + 0.08 < Math.sqrt(aim.distanceSqr())) {
                    continue;
                }
                // Nearest persists across all positions and boxes, so the result is the best box
                // overall.
                nearest = new BlockTarget(pos.immutable(), aim.errorSqr(), aim.distanceSqr(), aim.point());
            }
        }
        return nearest;
    }

    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only main-hand use in adventure mode is handled; everything else stays vanilla.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || !adventure(mc)) {
            return;
        }
        // Recompute the target so it matches the current view before interacting.
        refreshTarget();
        if (block != null && mc.player != null && mc.gameMode != null
                && level.getBlockState(block).is(MapBlocks.BY_NAME.get("ammopile").get())) {
            // Reach is checked again at the moment of use.
            if (reachable && mc.player.canInteractWithBlock(block, 0)) {
                event.setCanceled(true);
                // The handler swings itself only when the result asks for it, so the automatic
                // swing is disabled.
                event.setSwingHand(false);
                // The face is always UP, with the aimed point as the hit location.
                BlockHitResult hit = new BlockHitResult(blockAimPoint, Direction.UP, block, false);
                InteractionResult result = mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit);
                if (result.shouldSwing()) {
                    mc.player.swing(InteractionHand.MAIN_HAND);
                }
                return;
            }
            if (mc.hitResult instanceof BlockHitResult hit
                    && level.getBlockState(hit.getBlockPos()).is(MapBlocks.BY_NAME.get("ammopile").get())) {
                // Block the vanilla use on an ammo pile that is not reachable.
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
        }
        // For a door or no target, entityId is -1, so target is null and vanilla handling
        // continues unless the check below swallows it.
        Entity target = level != null && entityId >= 0 ? level.getEntity(entityId) : null;
        if (reachable && (target instanceof MapLoot || target instanceof CarryableEntity)
                && mc.player != null && mc.gameMode != null
                && mc.player.canInteractWithEntity(target, 0) && !(mc.player.distanceToSqr(target) > 9)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Pass the point the aim cone hit on the target.
            InteractionResult result = mc.gameMode.interactAt(mc.player, target,
                    new EntityHitResult(target, lootAimPoint), InteractionHand.MAIN_HAND);
            if (result.shouldSwing()) {
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }
        // Swallow vanilla use on loot or carryables that are not the reachable target.
        if (mc.hitResult instanceof EntityHitResult hit
                && (hit.getEntity() instanceof MapLoot || hit.getEntity() instanceof CarryableEntity)) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void replaceVanillaBlockOutline(RenderHighlightEvent.Block event) {
        // Without a block target, the vanilla outline is left alone.
        if (!adventure(Minecraft.getInstance()) || block == null) {
            return;
        }
        if (sameInteractable(event.getTarget().getBlockPos(), block)) {
            // Hide the vanilla outline for the highlighted block, including either door half.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || block == null || level == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The block may have changed since the last tick, for example a door becoming locked, so
        // it is checked again.
        if (mc.player == null || !adventure(mc) || !interactable(level.getBlockState(block))) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        BlockState state = level.getBlockState(block);
        // An ammo pile is drawn as its model silhouette into the outline buffer, tinted with the
        // current color.
        if (state.is(MapBlocks.BY_NAME.get("ammopile").get())) {
            OutlineBufferSource outline = mc.renderBuffers().outlineBufferSource();
            int color = color();
            // The color is split into channels: 0x66CCFF gives 102, 204, 255.
            outline.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, 0xFF);
            pose.pushPose();
            pose.translate(block.getX() - camera.x, block.getY() - camera.y, block.getZ() - camera.z);

            BlockRenderDispatcher renderer = mc.getBlockRenderer();
            BakedModel model = renderer.getBlockModel(state);
            ModelData modelData = model.getModelData(level, block, state, level.getModelData(block));
            // The random source is seeded from the position, so model variants match the placed
            // block.
            RandomSource random = RandomSource.create(state.getSeed(block));
            for (RenderType renderType : model.getRenderTypes(state, random, modelData)) {
                pose.pushPose();
                renderer.renderBatched(state, block, level, pose,
                        outline.getBuffer(RenderType.outline(InventoryMenu.BLOCK_ATLAS)), false,
                        random, modelData, renderType);
                pose.popPose();
            }
            pose.popPose();
            // Asks the level renderer to run its outline pass this frame so the silhouette
            // appears.
            event.getLevelRenderer().requestOutlineEffect();
            return;
        }
        // Other blocks get a line outline of their shape instead.
        VertexConsumer vertices = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Channels are scaled to 0–1: 0x66→0.4, 0xCC→0.8, 0xFF→1.0.
        float r = (color() >> 16 & 0xFF) / 255f;
        float g = (color() >> 8 & 0xFF) / 255f;
        float b = (color() & 0xFF) / 255f;
        renderBlock(pose, vertices, block, camera, r, g, b);
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            // The partner half lies one block up or down, depending on HALF.
            BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? block.above() : block.below();
            if (level.getBlockState(other).getBlock() == state.getBlock()) {
                // Outline the other half of the door too.
                renderBlock(pose, vertices, other, camera, r, g, b);
            }
        }
    }

    /**
     * Uses the current state's shape under the player's collision context, offset relative to the
     * camera, at alpha 0.9.
     */
    private static void renderBlock(PoseStack pose, VertexConsumer vertices, BlockPos pos,
                                    Vec3 camera, float r, float g, float b) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos, CollisionContext.of(Minecraft.getInstance().player));
        renderShape(pose, vertices, shape, pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z,
                r, g, b, 0.9f);
    }

    /**
     * Emits each shape edge as two line vertices whose normal is the unit edge direction, as the
     * lines render type expects.
     */
    private static void renderShape(PoseStack pose, VertexConsumer vertices, VoxelShape shape,
                                    double x, double y, double z, float r, float g, float b, float a) {
        PoseStack.Pose matrix = pose.last();
        shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            float dx = (float) (x2 - x1);
            float dy = (float) (y2 - y1);
            float dz = (float) (z2 - z1);
            float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length edges are skipped, since normalizing them would divide by zero.
            if (length == 0) return;
            dx /= length;
            dy /= length;
            dz /= length;
            vertices.addVertex(matrix, (float) (x1 + x), (float) (y1 + y), (float) (z1 + z))
                    .setColor(r, g, b, a).setNormal(matrix, dx, dy, dz);
            vertices.addVertex(matrix, (float) (x2 + x), (float) (y2 + y), (float) (z2 + z))
                    .setColor(r, g, b, a).setNormal(matrix, dx, dy, dz);
        });
    }

    private static boolean interactable(BlockState state) {
        // Doors without a LOCKED property are never interactable.
        return state.is(MapBlocks.BY_NAME.get("ammopile").get())
                || state.getBlock() instanceof MapDoorBlock
                && state.hasProperty(MapDoorBlock.LOCKED) && !state.getValue(MapDoorBlock.LOCKED);
    }

    private static boolean adventure(Minecraft mc) {
        // A null gameMode counts as not adventure.
        return mc.gameMode != null && mc.gameMode.getPlayerMode() == GameType.ADVENTURE;
    }

    /**
     * True for the same position or for vertically adjacent halves of one door type. For example,
     * (4,64,7) and (4,65,7) match, but (4,66,7) does not, because the Y difference is 2.
     */
    private static boolean sameInteractable(BlockPos first, BlockPos second) {
        if (first.equals(second)) return true;
        BlockState a = level.getBlockState(first);
        BlockState b = level.getBlockState(second);
        return a.getBlock() instanceof DoorBlock && a.getBlock() == b.getBlock()
                && first.getX() == second.getX() && first.getZ() == second.getZ()
                && Math.abs(first.getY() - second.getY()) == 1;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Keeps level, so identity tracking survives a cleared target.
     */
    private static void clearTarget() {
        entityId = -1;
        block = null;
        blockAimPoint = null;
        reachable = false;
    }

    /**
     * Forgetting level makes the next tick adopt mc.level fresh.
     */
    private static void clear() {
        clearTarget();
        level = null;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private InteractableHighlights() {}
}
