/*
 * Drives the client side of the chainsaw item: it keeps a per-entity saw state, plays its start,
 * idle and cut sounds, reports the local player's trigger to the server, and draws the saw in
 * first and third person. Server motion packets (received), the predicted shove and the
 * first-person equip logic in tick all write into the shared playing map, keyed by entity id. The
 * sounds and the animation pose then read from that map. Every handler that touches the map calls
 * context() first, so a change of client level stops every sound and clears the map, slot and
 * trigger state before anything else runs.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.ChainsawItem;
import net.alnolia.left2mine.combat.ChainsawNetwork;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.MeleeRuntime;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ChainsawVisuals implements IClientItemExtensions {
    /**
     * Motion clips sampled by name and time in milliseconds. FRAME composes a fixed yaw of 240°
     * and pitch of -35° with the inverse of the idle clip's first weapon rotation, so that idle
     * rotation comes out as exactly that yaw and pitch on screen.
     */
    static final GunMotion.Asset ASSET = ChainsawMotionData.create();
    private static final Quaternionf FRAME = new Quaternionf()
        .rotationY((float) Math.toRadians(240.0))
        .rotateX((float) Math.toRadians(-35.0))
        .mul(new Quaternionf(ASSET.sample("idle", 0).get(GunMotion.WEAPON).rotation()).invert());
    /**
     * Point on the saw, given as 7 and -6 model pixels scaled by modelScale/16 and placed through
     * the idle weapon transform; framed() maps this point exactly onto CAMERA.
     */
    private static final Vec3 ANCHOR = ASSET.sample("idle", 0).get(GunMotion.WEAPON)
        .local(new Vec3(0.0, 7.0, -6.0).scale(ASSET.modelScale() / 16.0F));
    /**
     * View-space spot where ANCHOR lands: right of, below and in front of the eye.
     */
    private static final Vec3 CAMERA = new Vec3(0.305, -0.275, -0.60);
    private static final MeleeHands.SupportArm SUPPORT = new MeleeHands.SupportArm(new Vec3(-0.65, -0.75, 0.15), new Vec3(-0.45, -0.65, -0.25));
    private static final MeleeHands.SupportArm PRIMARY = new MeleeHands.SupportArm(new Vec3(0.65, -0.75, 0.25), new Vec3(0.60, -0.65, -0.10));
    /**
     * Saw state per entity id, for the local player and for other entities; entries are dropped on
     * OFF packets, on an invalid entity in tick, or when the level changes.
     */
    private static final Map<Integer, Playing> playing = new HashMap<>();
    private static ClientLevel level;
    /**
     * Hotbar slot seen on the previous tick; -1 after a reset, so the next tick always counts as a
     * fresh equip.
     */
    private static int selected = -1;
    /**
     * Whether the chainsaw was equipped and usable on the previous tick.
     */
    private static boolean held;
    /**
     * Whether CHAINSAW_RUN went out on the previous tick; a true-to-false change sends a single
     * CHAINSAW_STOP.
     */
    private static boolean sent;
    /**
     * Read only when the left2mine.chainsawOnly system property is set; they then override the
     * clip and time that pose() samples.
     */
    static String previewClip;
    static double previewMs;

    private static final class Playing {
        int mode;
        double since;
        /**
         * Clock time at which CUT last turned into IDLE. Starting at -1000 puts the rev-down
         * window far in the past, so a fresh IDLE entry shows the idle clip at once.
         */
        double release = -1000.0;
        Loop idle;
        Loop cut;
        Start start;
        /**
         * Set once the startup sound for the current draw has been handled, whether or not it
         * actually played.
         */
        boolean starting;

        Playing(int mode, double since) {
            this.mode = mode;
            this.since = since;
        }

        /**
         * Ends every sound this entry owns. Callers drop the entry afterwards, so a later entry
         * builds its sounds again.
         */
        void stop() {
            if (start != null) start.end();
            if (idle != null) idle.end();
            if (cut != null) cut.end();
        }
    }

    /**
     * Shared animation clock. pose() multiplies differences of it by 50 to get milliseconds, so it
     * counts ticks.
     */
    private static double time(float partialTick) {
        return ClientAnimationClock.time(level, partialTick);
    }

    /**
     * Moves a pose-space point so ANCHOR sits at the origin, turns it by FRAME, then shifts it to
     * CAMERA. For example, ANCHOR itself comes out as exactly (0.305, -0.275, -0.60).
     */
    private static Vec3 framed(Vec3 position) {
        var v = FRAME.transform(position.subtract(ANCHOR).toVector3f());
        return new Vec3(v.x, v.y, v.z).add(CAMERA);
    }

    /**
     * Copies the track array so the sampled pose is left unchanged. Only the weapon, hand and
     * elbow tracks are framed; any other track keeps its raw value.
     */
    private static GunMotion.Pose frame(GunMotion.Pose pose) {
        var tracks = pose.tracks().clone();
        for (int i : new int[]{GunMotion.WEAPON, GunMotion.RIGHT_HAND, GunMotion.LEFT_HAND, GunMotion.RIGHT_ELBOW, GunMotion.LEFT_ELBOW})
            tracks[i] = new GunMotion.Transform(framed(tracks[i].position()), new Quaternionf(FRAME).mul(tracks[i].rotation()));
        return new GunMotion.Pose(tracks);
    }

    /**
     * Comparing against mc.level also catches joining and leaving a world, when one side is null.
     */
    private static void context() {
        var mc = Minecraft.getInstance();
        if (level != mc.level) {
            playing.values().forEach(Playing::stop);
            playing.clear();
            level = mc.level;
            sent = false;
            held = false;
            selected = -1;
        }
    }

    /**
     * Applies a server motion packet. OFF drops the entry, an unknown entity gets a fresh entry,
     * and a known one is updated only when the packet really changes something.
     */
    @SubscribeEvent
    public static void received(ChainsawNetwork.Received event) {
        context();
        var p = event.motion;
        // Packets about another dimension are ignored, so entity ids cannot clash across levels.
        if (level == null || !level.dimension().location().equals(p.dimension())) return;

        var s = playing.get(p.entity());
        if (p.mode() == ChainsawNetwork.OFF) {
            if (s != null) {
                s.stop();
                playing.remove(p.entity());
            }
            return;
        }
        if (s == null) {
            playing.put(p.entity(), new Playing(p.mode(), p.since()));
            return;
        }

        // A repeated DRAW counts as a restart only when its start time moves by more than 4 ticks.
        // For example, since 100 against 103 is ignored, while 100 against 110 restarts the draw.
        boolean changed = s.mode != p.mode()
            || p.mode() == ChainsawNetwork.DRAW && Math.abs(s.since - p.since()) > 4.0;
        if (!changed) return;
        // Records the release moment so pose() can play the revDown clip before going back to
        // idle.
        if (s.mode == ChainsawNetwork.CUT && p.mode() == ChainsawNetwork.IDLE) s.release = time(0.0F);
        s.mode = p.mode();
        s.since = p.since();
        // A new draw ends any start sound still playing and clears the flag, so tick plays the
        // start sound again.
        if (p.mode() == ChainsawNetwork.DRAW) {
            if (s.start != null) s.start.end();
            s.starting = false;
        }
    }

    /* Starts a predicted shove on a running saw; otherwise the shove is cancelled. */
    @SubscribeEvent
    public static void shove(ChainsawNetwork.PredictedShove event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var s = playing.get(mc.player.getId());
        if (s != null && s.mode != ChainsawNetwork.DRAW && s.mode != ChainsawNetwork.SHOVE) {
            s.mode = ChainsawNetwork.SHOVE;
            // Restarting the clock here makes pose() begin the shove clip and mainGrip() begin the
            // third-person push.
            s.since = time(0.0F);
        } else event.setCanceled(true);
    }

    /**
     * While the chainsaw is in the main hand, the vanilla attack and its arm swing are cancelled;
     * the saw acts only through the GunAction packets sent in tick.
     */
    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getMainHandItem().getItem() instanceof ChainsawItem && event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
        var mc = Minecraft.getInstance();
        if (level == null || mc.player == null || mc.isPaused()) return;
        boolean equipped = mc.player.getMainHandItem().getItem() instanceof ChainsawItem && MeleeRuntime.allowed(mc.player);
        int slot = mc.player.getInventory().selected;
        // Unequipping or changing slot stops only the local entry and plays the stop sound.
        // Clearing sent also means no CHAINSAW_STOP follows for that release.
        if (held && (!equipped || selected != slot)) {
            var old = playing.remove(mc.player.getId());
            if (old != null) old.stop();
            sent = false;
            PlayerAudio.play(CombatContent.weaponSound("chainsaw_stop"), 0.65F, 1.0F);
        }
        // putIfAbsent keeps any entry the server has already created. Otherwise the local player
        // starts a DRAW right away, without waiting for a packet.
        if (equipped && (!held || selected != slot))
            playing.putIfAbsent(mc.player.getId(), new Playing(ChainsawNetwork.DRAW, time(0.0F)));
        held = equipped;
        selected = slot;

        /* Action 6 is sent while the attack key is held (refreshed every other
           tick), action 7 once it is released. */
        boolean trigger = equipped && mc.screen == null && mc.options.keyAttack.isDown();
        // For example, a press first seen at tickCount 5 sends at 5 because sent is still false,
        // then at 6, 8 and 10, but not at 7 or 9.
        if (trigger && (!sent || mc.player.tickCount % 2 == 0))
            PacketDistributor.sendToServer(new GunAction(slot, GunAction.CHAINSAW_RUN));
        if (sent && !trigger) PacketDistributor.sendToServer(new GunAction(slot, GunAction.CHAINSAW_STOP));
        sent = trigger;

        // The explicit iterator allows entries to be removed while the map is being walked.
        Iterator<Map.Entry<Integer, Playing>> iterator = playing.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var s = entry.getValue();
            // An entry survives only while its entity is loaded, alive, holding a chainsaw in the
            // main hand and allowed by MeleeRuntime.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity actor)
                || !actor.isAlive()
                || !(actor.getMainHandItem().getItem() instanceof ChainsawItem)
                || !MeleeRuntime.allowed(actor)) {
                s.stop();
                iterator.remove();
                continue;
            }

            if (s.mode == ChainsawNetwork.DRAW && !s.starting) {
                /* The startup sound only plays when the start is recent. */
                s.starting = true;
                // For example, a saw that began its draw more than 6 ticks ago, such as one that
                // comes into view mid-draw, gets no start sound.
                if (time(0.0F) - s.since < 6.0) {
                    s.start = new Start(actor);
                    mc.getSoundManager().play(s.start);
                }
            }
            // Every mode except DRAW counts as running, so IDLE, CUT and SHOVE all create the idle
            // loop.
            boolean running = s.mode != ChainsawNetwork.DRAW;
            if (running && s.idle == null) {
                s.idle = new Loop(actor, false);
                mc.getSoundManager().play(s.idle);
            }
            if (s.mode == ChainsawNetwork.CUT && s.cut == null) {
                s.cut = new Loop(actor, true);
                mc.getSoundManager().play(s.cut);
            }
            // The loops are never swapped, only retargeted. While cutting, the idle loop drops to
            // 0.06 under the cut loop at 0.85; after a cut the cut loop fades to zero but stays
            // alive.
            if (s.idle != null) s.idle.target = running ? (s.mode == ChainsawNetwork.CUT ? 0.06F : 0.45F) : 0.0F;
            if (s.cut != null) s.cut.target = s.mode == ChainsawNetwork.CUT ? 0.85F : 0.0F;
        }
    }

    /**
     * Counts idle and cut loops across all entries that are still playing; start sounds are not
     * included.
     */
    static int activeLoops() {
        return (int) playing.values().stream()
            .flatMap(p -> Stream.of(p.idle, p.cut))
            .filter(Objects::nonNull)
            .filter(l -> !l.isStopped())
            .count();
    }

    private static GunMotion.Pose pose(Playing s, double now) {
        // Elapsed time in milliseconds, since each clock unit is 50 ms.
        double ms = (now - s.since) * 50.0;
        // Standalone coordinate calibration, not an in-game feature.
        if (Boolean.getBoolean("left2mine.chainsawOnly") && previewClip != null)
            return frame(ASSET.sample(previewClip, previewMs));
        // Shove is stretched so its clip always spans 700 ms. Cut plays revUp once and then loops
        // cut; for example, with revUp at 300 ms and cut at 500 ms, ms=1050 samples cut at 250.
        // Idle loops on the absolute clock, so it is not tied to any state start.
        var pose = s.mode == ChainsawNetwork.DRAW ? ASSET.sample("draw", ms)
            : s.mode == ChainsawNetwork.SHOVE ? ASSET.sample("shove", ms / 700.0 * ASSET.duration("shove"))
            : s.mode == ChainsawNetwork.CUT ? (ms < ASSET.duration("revUp")
                ? ASSET.sample("revUp", ms)
                : ASSET.sample("cut", (ms - ASSET.duration("revUp")) % ASSET.duration("cut")))
            : (now - s.release) * 50.0 < ASSET.duration("revDown")
                ? ASSET.sample("revDown", (now - s.release) * 50.0)
                : ASSET.sample("idle", now * 50.0 % ASSET.duration("idle"));
        return frame(pose);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        context();
        var mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getMainHandItem().getItem() instanceof ChainsawItem) || !MeleeRuntime.allowed(mc.player))
            return;
        // The event is cancelled for both hands, so vanilla never draws the off-hand either, but
        // the saw and arms are drawn only on the main-hand call.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        var s = playing.get(mc.player.getId());
        // Without an entry, a temporary IDLE state starting now is used, so the saw still draws in
        // the idle pose.
        if (s == null) s = new Playing(ChainsawNetwork.IDLE, time(0.0F));
        var p = pose(s, time(event.getPartialTick()));
        var stack = event.getPoseStack();
        boolean left = mc.player.getMainArm() == HumanoidArm.LEFT;
        stack.pushPose();
        // A left main arm mirrors the whole pose along x, hands included.
        stack.scale(left ? -1.0F : 1.0F, 1.0F, 1.0F);
        MeleeHands.render(stack, event.getMultiBufferSource(), event.getPackedLight(), p.get(GunMotion.RIGHT_HAND).position(),
            p.get(GunMotion.LEFT_HAND).position(), p.get(GunMotion.RIGHT_ELBOW).position(), p.get(GunMotion.LEFT_ELBOW).position(), left, 1.0F, false, SUPPORT, PRIMARY);
        // After the arms are drawn, the stack moves into the weapon track's space and is scaled to
        // model units for the saw parts.
        GunMotion.Transform weapon = p.get(GunMotion.WEAPON);
        stack.translate(weapon.position().x, weapon.position().y, weapon.position().z);
        stack.mulPose(weapon.rotation());
        stack.scale(ASSET.modelScale(), ASSET.modelScale(), ASSET.modelScale());
        renderParts(mc.player, mc.player.getMainHandItem(), stack, event.getMultiBufferSource(), event.getPackedLight(), s, p,
            time(event.getPartialTick()));
        stack.popPose();
    }

    /**
     * Draws one standalone baked model named item/chainsaw/<name>, using the held stack for item
     * rendering.
     */
    private static void part(LivingEntity actor, ItemStack item, PoseStack stack, MultiBufferSource buffers, int light, String name) {
        var mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(ModelResourceLocation.standalone(CombatContent.id("item/chainsaw/" + name)));
        mc.getItemRenderer().render(item, ItemDisplayContext.NONE, false, stack, buffers, light,
            OverlayTexture.NO_OVERLAY, model);
    }

    private static void renderParts(LivingEntity actor, ItemStack item, PoseStack stack, MultiBufferSource buffers, int light,
                                    Playing s, GunMotion.Pose p, double now) {
        part(actor, item, stack, buffers, light, "body");
        // While cutting, the chain model cycles through four frames, two per tick. For example,
        // now=10.6 gives floor(21.2)=21, and 21 mod 4 = 1.
        int frameIndex = s.mode == ChainsawNetwork.CUT ? Math.floorMod((int) (now * 2), 4) : 0;
        part(actor, item, stack, buffers, light, "chain_" + frameIndex);
        stack.pushPose();
        // Fraction of the draw clip that has elapsed; pushPose above keeps the pull handle's
        // offset from reaching anything drawn after this method.
        double cycle = (now - s.since) * 50.0 / ASSET.duration("draw");
        if (Boolean.getBoolean("left2mine.chainsawOnly") && "draw".equals(previewClip)) cycle = previewMs / ASSET.duration("draw");
        if ((s.mode == ChainsawNetwork.DRAW || "draw".equals(previewClip)) && cycle > 0.08 && cycle < 0.75) {
            GunMotion.Transform weapon = p.get(GunMotion.WEAPON);
            // Brings the right hand into the weapon's unrotated frame; dividing by modelScale
            // below turns it into model units, the same units as the handle's rest point centre.
            var local = new Quaternionf(weapon.rotation()).invert()
                .transform(p.get(GunMotion.RIGHT_HAND).position().subtract(weapon.position()).toVector3f());
            Vec3 centre = new Vec3(0.151875, 0.48125, -0.315625);
            Vec3 handle = new Vec3(local.x, local.y, local.z).scale(1.0F / ASSET.modelScale());
            Vec3 delta = handle.subtract(centre);
            /* During the draw the pull handle follows the hand, easing in and
               then back to its rest position. */
            double insert = smooth((cycle - 0.08) / 0.08);
            // insert ramps from 0 to 1 over cycle 0.08–0.16, and releaseOut falls from 1 to 0 over
            // 0.66–0.75. For example, at cycle 0.12 the handle covers smooth(0.5)=0.5 of the way
            // to the hand.
            double releaseOut = 1.0 - smooth((cycle - 0.66) / 0.09);
            delta = delta.scale(insert * releaseOut);
            cord(stack, buffers, centre, centre.add(delta));
            // The translation is applied after the cord is drawn, so the cord runs from the rest
            // point to the moved handle while only the pull model shifts.
            stack.translate(delta.x, delta.y, delta.z);
        }
        part(actor, item, stack, buffers, light, "pull");
        stack.popPose();
    }

    /**
     * Smoothstep on the input clamped to 0..1: 0 maps to 0, 1 to 1, and 0.5 to 0.25*2 = 0.5, with
     * a flat slope at both ends.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    private static void cord(PoseStack stack, MultiBufferSource buffers, Vec3 from, Vec3 to) {
        /* Draws the starter cord as a single dark line segment. */
        Vec3 direction = to.subtract(from).normalize();
        // Skips a segment too short to give a usable direction; the lines render type needs a
        // normal on each vertex.
        if (direction.lengthSqr() < 0.001) return;
        VertexConsumer out = buffers.getBuffer(RenderType.lines());
        for (Vec3 p : new Vec3[]{from, to})
            out.addVertex(stack.last(), (float)p.x, (float)p.y, (float)p.z)
                .setColor(0.04F, 0.04F, 0.04F, 1.0F)
                .setNormal(stack.last(), (float)direction.x, (float)direction.y, (float)direction.z);
    }

    /**
     * Third-person saw orientation. MAIN_LOCAL and SUPPORT_LOCAL are the two grip points in model
     * pixels, and only their difference is used.
     */
    private static final Quaternionf WORLD = new Quaternionf().rotationY((float)Math.toRadians(-25)).rotateX((float)Math.toRadians(155));
    private static final Vec3 MAIN_LOCAL = new Vec3(8.0, 14.2, -3.5);
    private static final Vec3 SUPPORT_LOCAL = new Vec3(12.5, 12.7, 7.3);

    private static Vec3 mainGrip(LivingEntity actor) {
        var s = playing.get(actor.getId());
        // The shove pushes the grip forward along -z on a half sine over 14 ticks. For example, 7
        // ticks in gives sin(π/2)*0.15, so z = -0.27; from 14 ticks on the offset is back near
        // zero.
        double shove = s == null || s.mode != ChainsawNetwork.SHOVE ? 0.0
            : Math.sin(Math.clamp((time(0.0F) - s.since) / 14.0, 0.0, 1.0) * Math.PI) * 0.15;
        return new Vec3(-0.26, 0.72, -0.12 - shove);
    }

    private static Vec3 supportGrip(LivingEntity actor) {
        // The grip difference (4.5, -1.5, 10.8) times 0.0375 is (0.16875, -0.05625, 0.405). It is
        // turned by WORLD and added to the main grip, so the support hand follows the shove too.
        var v = WORLD.transform(SUPPORT_LOCAL.subtract(MAIN_LOCAL).scale(0.0375).toVector3f());
        return mainGrip(actor).add(v.x, v.y, v.z);
    }

    /**
     * Aims the main arm at the main grip and the other arm at the support grip; it does nothing
     * unless the chainsaw is held and allowed.
     */
    public static void poseArms(HumanoidModel<?> model, LivingEntity actor) {
        if (!(actor.getMainHandItem().getItem() instanceof ChainsawItem) || !MeleeRuntime.allowed(actor))
            return;
        boolean left = actor.getMainArm() == HumanoidArm.LEFT;
        aim(left ? model.leftArm : model.rightArm, mainGrip(actor), left);
        aim(left ? model.rightArm : model.leftArm, supportGrip(actor), left);
    }

    private static void aim(ModelPart arm, Vec3 target, boolean left) {
        // Grips are given for a right-handed pose, so a left main arm mirrors the target along x.
        if (left) target = target.multiply(-1.0, 1.0, 1.0);
        /* Points the arm at the target and stretches it to the distance, within limits. */
        Vec3 d = target.subtract(arm.x / 16.0F, arm.y / 16.0F, arm.z / 16.0F);
        // Arm pivots are in pixels, hence the /16 above. The stretch is distance over 0.625,
        // clamped to 0.85–1.12; for example, a distance of 0.7 gives 1.12.
        arm.yScale = (float)Math.clamp(d.length() / 0.625, 0.85, 1.12);
        // Rotation from +Y onto the pivot-to-target direction, split into Z-Y-X Euler angles for
        // the model part.
        var q = new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, (float)d.x, (float)d.y, (float)d.z);
        var angles = q.getEulerAnglesZYX(new Vector3f());
        arm.xRot = angles.x;
        arm.yRot = angles.y;
        arm.zRot = angles.z;
    }

    /* Renders the saw at the main grip; returns whether the item was handled here. */
    public static boolean thirdPersonItem(LivingEntity actor, ItemStack item, HumanoidArm arm, PoseStack stack,
                                          MultiBufferSource buffers, int light) {
        // Returning false leaves the item to normal rendering, such as off-hand copies or a
        // chainsaw that MeleeRuntime does not allow.
        if (!(item.getItem() instanceof ChainsawItem) || arm != actor.getMainArm() || !MeleeRuntime.allowed(actor))
            return false;
        stack.pushPose();
        if (arm == HumanoidArm.LEFT) stack.scale(-1.0F, 1.0F, 1.0F);
        Vec3 g = mainGrip(actor); stack.translate(g.x, g.y, g.z);
        // The transforms run in order: move to the grip, turn by WORLD, scale down, then offset so
        // the model's handle sits on the grip.
        stack.mulPose(WORLD); stack.scale(0.6F, 0.6F, 0.6F); stack.translate(0.0, -.3875, .71875);
        part(actor, item, stack, buffers, light, "body");
        part(actor, item, stack, buffers, light, "pull");
        var active = playing.get(actor.getId());
        // Uses the tick clock without a partial tick, so the third-person chain steps on whole
        // frames.
        int frame = active != null && active.mode == ChainsawNetwork.CUT ? Math.floorMod((int)(time(0.0F) * 2.0), 4) : 0;
        part(actor, item, stack, buffers, light, "chain_" + frame);
        stack.popPose();
        return true;
    }

    /**
     * Always the ITEM pose, whichever hand asks; the two-handed grip comes from poseArms.
     */
    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity actor, InteractionHand hand, ItemStack stack) {
        return HumanoidModel.ArmPose.ITEM;
    }

    /**
     * One-shot startup sound that follows its entity.
     */
    private static final class Start extends AbstractTickableSoundInstance {
        private final LivingEntity actor;

        Start(LivingEntity actor) {
            super(CombatContent.weaponSound("chainsaw_start"), SoundSource.PLAYERS, RandomSource.create());
            this.actor = actor;
            volume = 0.9F;
            // Played without attenuation for the local player; for anyone else it is positional,
            // with linear falloff.
            relative = actor == Minecraft.getInstance().player;
            attenuation = relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            if (!relative) { x = actor.getX(); y = actor.getY(); z = actor.getZ(); }
        }

        /**
         * Cuts the sound short once the entity leaves, changes level, loses permission or stops
         * holding a chainsaw.
         */
        public void tick() {
            if (actor.isRemoved() || actor.level() != Minecraft.getInstance().level
                || !MeleeRuntime.allowed(actor)
                || !(actor.getMainHandItem().getItem() instanceof ChainsawItem)) { end(); return; }
            if (!relative) { x = actor.getX(); y = actor.getY(); z = actor.getZ(); }
        }

        /**
         * Marks the instance stopped and also tells the sound manager, so it stops now and not
         * only at the next tick check.
         */
        void end() { stop(); Minecraft.getInstance().getSoundManager().stop(this); }
    }

    /**
     * Looping saw sound whose volume tick eases toward a target set by ChainsawVisuals.tick.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        final LivingEntity actor;
        float target;

        Loop(LivingEntity actor, boolean cut) {
            super(CombatContent.weaponSound(cut ? "chainsaw_cut" : "chainsaw_idle"), SoundSource.PLAYERS, RandomSource.create());
            this.actor = actor;
            looping = true;
            delay = 0;
            // Starts near silence and fades in from there.
            volume = 0.001F;
            relative = actor == Minecraft.getInstance().player;
        }

        /**
         * Lets the sound manager start the loop even though it begins nearly silent.
         */
        public boolean canStartSilent() { return true; }

        public void tick() {
            if (actor.isRemoved() || actor.level() != Minecraft.getInstance().level) { end(); return; }
            if (!relative) { x = actor.getX(); y = actor.getY(); z = actor.getZ(); }
            // Volume rises at most 0.2 and falls at most 0.15 per tick. For example, going from
            // 0.001 to 0.45 takes three ticks: 0.201, then 0.401, then 0.45.
            volume += Math.clamp(target - volume, -0.15F, 0.2F);
        }

        void end() { stop(); Minecraft.getInstance().getSoundManager().stop(this); }
    }
}
