/*
 * Mirrors survivor status on the client and applies its visible and audible side effects. Network
 * events write status into each player's data, or queue it until that player exists in the client
 * level. Each client tick then resolves the queue and holds restrained players in forced poses. It
 * also drives a post-processing shader, deploy and bandaging sounds, and the camera mode. `status`
 * and `tick` call `context()` first, so every cache is wiped whenever the client level object
 * changes. Input handlers zero movement while the player is locked, forward jockey steering to the
 * server, and cancel interactions while restrained or recovering.
 */
package net.alnolia.left2mine.client;

import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.JockeySteering;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivorClient {
    /**
     * The level that all caches below belong to, compared by identity in `context()`.
     */
    private static ClientLevel level;
    /**
     * Statuses that arrived before their player entity was loaded on this client.
     */
    private static final Map<java.util.UUID, SurvivorNetwork.Status> pending = new HashMap<>();
    private static final Map<java.util.UUID, BandagingSound> bandages = new HashMap<>();
    /**
     * Players whose forced pose was set by the tick restraint loop, so the pose is released only
     * once, when the restraint ends.
     */
    private static final Set<java.util.UUID> restrainedPoses = new HashSet<>();
    /**
     * Main-hand item seen last tick, used to detect a switch and play a deploy sound.
     */
    private static Item held;
    /**
     * The `PostChain` this class loaded, so it can tell whether the renderer still shows it or
     * another effect replaced it.
     */
    private static PostChain loadedEffect;
    private static ResourceLocation activeEffect;
    private static Player cameraPlayer;
    /**
     * Camera mode saved when forcing began, restored when forcing ends; `cameraPlayer` ties it to
     * one player object.
     */
    private static CameraType previousCamera;
    private static final ResourceLocation NEAR_DEATH = CombatContent.id("shaders/post/neardeath.json");

    private SurvivorClient() {}

    /**
     * On a level change, stops bandaging sounds, drops every cached map and the shader, then
     * adopts the new level.
     */
    private static void context() {
        var mc = Minecraft.getInstance();
        if (level != mc.level) {
            for (var sound : bandages.values()) mc.getSoundManager().stop(sound);
            bandages.clear(); pending.clear(); restrainedPoses.clear(); held = null; clearEffect(); level = mc.level;
        }
    }

    /**
     * Copies the status into the player's data tag, then chooses a pose: STANDING for an upright
     * restraint, SWIMMING if down or restrained, otherwise null, which lifts the forced pose.
     */
    private static void apply(Player player, SurvivorNetwork.Status status) {
        var tag = SurvivorState.data(player);
        tag.putBoolean("down", status.down());
        tag.putBoolean("dead", status.dead());
        tag.putInt("lives", status.lives());
        tag.putInt("recoveryTicks", status.recoveryTicks());
        Pose pose = uprightRestraint(player)
                ? Pose.STANDING
                : status.down() || restrained(player) ? Pose.SWIMMING : null;
        // `setPose` is skipped for null because only the forced override needs removing.
        player.setForcedPose(pose); if (pose != null) player.setPose(pose);
    }

    @SubscribeEvent
    public static void status(SurvivorNetwork.Updated event) {
        context();
        var status = event.status;
        // Updates for another dimension are dropped.
        if (level == null || !level.dimension().location().equals(status.dimension())) return;
        var player = level.getPlayerByUUID(status.player());
        // When the queue already holds 128 entries it is emptied entirely before the new entry is
        // stored.
        if (player != null) apply(player, status);
        else { if (pending.size() >= 128) pending.clear(); pending.put(status.player(), status); }
    }

    @SubscribeEvent
    public static void cue(SurvivorNetwork.Cued event) {
        var mc = Minecraft.getInstance();
        switch (event.cue.kind()) {
            case SurvivorNetwork.Cue.RESET -> {
                if (mc.screen instanceof SurvivorGameOverScreen) mc.setScreen(null);
                clearEffect(); GameMusic.stop();
            }
            case SurvivorNetwork.Cue.DEATH -> GameMusic.play(CombatContent.PLAYER_DEATH.get(), 1F);
            case SurvivorNetwork.Cue.WIPE -> GameMusic.playDefeat(CombatContent.WIPE.get());
            case SurvivorNetwork.Cue.RESTART -> {
                mc.getSoundManager().stop(CombatContent.WIPE.get().getLocation(), SoundSource.MUSIC);
                mc.getSoundManager().stop(CombatContent.PLAYER_DEATH.get().getLocation(), SoundSource.MUSIC);
                GameMusic.playDefeat(CombatContent.GAME_OVER.get());
                mc.setScreen(new SurvivorGameOverScreen());
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
        var mc = Minecraft.getInstance(); updateCamera();
        if (level == null || mc.player == null) return;
        // Applies and removes each queued status whose player is now present; the rest stay
        // queued.
        pending.entrySet().removeIf(entry -> { var p = level.getPlayerByUUID(entry.getKey()); if (p == null) return false; apply(p, entry.getValue()); return true; });
        for (var player : level.players()) {
            if (restrained(player)) {
                Pose pose = uprightRestraint(player) ? Pose.STANDING : Pose.SWIMMING;
                restrainedPoses.add(player.getUUID());
                player.setForcedPose(pose); player.setPose(pose);
            } else if (restrainedPoses.remove(player.getUUID()) && !SurvivorState.down(player)) player.setForcedPose(null);
        }
        // Forgets players no longer in the level so the set cannot grow without bound.
        restrainedPoses.removeIf(id -> level.getPlayerByUUID(id) == null);
        updateStatusEffect();
        // Counts the local player's recovery down between server updates, skipping paused ticks;
        // for example 3 becomes 2, and 0 stays 0.
        if (!mc.isPaused()) { var t = SurvivorState.data(mc.player); int r = t.getInt("recoveryTicks"); if (r > 0) t.putInt("recoveryTicks", r - 1); }
        var item = mc.player.getMainHandItem().getItem();
        // The deploy sound is chosen in order adrenaline, then medkit, otherwise pills.
        if (item != held && item instanceof net.alnolia.left2mine.survival.HealingItem h) PlayerAudio.play((h.adrenaline() ? CombatContent.ADRENALINE_DEPLOY : h.medkit() ? CombatContent.MISC_DEPLOY : CombatContent.PILLS_DEPLOY).get(), .75f);
        if (item != held && item instanceof net.alnolia.left2mine.combat.GrenadeItem) PlayerAudio.play(CombatContent.MISC_DEPLOY.get(), .75f);
        // Stops and removes bandaging sounds whose player stopped bandaging or left the level.
        held = item; bandages.entrySet().removeIf(entry -> { if (entry.getValue().valid()) return false; mc.getSoundManager().stop(entry.getValue()); return true; });
        // Starts one looping sound for each bandaging player that does not have one yet.
        for (var p : level.players()) if (bandaging(p) && !bandages.containsKey(p.getUUID())) { var sound = new BandagingSound(p); bandages.put(p.getUUID(), sound); mc.getSoundManager().play(sound); }
    }

    /**
     * Smoke grace overrides both the restraint flag and a captor.
     */
    public static boolean restrained(LivingEntity player) {
        if (net.alnolia.left2mine.combat.SpecialContent.smokeGrace(player)) return false;
        if (net.alnolia.left2mine.combat.SpecialContent.restrained(player)) return true;
        return captor(player) != null;
    }

    /**
     * Upright only while not down and held by a jockey, or by a charger whose action is 2.
     */
    public static boolean uprightRestraint(LivingEntity player) {
        if (SurvivorState.down(player)) return false;
        SpecialInfected mob = captor(player);
        return mob != null && (mob.kind == SpecialKind.CHARGER && mob.action() == 2 || mob.kind == SpecialKind.JOCKEY);
    }

    /**
     * Linear scan of rendered entities for the first living special infected whose victim id
     * equals this entity's id; each call costs a full pass.
     */
    public static SpecialInfected captor(LivingEntity player) {
        if (level != null) for (Entity entity : level.entitiesForRendering())
            if (entity instanceof SpecialInfected mob && mob.isAlive() && mob.victimId() == player.getId()) return mob;
        return null;
    }

    /**
     * Returns true only when it applied a lying transform, so the caller knows the pose was
     * changed.
     */
    public static boolean rotateDowned(LivingEntity survivor, com.mojang.blaze3d.vertex.PoseStack pose, float netHeadYaw) {
        if (uprightRestraint(survivor)) return false;
        if (SurvivorState.down(survivor) || restrained(survivor)) {
            SpecialInfected owner = captor(survivor);
            if (owner != null) {
                // The passed yaw is replaced so the body faces away from the captor's restraint
                // angle; for an angle of 90, `wrapDegrees(270)` is -90 and the Y rotation becomes
                // 270.
                netHeadYaw = Mth.wrapDegrees(owner.restraintAngle() + 180F);
                pose.mulPose(Axis.YP.rotationDegrees(180F - netHeadYaw));
                // Tips the body 90 degrees forward about a pivot one unit up, then shifts it one
                // unit along Z.
                pose.translate(0F, 1F, 0F);
                pose.mulPose(Axis.XP.rotationDegrees(90F));
                pose.translate(0F, -1F, 0F);
                pose.translate(0F, 0F, 1F);
            } else {
                // Without a captor, the body lies along the head yaw, raised 0.25 and pulled back
                // 0.75.
                pose.mulPose(Axis.YP.rotationDegrees(180F - netHeadYaw));
                pose.translate(0D, 0.25D, -0.75D);
                pose.mulPose(Axis.XP.rotationDegrees(90F));
            }
            return true;
        }
        return false;
    }

    static void updateCamera() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Forcing applies to non-creative players who are spectating, or alive with locked
        // movement.
        boolean forced = mc.level != null && player != null && !player.isCreative()
                && (player.isSpectator() || (player.isAlive() && SurvivorState.movementLocked(player)));
        // Restores the saved mode when forcing stops or the player object changes, so a new player
        // never inherits it.
        if (cameraPlayer != player || !forced) {
            if (previousCamera != null) mc.options.setCameraType(previousCamera);
            previousCamera = null; cameraPlayer = null;
        }
        if (forced) {
            if (previousCamera == null) { previousCamera = mc.options.getCameraType(); cameraPlayer = player; }
            // Spectators and combat-restrained players are shown from behind; other locked players
            // are kept in first person.
            mc.options.setCameraType(player.isSpectator() || net.alnolia.left2mine.combat.SpecialContent.combatRestrained(player) ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        }
    }

    static ResourceLocation statusEffect() { return activeEffect; }

    /**
     * Bile takes precedence and switches to its last-life variant on the final life; otherwise one
     * remaining life shows the near-death shader.
     */
    static void updateStatusEffect() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        boolean eligible = player != null && player.isAlive() && !player.isSpectator() && !player.isCreative();
        boolean death = eligible && SurvivorState.lives(player) == 1;
        boolean boomer = eligible && player.hasEffect(net.alnolia.left2mine.combat.SpecialContent.BILE);
        ResourceLocation desired = boomer
                ? CombatContent.id("shaders/post/" + (death ? "boomerbilend" : "boomerbile") + ".json")
                : death ? NEAR_DEATH : null;
        // Also reloads when the desired effect is unchanged but the renderer's current effect is
        // no longer the chain loaded here.
        if (!Objects.equals(desired, activeEffect) || desired != null && mc.gameRenderer.currentEffect() != loadedEffect) {
            clearEffect();
            if (desired != null) { mc.gameRenderer.loadEffect(desired); loadedEffect = mc.gameRenderer.currentEffect(); activeEffect = desired; }
        }
    }

    /**
     * Shuts down the renderer effect only if it is still the chain this class loaded, so an effect
     * set elsewhere survives.
     */
    private static void clearEffect() {
        var mc = Minecraft.getInstance();
        if (loadedEffect != null && mc.gameRenderer.currentEffect() == loadedEffect) mc.gameRenderer.shutdownEffect();
        loadedEffect = null; activeEffect = null;
    }

    private static boolean bandaging(Player p) { return p.isAlive() && !p.isRemoved() && p.isUsingItem() && p.getUseItem().is(CombatContent.FIRST_AID.get()); }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Input is left untouched unless the entity is movement-locked.
        if (!SurvivorState.movementLocked(event.getEntity())) return;
        var input = event.getInput();
        SpecialInfected rider = captor(event.getEntity());
        if (rider != null && rider.kind == SpecialKind.JOCKEY) {
            var forward = Vec3.directionFromRotation(0F, event.getEntity().getYRot());
            // Forward comes from yaw alone; `(z, 0, -x)` is its left perpendicular, so yaw 0 gives
            // forward (0,0,1) and left (1,0,0).
            var wanted = forward.scale(input.forwardImpulse).add(new Vec3(forward.z, 0D, -forward.x).scale(input.leftImpulse));
            PacketDistributor.sendToServer(new JockeySteering.Input((float) wanted.x, (float) wanted.z));
            var motion = rider.jockeyDrive();
            var player = event.getEntity();
            // The rider's drive replaces horizontal motion only while it rides this player and the
            // player is not down; vertical motion is kept.
            if (rider.getVehicle() == player && !SurvivorState.down(player)) player.setDeltaMovement(motion.x, player.getDeltaMovement().y, motion.z);
        }
        // Runs after steering is read, so the server still receives the wanted direction.
        input.forwardImpulse = 0F; input.leftImpulse = 0F;
        input.up = false; input.down = false; input.left = false; input.right = false;
        input.jumping = false; input.shiftKeyDown = false; event.getEntity().setSprinting(false);
    }

    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (Minecraft.getInstance().player == null) return;
        var p = Minecraft.getInstance().player;
        // Cancels and suppresses the swing while combat-restrained, during recovery, or when a
        // downed player tries to use an item.
        if (net.alnolia.left2mine.combat.SpecialContent.combatRestrained(p)
                || SurvivorState.data(p).getInt("recoveryTicks") > 0
                || (SurvivorState.down(p) && event.isUseItem())) {
            event.setCanceled(true); event.setSwingHand(false);
        }
    }

