/*
 * Keeps the client's list of corpse ragdolls in step with the server and draws them. Spawn packets
 * are checked, may fire a one-time death burst, and then either only remove the dying entity or
 * add a ragdoll body to the shared scene before removing it. Each client tick advances the scene
 * and lets every body bleed. After entities render, each visible body is drawn part by part: one
 * of three model families is chosen by skin number, and every part is stretched between two
 * ragdoll points. The current level, its collision view and all cached models are shared static
 * state, and checkLevel resets them whenever the level changes.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.ragdoll.RagdollPose;
import net.alnolia.left2mine.ragdoll.RagdollScene;
import net.alnolia.left2mine.ragdoll.RagdollSettings;

import org.joml.Quaternionf;

/** Client-side corpse state and rendering. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class RagdollClient {
    private static RagdollScene SCENE = new RagdollScene();

    /**
     * Replaces the live scene, but only when the system property is true. Otherwise it throws and
     * leaves the scene untouched.
     */
    static void benchmarkScene(RagdollScene scene) {
        if (!Boolean.getBoolean("left2mine.corpseFps")) {
            throw new IllegalStateException("Benchmark is disabled");
        }
        SCENE = scene;
    }
    /**
     * Compared by reference in checkLevel to detect a level change; it is null between logout and
     * the next level.
     */
    private static ClientLevel level;
    private static RagdollCollisions.World collisions;
    /**
     * Built lazily on the first render and shared by every common infected corpse, so the pose of
     * each part is overwritten before it is drawn.
     */
    private static HumanoidModel<CommonInfected> model;

    /** Current live corpse ragdolls, for tests and diagnostics. */
    public static int corpseCount() {
        return SCENE.bodies().size();
    }

    static RagdollBody corpse(UUID id) {
        // Linear search over the scene; returns null when no body has this id.
        return SCENE.bodies().stream().filter(body -> body.id.equals(id)).findFirst().orElse(null);
    }
    /**
     * Keyed by the slim flag, so at most two part arrays are ever built.
     */
    private static final Map<Boolean, ModelPart[]> survivorModels = new HashMap<>();
    /**
     * Point-index pairs for the six segments (body, two arms, two legs, head). Segment n is drawn
     * from point SURVIVOR_STARTS[n] to point SURVIVOR_ENDS[n], so the head runs from point 1 to
     * point 0.
     */
    private static final int[] SURVIVOR_STARTS = {1, 2, 3, 7, 8, 1};
    private static final int[] SURVIVOR_ENDS = {6, 4, 5, 9, 10, 0};
    private static final Map<Integer, SpecialModel> specialModels = new HashMap<>();
    /**
     * Insertion order lets the oldest id be evicted first once the cap of 256 is passed.
     */
    private static final LinkedHashSet<UUID> deathEffects = new LinkedHashSet<>();

    /** Reset visual state when a different level loads, as entity ids are level-scoped. */
    private static void checkLevel() {
        // Runs at the start of spawn, clear and tick, so stale bodies from a previous level are
        // dropped before any new data is used.
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            SCENE.clear();
            deathEffects.clear();
            level = current;
            collisions = current == null ? null : RagdollCollisions.in(current);
        }
    }

    /** Convert a dying mob into an independent corpse. */
    @SubscribeEvent
    public static void spawn(RagdollNetwork.Spawned event) {
        checkLevel();
        Minecraft minecraft = Minecraft.getInstance();
        RagdollNetwork.Spawn packet = event.packet;
        // Drops packets for another dimension and any packet whose yaw, force or velocity is NaN
        // or infinite, before they can reach the ragdoll.
        if (level == null || minecraft.player == null
                || !level.dimension().location().equals(packet.dimension())
                || !Float.isFinite(packet.yaw()) || !Double.isFinite(packet.force().lengthSqr())
                || !Double.isFinite(packet.velocity().lengthSqr())) {
            return;
        }
        Entity source = level.getEntity(packet.entityId());
        // The id match guards against a numeric entity id that now belongs to a different entity.
        // Only a matching infected or bot is removed from the level, or used for the interpolated
        // start.
        boolean removable = (source instanceof CommonInfected || source instanceof SpecialInfected
                || source instanceof SurvivorBot) && source.getUUID().equals(packet.id());
        Vec3 origin = packet.position();
        // Start from the entity's interpolated render position and body yaw when it is still known.
        float yaw = packet.yaw();
        if (removable) {
            float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
            // This cast is reached only when removable is true.
            LivingEntity living = (LivingEntity) source;
            origin = new Vec3(Mth.lerp(partial, living.xOld, living.getX()),
                    Mth.lerp(partial, living.yOld, living.getY()),
                    Mth.lerp(partial, living.zOld, living.getZ()));
            yaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
        }
        // One death burst per corpse id: random emit direction, random length in [0, 1],
        // scaled by 1/2 (smoker) or 1/1.5 (bile).
        if ((packet.skin() == 9 || packet.skin() == 10) && deathEffects.add(packet.id())) {
            while (deathEffects.size() > 256) {
                deathEffects.remove(deathEffects.iterator().next());
            }
            // Seeding from the corpse id makes the burst pattern the same every time for the same
            // id.
            RandomSource random = RandomSource.create(packet.id().getLeastSignificantBits());
            boolean smoker = packet.skin() == 9;
            int count = InfectedVisuals.deathParticleCount();
            for (int particle = 0; particle < count; particle++) {
                Vec3 direction = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5)
                        .normalize();
                // For example, a smoker particle with unit direction (1,0,0) and nextFloat 0.6
                // gets an x velocity of 0.6 / 2.0 = 0.3.
                double speed = smoker ? 2.0 : 1.5;
                level.addParticle(smoker ? CombatEffects.SMOKER_CLOUD.get() : CombatEffects.BILE.get(),
                        origin.x, origin.y + 1.5, origin.z,
                        direction.x * random.nextFloat() / speed,
                        direction.y * random.nextFloat() / speed,
                        direction.z * random.nextFloat() / speed);
            }
            if (smoker) {
                level.playLocalSound(origin.x, origin.y, origin.z, CombatContent.weaponSound("smoker_explode"),
                        SoundSource.HOSTILE, 8f, 1f, false);
            }
        }
        // This skin bursts and vanishes without a ragdoll.
        if (packet.skin() == 10) {
            if (removable) {
                level.removeEntity(packet.entityId(), Entity.RemovalReason.DISCARDED);
            }
            return;
        }
        // When the scene refuses the body, the method returns before removal, so the living entity
        // stays in the level.
        if (!SCENE.add(RagdollBody.withSeveredParts(packet.id(), packet.skin(), origin, yaw, packet.force(),
                packet.posture(), packet.impactOffset(), packet.severedMask(), packet.instaKill())
                .inheritVelocity(packet.velocity()), minecraft.player.position(), RagdollSettings.MAX_CORPSES.get())) {
            return;
        }
        if (removable) {
            level.removeEntity(packet.entityId(), Entity.RemovalReason.DISCARDED);
        }
    }

    @SubscribeEvent
    public static void clear(RagdollNetwork.Cleared event) {
        checkLevel();
        // Only a clear aimed at the current dimension empties the scene.
        if (level != null && level.dimension().location().equals(event.packet.dimension())) {
            SCENE.clear();
            deathEffects.clear();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SCENE.clear();
        deathEffects.clear();
        // Nulling the level here makes the next checkLevel treat any level as new.
        level = null;
        collisions = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();
        Minecraft minecraft = Minecraft.getInstance();
        // No simulation while paused, so corpses freeze in place.
        if (level == null || minecraft.player == null || minecraft.isPaused()) {
            return;
        }
        // The scene is advanced first, then bleeding reads each body's updated state.
        SCENE.tick(minecraft.player.position(), RagdollSettings.MAX_CORPSES.get(), RagdollSettings.DESPAWN_AGE.get(),
                collisions);
        for (RagdollBody body : SCENE.bodies()) {
            BloodClient.bleed(body);
        }
    }

    /** Hide the living original while the scene shows its corpse. */
    @SubscribeEvent
    public static void hideDyingMob(RenderLivingEvent.Pre<?, ?> event) {
        // Survivor bots are not hidden here. With a corpse cap of zero, the living mob is never
        // hidden.
        if ((event.getEntity() instanceof CommonInfected || event.getEntity() instanceof SpecialInfected)
                && RagdollSettings.MAX_CORPSES.get() > 0
                && SCENE.hides(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only at the after-entities stage. checkLevel is not called here, so the level is
        // whatever the last tick or packet left.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || level == null || SCENE.bodies().isEmpty()) {
            return;
        }
        // Flush only the render types the corpses used.
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Gathers the render types that were filled this frame, so only those batches are ended
        // afterwards.
        Set<RenderType> used = new HashSet<>();
        renderBodies(event.getPoseStack(), event.getCamera().getPosition(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false), event.getFrustum(), buffers, used);
        for (RenderType type : used) {
            buffers.endBatch(type);
        }
    }

    /** Returns how many visible corpses were drawn; used by the isolated renderer benchmark. */
    static int renderBodies(PoseStack pose, Vec3 camera, float partial, Frustum frustum,
            MultiBufferSource buffers, Set<RenderType> used) {
        // The used set may be null; types are then left for the caller's buffer source to flush.
        if (level == null || SCENE.bodies().isEmpty()) {
            return 0;
        }
        if (model == null) {
            model = new HumanoidModel<>(LayerDefinition.create(
                    HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot());
            for (ModelPart part : new ModelPart[]{model.head, model.body, model.rightArm, model.leftArm,
                    model.rightLeg, model.leftLeg}) {
                // The shared model is posed entirely by the ragdoll, so parts start at the origin.
                part.setPos(0.0F, 0.0F, 0.0F);
            }
        }
        int visible = 0;
        for (RagdollBody body : SCENE.bodies()) {
            // Bodies outside the frustum are skipped and not counted in the returned total.
            if (!frustum.isVisible(body.bounds())) {
                continue;
            }
            visible++;
            // Skins 16 and up pick a survivor texture by skin - 16, skins below 8 a common
            // texture, and 8 to 15 a special texture by skin - 8. For example, skin 19 uses
            // SurvivorCharacter.byId(3) and skin 12 uses SpecialKind index 4.
            RenderType type = RenderType.entityCutoutNoCull(body.skin >= 16
                    ? CombatContent.id("textures/entity/survivors/"
                        + SurvivorCharacter.byId(body.skin - 16).id() + ".png")
                    : body.skin < 8 ? InfectedVisuals.commonTexture(body.skin)
                    : CombatContent.id("textures/entity/mobs/"
                        + SpecialKind.values()[body.skin - 8].id() + ".png"));
            VertexConsumer vertices = buffers.getBuffer(type);
            if (used != null) {
                used.add(type);
            }
            // Vector from point 7 to point 8, the start points of the two legs. It is computed
            // once per body and handed to every part's rotation.
            Vec3 right = body.renderPoint(8, partial).subtract(body.renderPoint(7, partial));
            if (body.skin >= 8 && body.skin < 16) {
                // One baked special model per skin number, reused across frames and bodies.
                SpecialModel special = specialModels.computeIfAbsent(body.skin, skin -> {
                    SpecialKind kind = SpecialKind.values()[skin - 8];
                    return new SpecialModel(SpecialModel.layer(kind).bakeRoot(), kind);
                });
                ModelPart[] parts = {special.body, special.rightArm, special.leftArm, special.rightLeg,
                    special.leftLeg, special.head};
                // The model is shared; hide every part and show each one only while it is drawn.
                for (ModelPart part : parts) {
                    part.visible = false;
                }
                if (body.skin == 9) {
                    special.find("smokerTongue").visible = true;
                }
                // Same segment pairs as SURVIVOR_STARTS and SURVIVOR_ENDS, indexed by the parts
                // array order above.
                int[] starts = {1, 2, 3, 7, 8, 1};
                int[] ends = {6, 4, 5, 9, 10, 0};
                // Skin 11 replaces the single body segment with two halves split at point 11: the
                // pelvis runs from 11 to 6 as part index 6, and the chest from 1 to 11 as part
                // index 7.
                if (body.skin == 11) {
                    ModelPart chest = special.find("chest");
                    ModelPart pelvis = special.find("pelvis");
                    chest.visible = false;
                    pelvis.visible = true;
                    pelvis.setPos(0, 0, 0);
                    pelvis.zRot = 0;
                    pelvis.yRot = 0;
                    pelvis.xRot = 0;
                    limb(pelvis, body, 11, 6, right, partial, camera, pose, vertices, false, 6);
                    pelvis.visible = false;
                    chest.visible = true;
                    chest.setPos(0, 0, 0);
                    chest.zRot = 0;
                    chest.yRot = 0;
                    chest.xRot = 0;
                    limb(chest, body, 1, 11, right, partial, camera, pose, vertices, false, 7);
                    chest.visible = false;
                }
                // For skin 11 the loop starts at 1, so the whole-body part is skipped because the
                // pelvis and chest already cover it.
                for (int part = body.skin == 11 ? 1 : 0; part < parts.length; part++) {
                    ModelPart limb = parts[part];
                    limb.visible = true;
                    // Position and rotation are reset because limb only applies the pose stack
                    // transform, and the shared part keeps whatever values it had before.
                    limb.setPos(0, 0, 0);
                    limb.zRot = 0;
                    limb.yRot = 0;
                    limb.xRot = 0;
                    limb(limb, body, starts[part], ends[part], right, partial, camera, pose, vertices, part == 5, part);
                    limb.visible = false;
                }
                continue;
            }
            if (body.skin >= 16) {
                // Survivor parts come in pairs of base and overlay layer, both drawn on the same
                // segment. For example, segment 5 draws parts[10] (head) and parts[11] (hat) from
                // point 1 to point 0 as a head.
                ModelPart[] parts = survivorParts(SurvivorCharacter.byId(
                    body.skin - 16).slim());
                for (int part = 0; part < SURVIVOR_STARTS.length; part++) {
                    limb(parts[part * 2], body, SURVIVOR_STARTS[part], SURVIVOR_ENDS[part],
                        right, partial, camera, pose, vertices, part == 5, part);
                    limb(parts[part * 2 + 1], body, SURVIVOR_STARTS[part], SURVIVOR_ENDS[part],
                        right, partial, camera, pose, vertices, part == 5, part);
                }
                continue;
            }
            // The common model's segments follow the same point pairs and part indices as the
            // tables.
            limb(model.body, body, 1, 6, right, partial, camera, pose, vertices, false, 0);
            limb(model.rightArm, body, 2, 4, right, partial, camera, pose, vertices, false, 1);
            limb(model.leftArm, body, 3, 5, right, partial, camera, pose, vertices, false, 2);
            limb(model.rightLeg, body, 7, 9, right, partial, camera, pose, vertices, false, 3);
            limb(model.leftLeg, body, 8, 10, right, partial, camera, pose, vertices, false, 4);
            limb(model.head, body, 1, 0, right, partial, camera, pose, vertices, true, 5);
        }
        return visible;
    }

    private static ModelPart[] survivorParts(boolean slim) {
        return survivorModels.computeIfAbsent(slim, key -> {
            // The model is built only to borrow its parts; each part is zeroed so the ragdoll pose
            // alone places it.
            PlayerModel<SurvivorBot> player = new PlayerModel<>(LayerDefinition.create(
                PlayerModel.createMesh(CubeDeformation.NONE, key), 64, 64).bakeRoot(), key);
            ModelPart[] parts = {player.body, player.jacket, player.rightArm, player.rightSleeve,
                player.leftArm, player.leftSleeve, player.rightLeg, player.rightPants,
                player.leftLeg, player.leftPants, player.head, player.hat};
            for (ModelPart part : parts) {
                part.setPos(0, 0, 0);
            }
            return parts;
        });
    }

    private static void limb(ModelPart part, RagdollBody body, int childIndex, int parentIndex, Vec3 right,
            float partial, Vec3 camera, PoseStack pose, VertexConsumer vertices, boolean isHead, int part_index) {
        // The rotation is taken from the passed child index before partStart may replace it. The
        // replaced index then only moves the drawing start point a.
        Quaternionf rotation = RagdollPose.partRotation(body, childIndex, parentIndex, isHead, part_index, partial);
        childIndex = body.partStart(part_index, childIndex);
        Vec3 a = body.renderPoint(childIndex, partial);
        Vec3 b = body.renderPoint(parentIndex, partial);
        pose.pushPose();
        float depthScale = RagdollPose.depthScale(part_index);
        // The scale is applied before the translate, so the camera-relative offset is scaled along
        // with the part.
        pose.scale(depthScale, depthScale, depthScale);
        pose.translate(a.x - camera.x, a.y - camera.y, a.z - camera.z);
        pose.mulPose(rotation);
        // Light is sampled at the midpoint of the segment rather than at either end.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(a.lerp(b, 0.5)));
        // Offset the pelvis segment of the split torso.
        if (body.skin == 11 && part_index == 6) {
            pose.translate(0, 1, -0.2);
        }
        // Offset the chest segment of the split torso.
        if (body.skin == 11 && part_index == 7) {
            pose.translate(0, 0.75, -0.2);
        }
        // Move to the far end of the segment and tilt by about 20 degrees less the model's slope.
        if (body.skin == 14 && part_index == 0) {
            pose.translate(0, a.distanceTo(b), 0);
            // With atan2(2, 7) ≈ 0.2783, the extra tilt is 0.3491 - 0.2783 ≈ 0.0708 radians, about
            // 4 degrees.
            pose.mulPose(new Quaternionf().rotationX(0.3491f - (float) Math.atan2(2.0, 7.0)));
        }
        // Shrink this skin to 86%.
        if (body.skin == 15) {
            if (part_index == 0) {
                // The body is drawn from the far end of its segment.
                pose.translate(0, a.distanceTo(b), 0);
            }
            pose.scale(0.86f, 0.86f, 0.86f);
        }
        // Shift the right arm outward along local +X.
        if (body.skin >= 13 && body.skin <= 14 && part_index == 1) {
            // These are model pixels over 16: 3.5 / 16 = 0.21875 for skin 13 and 1.5 / 16 =
            // 0.09375 for skin 14.
            pose.translate(((body.skin == 13 ? 3.5 : 1.5) / 16.0), 0, 0);
        }
        // Shift the left arm inward along local -X.
        if (body.skin >= 13 && body.skin <= 14 && part_index == 2) {
            // -0.09375 is -1.5 / 16, which mirrors skin 14's right-arm shift.
            pose.translate(-0.09375, 0, 0);
        }
        part.render(pose, vertices, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private RagdollClient() {
    }
}
