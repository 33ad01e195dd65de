/*
 * Plays gun animation clips on the client, keeping one playing-clip record per entity id in a
 * shared map. Records come from local predicted starts (draw, fire, shove) or from server motion
 * packets. Each frame a record is sampled into a pose that blends in from the previous pose and
 * back out to idle. Client ticks prune finished, aborted or stale records and play sound cues as
 * clip time passes them. The render-hand handler draws arms, gun parts and muzzle flash from that
 * pose in place of vanilla hands. Every entry point first calls context(), which resets the shared
 * state when the level or player changes and starts a draw when the selected slot or item changes.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Replays gun clips, blended from wherever the previous motion left the
    pose so nothing snaps. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class AnimatedGunVisuals {
    /**
     * One running clip for one entity. Start and duration are in animation-clock ticks, and
     * sample() converts them to milliseconds at 50 per tick. transitionStart and transitionMs
     * define the blend in from the pose in from; a null from means no blend in.
     */
    static final class Playing {
        final GunMotionNetwork.Action action;
        final String id;
        final double start, duration, transitionStart, transitionMs;
        final GunMotion.Pose from;
        final boolean predicted;
        /**
         * Clip age in ms up to which sound cues have been played. It starts at -1 so that a cue at
         * 0 ms still passes the strict "soundTime < ms" test on the first call.
         */
        double soundTime = -1.0;

        Playing(GunMotionNetwork.Action action, String id, double start, double duration, double transitionStart, double transitionMs, GunMotion.Pose from, boolean predicted) {
            this.action = action;
            this.id = id;
            this.start = start;
            this.duration = duration;
            this.transitionStart = transitionStart;
            this.transitionMs = transitionMs;
            this.from = from;
            this.predicted = predicted;
        }

        /**
         * Uses the default blend-in length: 20 ms for fire actions and 55 ms for everything else.
         */
        Playing(GunMotionNetwork.Action action, String id, double start, double duration, double transitionStart, GunMotion.Pose from, boolean predicted) {
            this(action, id, start, duration, transitionStart, fireAction(action) ? 20.0 : 55.0, from, predicted);
        }

        String clip() {
            return GunPresentation.profile(id).clip(action);
        }

        /**
         * Maps gameplay time onto the clip's own length, so any asset duration fits the tick
         * duration. For example, a 10-tick record is 500 ms; with a 1000-unit clip and age 250 ms,
         * it samples clip time 500. In the last 70 ms the pose eases into idle, so at age 465 the
         * weight is smooth(0.5) = 0.5. Shell reloads (other than RELOAD_END) never fall back to
         * idle here, so they hold on past their duration.
         */
        GunMotion.Pose sample(GunMotion.Asset asset, GunMotion.Pose idle, double now, boolean dry) {
            double age = (now - start) * 50.0;
            double ms = duration * 50.0;
            boolean shellReload = GunPresentation.profile(id).shellReload() && action.reload() && action != GunMotionNetwork.Action.RELOAD_END;
            if (age >= ms && !shellReload) return idle;
            GunMotion.Pose pose = asset.sample(clip(), age * asset.duration(clip()) / ms);
            double transition = (now - transitionStart) * 50.0;
            // Blend from the pose that was on screen when the record started, measured from
            // transitionStart rather than start.
            if (from != null && transition < transitionMs) pose = from.blend(pose, smooth(transition / transitionMs));
            if (!shellReload && age > ms - 70.0) pose = pose.blend(idle, smooth((age - ms + 70.0) / 70.0));
            // Out of ammo: draw and shove keep idle's empty-state track 1
            // instead of the clip's.
            if (dry && (action == GunMotionNetwork.Action.SHOVE || action == GunMotionNetwork.Action.DRAW))
                pose.tracks()[1] = idle.get(1);
            return pose;
        }
    }

    /**
     * Keyed by entity id. Entries are replaced by start(), removed by context() on slot or item
     * change, and removed by tick().
     */
    private static final Map<Integer, Playing> playing = new HashMap<>();
    private static ClientLevel level;
    private static LocalPlayer owner;
    private static Item item;

    // Support-hand rest point and shoulder for the bolt-action rifles, mapped
    // from view space into the asset's camera-relative space.
    private static final class SupportArms {
        static final MeleeHands.SupportArm HUNTING = supportArm(GunMotion.asset("huntingrifle"));
        static final MeleeHands.SupportArm MILITARY = supportArm(GunMotion.asset("sniperrifle"));

        private static MeleeHands.SupportArm supportArm(GunMotion.Asset asset) {
            return new MeleeHands.SupportArm(
                    cameraPoint(asset, new Vec3(-0.48, -1.15, -0.06)),
                    cameraPoint(asset, new Vec3(-0.38, -0.85, -0.25)));
        }

        private static Vec3 cameraPoint(GunMotion.Asset asset, Vec3 point) {
            Vec3 offset = asset.viewOffset();
            return new Vec3(
                    (point.x - offset.x) / asset.viewScale(),
                    (point.y - offset.y) / asset.viewScale(),
                    point.z - offset.z);
        }
    }

    /**
     * Last selected hotbar slot. -1 forces context() to treat the next check as a change.
     */
    private static int slot = -1;
    static String previewClip;  // clip shown by the scripted preview modes
    /**
     * Position within previewClip, in the asset's own time units, since it is passed straight to
     * asset.sample and divided by asset.duration.
     */
    static double previewMs;

    /**
     * True only while at least one preview system property is set and a preview clip has been
     * chosen.
     */
    private static boolean preview() {
        return (Boolean.getBoolean("left2mine.handPositionsOnly")
                || Boolean.getBoolean("left2mine.grenadeLauncherOnly")
                || Boolean.getBoolean("left2mine.m60Only")
                || Boolean.getBoolean("left2mine.magnumOnly")
                || Boolean.getBoolean("left2mine.p220Only")
                || Boolean.getBoolean("left2mine.dualPistolOnly")
                || Boolean.getBoolean("left2mine.chromeOnly")
                || Boolean.getBoolean("left2mine.pumpOnly")
                || Boolean.getBoolean("left2mine.autoOnly")
                || Boolean.getBoolean("left2mine.combatOnly")
                || Boolean.getBoolean("left2mine.silencedSmgOnly")
                || Boolean.getBoolean("left2mine.smgOnly")
                || Boolean.getBoolean("left2mine.ak47Only")
                || Boolean.getBoolean("left2mine.m16Only")
                || Boolean.getBoolean("left2mine.scarOnly")
                || Boolean.getBoolean("left2mine.huntingOnly")
                || Boolean.getBoolean("left2mine.sniperOnly"))
                && previewClip != null;
    }

    private static boolean fireAction(GunMotionNetwork.Action action) {
        return action == GunMotionNetwork.Action.FIRE || action == GunMotionNetwork.Action.FIRE_LAST
                || action == GunMotionNetwork.Action.FIRE_LEFT || action == GunMotionNetwork.Action.FIRE_LAST_LEFT;
    }

    /**
     * Animation-clock time in ticks for the current level. Callers multiply differences by 50 to
     * get milliseconds.
     */
    private static double time(float partial) {
        return ClientAnimationClock.time(level, partial);
    }

    /**
     * Only living, non-spectator entities holding a GunItem whose spec is animated get clip
     * records or a custom viewmodel.
     */
    private static boolean supported(LivingEntity entity) {
        return entity != null && entity.isAlive() && !entity.isSpectator()
                && entity.getMainHandItem().getItem() instanceof GunItem gun && gun.spec.animated();
    }

    /**
     * Must run before any read of owner, level or playing, because it keeps them in step with the
     * client's current level and player.
     */
    private static void context() {
        // A new level or player invalidates every playing record.
        Minecraft minecraft = Minecraft.getInstance();
        if (level != minecraft.level || owner != minecraft.player) {
            playing.clear();
            level = minecraft.level;
            owner = minecraft.player;
            slot = -1;
            item = null;
            previewClip = null;
        }
        if (owner == null) return;
        // Switching slot or item drops the old record and starts a draw for a
        // supported gun.
        if (slot != owner.getInventory().selected
                || item != owner.getMainHandItem().getItem()) {
            // The old record is dropped even when the new item is not a gun, so no stale clip
            // survives the switch.
            playing.remove(owner.getId());
            slot = owner.getInventory().selected;
            item = owner.getMainHandItem().getItem();
            if (supported(owner)) {
                start(owner, GunMotionNetwork.Action.DRAW, time(0.0F),
                        GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id).ticks(GunMotionNetwork.Action.DRAW), false);
            }
        }
    }

    /**
     * Replaces any existing record for the entity. The pose for blending is sampled before the new
     * record is put, so it reflects the clip being interrupted. transitionStart is the later of
     * the record's tick and now, so a packet stamped in the past still blends in fully from the
     * moment it arrives, while the clip itself starts part-way through.
     */
    private static void start(LivingEntity entity, GunMotionNetwork.Action action, double tick, int duration, boolean predicted) {
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Only the local player's viewmodel is drawn, so only it blends in
        // from its current pose.
        GunMotion.Pose from = entity == owner ? motion(entity, partial) : null;
        Playing old = playing.get(entity.getId());
        // A reload straight after a shove blends in more slowly; fire actions
        // blend in fastest.
        double transition = old != null && old.action == GunMotionNetwork.Action.SHOVE && action.reload()
                ? 130.0 : fireAction(action) ? 20.0 : 55.0;
        playing.put(entity.getId(), new Playing(action, GunItem.spec(entity.getMainHandItem()).id, tick, duration, Math.max(tick, time(partial)), transition, from, predicted));
    }

    /**
     * Starts a predicted fire clip for the local player. receive() later drops the server's
     * matching echo.
     */
    static void fire() {
        context();
        if (!supported(owner)) return;
        // Dual pistols alternate sides by ammo parity; the last round uses the
        // last-shot clip.
        int ammo = GunItem.ammo(owner.getMainHandItem());
        // For example, with ammo 4 the result is FIRE, with 3 it is FIRE_LEFT, with 2 it is FIRE,
        // and with 1 it is FIRE_LAST_LEFT.
        GunMotionNetwork.Action action = GunItem.spec(owner.getMainHandItem()) == WeaponSpec.DUAL_PISTOL
                ? ammo == 1 ? GunMotionNetwork.Action.FIRE_LAST_LEFT
                        : ammo % 2 == 0 ? GunMotionNetwork.Action.FIRE : GunMotionNetwork.Action.FIRE_LEFT
                : ammo == 1 ? GunMotionNetwork.Action.FIRE_LAST : GunMotionNetwork.Action.FIRE;
        start(owner, action, time(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)),
                GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id).ticks(action), true);
    }

    @SubscribeEvent
    public static void shove(GunMotionNetwork.Shoved event) {
        context();
        if (supported(owner)) {
            start(owner, GunMotionNetwork.Action.SHOVE, time(0.0F),
                    GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id).ticks(GunMotionNetwork.Action.SHOVE), true);
        }
    }

    @SubscribeEvent
    public static void receive(GunMotionNetwork.Received event) {
        context();
        GunMotionNetwork.Motion packet = event.motion;
        // A queued packet must not restart whatever the viewed weapon has since
        // become.
        if (level == null || !level.dimension().location().equals(packet.dimension())
                || !(level.getEntity(packet.entity()) instanceof LivingEntity entity)
                || !supported(entity)
                || !BuiltInRegistries.ITEM.getKey(entity.getMainHandItem().getItem()).equals(packet.item())) {
            return;
        }
        Playing old = playing.get(entity.getId());
        // The authoritative echo of our own recent predicted start is redundant.
        if (entity == owner && old != null && old.predicted && old.action == packet.action()
                && Math.abs(old.start - packet.tick()) < 6.0) return;
        // A running shell reload plays its remaining cues before the next
        // loop or the close replaces it.
        if (!preview() && old != null && GunPresentation.profile(old.id).shellReload() && old.action.reload()
                && old.action != GunMotionNetwork.Action.RELOAD_END && packet.tick() > old.start
                && (packet.action() == GunMotionNetwork.Action.RELOAD_LOOP
                        || packet.action() == GunMotionNetwork.Action.RELOAD_END)) {
            // Plays any cues due up to the handoff point: the packet's tick, or now if that is
            // later. start() then discards the old record along with its soundTime.
            sounds(entity, old, (Math.max(time(0.0F), packet.tick()) - old.start) * 50.0);
        }
        start(entity, packet.action(), packet.tick(), packet.duration(), false);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
        if (level == null) return;
        playing.entrySet().removeIf(entry -> {
            Entity found = level.getEntity(entry.getKey());
            if (!(found instanceof LivingEntity entity) || !supported(entity)
                    || !GunItem.spec(entity.getMainHandItem()).id.equals(entry.getValue().id)) {
                // The record is also dropped when the held gun's id differs from the record's, for
                // example after a weapon swap that context() did not catch.
                return true;
            }
            Playing motion = entry.getValue();
            double age = (time(0.0F) - motion.start) * 50.0;
            // A reload is treated as cancelled when the item reports no reload ticks left, more
            // than 150 ms in and more than 100 ms before the clip ends. The margins avoid cutting
            // a reload at its first or last moments.
            if (motion.action.reload() && age > 150.0
                    && age < motion.duration * 50.0 - 100.0
                    && GunItem.reloadTicks(entity.getMainHandItem()) == 0) {
                // The reload stopped well before the clip's end.
                return true;
            }
            // Cues are played before the end-of-clip removal below, so cues at the very end still
            // sound on the final tick.
            if (!preview()) sounds(entity, motion, age);
            // Shell reload loops run on until reloading stops, with a short
            // grace after the clip's end.
            if (GunPresentation.profile(motion.id).shellReload() && motion.action.reload()
                    && motion.action != GunMotionNetwork.Action.RELOAD_END) {
                return age > motion.duration * 50.0 + 150.0
                        && GunItem.reloadTicks(entity.getMainHandItem()) == 0;
            }
            return age > motion.duration * 50.0;
        });
    }

    /**
     * Plays every cue whose time was crossed since the last call: soundTime < cue ms <= age. For
     * example, a 20-tick clip is 1000 ms, so a cue at fraction 0.4 is at 400 ms and plays when age
     * moves from 380 to 430. Cues more than 200 ms behind are skipped rather than played late.
     */
    private static void sounds(LivingEntity entity, Playing motion, double age) {
        // Native audio for the local viewmodel; positional audio for others.
        List<GunPresentation.Cue> cues = GunPresentation.profile(motion.id).cues(motion.action);
        for (GunPresentation.Cue cue : cues) {
            double ms = cue.fraction() * motion.duration * 50.0;
            if (motion.soundTime < ms && age >= ms && age - ms < 200.0) {
                // Dual pistols use their own equip and magazine sounds; every other cue uses the
                // pistol's sounds. The event name is "<id>_<cue>".
                boolean dualSide = motion.id.equals("dual_pistol")
                        && (cue.sound().equals("equip") || cue.sound().equals("clip_out")
                                || cue.sound().equals("clip_in"));
                String soundId = motion.id.equals("dual_pistol") && !dualSide ? "pistol" : motion.id;
                SoundEvent sound = CombatContent.weaponSound(soundId + "_" + cue.sound());
                if (entity == owner) PlayerAudio.play(sound, 0.7F);
                else Minecraft.getInstance().getSoundManager().play(
                        new EntityBoundSoundInstance(sound, SoundSource.PLAYERS, 0.7F, 1.0F,
                                entity, entity.getRandom().nextLong()));
            }
        }
        motion.soundTime = age;
    }

    /**
     * Returns the entity's current gun pose, fitted for the grenade launcher. Without a playing
     * record the result is idle.
     */
    static GunMotion.Pose motion(LivingEntity entity, float partial) {
        GunMotion.Asset asset = GunMotion.asset(GunItem.spec(entity.getMainHandItem()).id);
        // Preview modes show a fixed frame of the chosen clip.
        if (preview()) return fit(entity, asset.sample(previewClip, previewMs), previewClip,
                previewMs / asset.duration(previewClip));
        GunPresentation.Profile profile = GunPresentation.profile(GunItem.spec(entity.getMainHandItem()).id);
        // When empty and the profile has empty variants, idle is the final frame of the last-shot
        // clip, so the gun rests in its empty state. Otherwise idle loops on the clock modulo the
        // idle clip's length.
        boolean dry = GunItem.ammo(entity.getMainHandItem()) == 0 && profile.emptyVariants();
        String emptyClip = GunItem.spec(entity.getMainHandItem()) == WeaponSpec.DUAL_PISTOL ? "fire_last_left" : "fire_last";
        GunMotion.Pose idle = dry ? asset.sample(emptyClip, asset.duration(emptyClip))
                : asset.sample("idle", time(partial) * 50.0 % asset.duration("idle"));
        Playing motion = playing.get(entity.getId());
        if (motion == null) return idle;
        return fit(entity, motion.sample(asset, idle, time(partial), dry), motion.clip(),
                (time(partial) - motion.start) / motion.duration);
    }

    /**
     * Only the grenade launcher adjusts the pose, using the clip name and the fraction of the clip
     * played.
     */
    private static GunMotion.Pose fit(LivingEntity entity, GunMotion.Pose pose, String clip, double fraction) {
        return GunItem.spec(entity.getMainHandItem()) == WeaponSpec.GRENADE_LAUNCHER
                ? LauncherHands.fit(pose, clip, fraction) : pose;
    }

    /**
     * Smoothstep: clamps x to [0, 1] and eases both ends. For example, 0.25 gives 0.15625 and 0.5
     * gives 0.5.
     */
    private static float smooth(double x) {
        x = Math.clamp(x, 0.0, 1.0);
        return (float) (x * x * (3.0 - 2.0 * x));
    }

    /**
     * The local player's running action, or null when there is no player or no record.
     */
    static GunMotionNetwork.Action currentAction() {
        Playing motion = owner == null ? null : playing.get(owner.getId());
        return motion == null ? null : motion.action;
    }

    /**
     * Writes into direction only when the aim weight is above 0. An idle preview, a missing record
     * or a zero weight leave the caller's vector unchanged.
     */
    static void flashlightDirection(float partial, float pitch, float yaw, Vector3f direction) {
        context();
        if (!supported(owner)) return;
        GunMotion.Asset asset = GunMotion.asset(GunItem.spec(owner.getMainHandItem()).id);
        float weight;
        if (preview()) {
            if (previewClip.equals("idle")) return;
            // Enum valueOf throws IllegalArgumentException if the preview clip name does not match
            // an Action.
            GunMotionNetwork.Action action = GunMotionNetwork.Action.valueOf(previewClip.toUpperCase(Locale.ROOT));
            double duration = asset.duration(previewClip);
            double ms = GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id).ticks(action) * 50.0;
            // Converts the preview position from asset time into gameplay milliseconds (previewMs
            // * ms / duration), so the weight follows the same timeline as a live clip.
            weight = GunFlashlightAim.weight(action, previewMs * ms / duration, ms,
                GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id).shellReload());
        } else {
            Playing motion = playing.get(owner.getId());
            if (motion == null) return;
            weight = GunFlashlightAim.weight(motion.action, (time(partial) - motion.start) * 50.0,
                motion.duration * 50.0, GunPresentation.profile(motion.id).shellReload());
        }
        if (weight > 0.0F) GunFlashlightAim.animated(motion(owner, partial).get(GunMotion.WEAPON).rotation(), asset.viewScale(),
                owner.getMainArm() == HumanoidArm.LEFT, pitch, yaw, weight, direction);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        context();
        // Animated guns replace the vanilla hand rendering entirely.
        if (!supported(owner)) return;
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND || SniperScope.active()
                || Minecraft.getInstance().getCameraEntity() != owner) return;
        GunMotion.Pose pose = motion(owner, event.getPartialTick());
        GunMotion.Asset asset = GunMotion.asset(GunItem.spec(owner.getMainHandItem()).id);
        WeaponSpec weapon = GunItem.spec(owner.getMainHandItem());
        // Only the two bolt-action rifles and the grenade launcher have a support-arm target;
        // other guns pass null.
        MeleeHands.SupportArm support = weapon == WeaponSpec.HUNTING_RIFLE ? SupportArms.HUNTING
                : weapon == WeaponSpec.SNIPER_RIFLE ? SupportArms.MILITARY
                : weapon == WeaponSpec.GRENADE_LAUNCHER ? LauncherHands.SUPPORT : null;
        pose = GunHands.fit(weapon, pose, support);
        PoseStack pose_stack = event.getPoseStack();
        boolean right = owner.getMainArm() == HumanoidArm.RIGHT;
        // Everything below is drawn in view space moved by viewOffset and scaled by viewScale. A
        // negative x scale mirrors the whole viewmodel for left-handed players.
        pose_stack.pushPose();

        // Mirror at the pivot for left-handed players.
        Vec3 offset = asset.viewOffset();
        pose_stack.translate(right ? offset.x : -offset.x, offset.y, offset.z);
        pose_stack.scale(right ? asset.viewScale() : -asset.viewScale(), asset.viewScale(), 1.0F);
        float supportWeight = GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id)
                .supportHandWeight(pose, asset);
        // Profiling switches can skip the hands or the gun parts.
        if (!Boolean.getBoolean("left2mine.profile.noGunHands")
                && !GunPerformanceVerification.sweepNoViewmodel())
            MeleeHands.render(pose_stack, event.getMultiBufferSource(), event.getPackedLight(),
                    pose.get(GunMotion.RIGHT_HAND).position(), pose.get(GunMotion.LEFT_HAND).position(), pose.get(GunMotion.RIGHT_ELBOW).position(),
                    pose.get(GunMotion.LEFT_ELBOW).position(), !right, supportWeight,
                    GunItem.spec(owner.getMainHandItem()) == WeaponSpec.DUAL_PISTOL, support,
                    weapon == WeaponSpec.GRENADE_LAUNCHER ? LauncherHands.PRIMARY : null);
        // Guns with a magazine grip show the magazine carried in that hand.
        GunPresentation.Profile profile =
                GunPresentation.profile(GunItem.spec(owner.getMainHandItem()).id);
        if (!Boolean.getBoolean("left2mine.profile.noGunParts")
                && !GunPerformanceVerification.sweepNoViewmodel())
            parts(owner, profile.magazineGrip() == null ? pose
                    : heldMagazine(pose, profile.magazineGrip()), pose_stack,
                    event.getMultiBufferSource(), event.getPackedLight(), asset.modelScale());
        float flash = GunVisuals.sample(event.getPartialTick()).flashAlpha();
        if (flash > 0.0F && !preview()) {
            // Kept on its own stack level so the weapon transform applied for the flash does not
            // leak into the outer pop.
            pose_stack.pushPose();
            GunMotionNetwork.Action action = currentAction();
            // During a left-side dual-pistol shot, the flash comes from the left gun's muzzle.
            apply(pose_stack, GunItem.spec(owner.getMainHandItem()) == WeaponSpec.DUAL_PISTOL
                    && (action == GunMotionNetwork.Action.FIRE_LEFT || action == GunMotionNetwork.Action.FIRE_LAST_LEFT)
                            ? pose.get(GunMotion.LEFT_WEAPON) : pose.get(GunMotion.WEAPON));
            GunVisuals.nativeFlash(pose_stack, asset.muzzle(), flash);
            pose_stack.popPose();
        }
        pose_stack.popPose();
    }

    /**
     * Translates before rotating, so the rotation pivots about the track's own position rather
     * than the current origin.
     */
    private static void apply(PoseStack pose_stack, GunMotion.Transform transform) {
        Vec3 position = transform.position();
        pose_stack.translate(position.x, position.y, position.z);
        pose_stack.mulPose(transform.rotation());
    }

    /** Moves the magazine track into the profile-declared hand as it leaves the gun. */
    static GunMotion.Pose heldMagazine(GunMotion.Pose source, GunPresentation.MagazineGrip grip) {
        Vec3 hand = source.get(grip.handTrack()).position();
        Vec3 palm = grip.centre();
        GunMotion.Transform spare = source.get(GunMotion.MAGAZINE);
        // span is 0 while the magazine sits at its rest origin and reaches 1 once it is 0.12 away.
        // For example, a distance of 0.06 gives smooth(0.5) = 0.5. At span 0 the source pose is
        // returned unchanged.
        float span = smooth(spare.position().length() / 0.12);
        if (span == 0.0F) return source;
        // The hand's offset is taken relative to the weapon and rotated by the inverse weapon
        // rotation (the conjugate). This puts it in the weapon's frame, where parts() places the
        // magazine.
        Vec3 offset = hand.subtract(source.get(GunMotion.WEAPON).position());
        Vector3f local = new Quaternionf(source.get(GunMotion.WEAPON).rotation()).conjugate()
                .transform(new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
        // The palm centre is rotated by the magazine's own rotation and subtracted, so the grip
        // point, not the magazine origin, lands on the hand, raised by 0.035.
        Vector3f mount = spare.rotation().transform(new Vector3f(
                (float) palm.x, (float) palm.y, (float) palm.z));
        Vec3 target = new Vec3(local.x - mount.x,
                local.y + 0.035 - mount.y, local.z - mount.z);
        // The track array is cloned and only the magazine slot is replaced, so the caller's pose
        // keeps its original tracks.
        GunMotion.Transform[] tracks = source.tracks().clone();
        tracks[GunMotion.MAGAZINE] = new GunMotion.Transform(spare.position().lerp(target, span),
                spare.rotation());
        return new GunMotion.Pose(tracks);
    }

    /**
     * Draws each visible part model of the held gun at its animation track, under the weapon
     * transform. Dual pistols reuse the pistol's part models.
     */
    private static void parts(LivingEntity entity, GunMotion.Pose pose, PoseStack pose_stack,
            MultiBufferSource buffers, int light, float scale) {
        Minecraft minecraft = Minecraft.getInstance();
        String id = GunItem.spec(entity.getMainHandItem()).id;
        String item = id.equals("dual_pistol") ? "pistol" : id;
        Playing current = playing.get(entity.getId());
        // The action decides which parts are visible: the preview clip's action, the running
        // record's action, or null when idle.
        GunMotionNetwork.Action action = preview()
                ? previewClip.equals("idle") ? null : GunMotionNetwork.Action.valueOf(previewClip.toUpperCase(Locale.ROOT))
                : current == null ? null : current.action;
        // Dual pistols draw the parts twice; the second copy uses tracks 7, 8
        // and 9.
        int copies = id.equals("dual_pistol") ? 2 : 1;
        for (int copy = 0; copy < copies; copy++) {
            pose_stack.pushPose();
            apply(pose_stack, pose.get(copy == 0 ? GunMotion.WEAPON : GunMotion.LEFT_WEAPON));
            for (GunPresentation.Part part : GunPresentation.profile(id).parts()) {
                if (!part.visible(action)) continue;
                // The grenade launcher's shell only shows during the middle
                // part of its clip, while the launcher is open.
                if (id.equals("grenadelauncher") && part.name().equals("shell")) {
                    double fraction = preview() ? previewMs / GunMotion.asset(id).duration(previewClip)
                            : current == null ? 0.0
                            : (time(partialForParts()) - current.start) / current.duration;
                    // For example, for a 40-tick clip at 20 ticks in, the fraction is 0.5, so the
                    // shell is drawn. At 12 ticks the fraction is 0.3, so it is hidden.
                    if (fraction < 0.32 || fraction >= 0.70) continue;
                }
                int trackId = part.track();
                if (copy == 1 && trackId == GunMotion.SLIDE) trackId = GunMotion.LEFT_SLIDE;
                if (copy == 1 && trackId == GunMotion.MAGAZINE) trackId = GunMotion.LEFT_MAGAZINE;
                // Dual pistol magazines are hidden once they move away from
                // the gun.
                if (id.equals("dual_pistol") && part.track() == GunMotion.MAGAZINE
                        && pose.get(trackId).position().lengthSqr() > 0.005625) continue;
                pose_stack.pushPose();
                // Parts on a track id of 0 or below get no transform beyond the weapon's.
                if (trackId > 0) apply(pose_stack, pose.get(trackId));
                pose_stack.scale(scale, scale, scale);
                // Each part is a standalone baked model at item/<item>/<part>, rendered with the
                // held stack for its tinting and overlay.
                BakedModel model = minecraft.getModelManager().getModel(ModelResourceLocation.standalone(
                        CombatContent.id("item/" + item + "/" + part.name())));
                minecraft.getItemRenderer().render(entity.getMainHandItem(), ItemDisplayContext.NONE,
                        false, pose_stack, buffers, light, OverlayTexture.NO_OVERLAY, model);
                pose_stack.popPose();
            }
            pose_stack.popPose();
        }
    }

    /**
     * The current frame's partial tick, so the shell's visibility window follows render time
     * rather than whole ticks.
     */
    private static float partialForParts() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    private AnimatedGunVisuals() {
    }
}