/**
 * Arm pose for healing items: BLOCK while a bot's action is `heal` for the main hand, or while the
 * entity is using an item in that hand; null otherwise.
 */
public static final IClientItemExtensions MEDKIT_POSE = new IClientItemExtensions() {
    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        if (entity instanceof SurvivorBot bot && bot.action().equals("heal") && hand == InteractionHand.MAIN_HAND) return HumanoidModel.ArmPose.BLOCK;
        return entity.isUsingItem() && entity.getUsedItemHand() == hand ? HumanoidModel.ArmPose.BLOCK : null;
    }
};

    /**
     * Looping bandaging sound that follows one player and stops itself once `valid()` fails; the
     * tick handler also removes it from `bandages`.
     */
    private static final class BandagingSound extends AbstractTickableSoundInstance {
        private final Player player;
        BandagingSound(Player player) { super(CombatContent.BANDAGING.get(), SoundSource.PLAYERS, RandomSource.create()); this.player = player; this.looping = true; this.volume = 1F; updatePosition(); }
        /**
         * Valid only while the player is in the current client level and still bandaging.
         */
        boolean valid() { return player.level() == Minecraft.getInstance().level && bandaging(player); }
        private void updatePosition() { this.x = player.getX(); this.y = player.getY(); this.z = player.getZ(); }
        public void tick() { if (!valid()) stop(); else updatePosition(); }
    }
}
