/*
 * Runs a scripted client-side check of the grenade launcher and pipe bomb in a single-player
 * world. Each call to tick() either stalls or advances a step counter, and at fixed step numbers
 * it acts on the client, queues work on the integrated server through server(), or names a
 * screenshot for frame() to take. Event handlers gather played sound paths and ragdoll spawn
 * packets into static collections that later steps inspect. A step waits while a server task or
 * screenshot is outstanding, so the counter measures completed steps, not game ticks. Every passed
 * check is appended to the report, the first failure throws, and tick() returns true after the
 * last step.
 */
package net.alnolia.left2mine.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.ExplosiveBlast;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.LauncherGrenade;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.ragdoll.RagdollSettings;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class GrenadeLauncherVerification {
    /**
     * Read once at class load from a JVM system property; when false the three event handlers
     * ignore every event.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("left2mine.grenadeLauncherOnly");
    /**
     * Centre of the arena built at step 1; the player stands here facing yaw 0, which is +Z,
     * toward the first target 14 blocks ahead.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5, 200, -960.5);
    /**
     * Pipe bomb position for the explosion steps: the same 14 blocks along +Z, lifted 0.1 so it
     * starts just above the floor top at ORIGIN.y.
     */
    private static final Vec3 BLAST = ORIGIN.add(0, .1, 14);
    private static final Set<String> sounds = new HashSet<>();
    /**
     * Keyed by entity UUID, so a later packet for the same entity replaces the earlier one; step
     * 205 looks packets up by victim UUID.
     */
    private static final Map<UUID, RagdollNetwork.Spawn> deaths = new HashMap<>();
    private static final List<CommonInfected> victims = new ArrayList<>();
    /**
     * Holds only the chunk keys this class forced itself, so step 238 releases those and leaves
     * chunks that were already forced.
     */
    private static final Set<Long> forcedChunks = new HashSet<>();
    private static final StringBuilder results = new StringBuilder();
    private static CommonInfected target, near, far, covered;
    private static CommonInfected survivingNear, survivingFar;
    private static ThrownWeapon settledBomb;
    private static double peakNearPelvis, peakFarPelvis;
    /**
     * Written from the render thread by frame() and from the server thread by server(), then read
     * by tick(); volatile makes those writes visible across threads.
     */
    private static volatile String failure;
    /**
     * True from the moment server() queues a task until that task finishes, even if it fails.
     */
    private static volatile boolean pending;
    /**
     * Screenshot name for frame() to use on the next rendered frame; tick() does not advance while
     * it is set.
     */
    private static String capture;
    /**
     * ticks is the step counter, wait counts consecutive stalled calls during a server task, and
     * corpseLimit keeps the ragdoll corpse cap from before step 1 so step 240 can restore it.
     */
    private static int ticks, wait, corpseLimit;

    private GrenadeLauncherVerification() {
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Stores only the path of the sound location, so step 120 looks cues up as plain names
        // such as grenadelauncher_fire.
        if (ENABLED && event.getSound() != null) sounds.add(event.getSound().getLocation().getPath());
    }

    @SubscribeEvent
    public static void death(RagdollNetwork.Spawned event) {
        // Keeps each ragdoll spawn packet so step 205 can compare its severed mask and force
        // against the client's corpse.
        if (ENABLED) deaths.put(event.packet.id(), event.packet);
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Runs after a frame has rendered, so the screenshot shows the pose or camera set by the
        // step that named the capture.
        if (!ENABLED || capture == null) return;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // The file is named after capture with a .png suffix and goes into the report folder.
            image.writeToFile(folder().resolve(capture + ".png"));
        } catch (Exception e) {
            // Stored rather than thrown, because an exception here would escape the render event;
            // tick() rethrows it on its next call.
            failure = e.toString();
        } finally {
            // Cleared even on failure, so tick() is not left waiting on a screenshot that will
            // never come.
            capture = null;
        }
    }

    /**
     * Returns false while it waits or after an ordinary step, and true once the last step passes.
     * Step numbers are compared with ==, so each action runs exactly once, apart from the per-step
     * pelvis sampling window.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        // Does not count toward the timeout, because a capture always clears on the next rendered
        // frame.
        if (capture != null) return false;
        if (pending) {
            // After 600 consecutive stalled calls while a server task is still outstanding, the
            // whole run fails instead of hanging.
            if (++wait > 600) throw new IllegalStateException("Launcher server fixture timed out");
            return false;
        }
        wait = 0;
        Minecraft mc = Minecraft.getInstance();
        int t = ++ticks;
        if (t == 1) {
            Files.createDirectories(folder());
            // The cap is raised to 128 because step 178 kills up to 50 infected at once and each
            // corpse must stay measurable; the old value is restored at step 240.
            corpseLimit = RagdollSettings.MAX_CORPSES.get();
            RagdollSettings.MAX_CORPSES.set(128);
        }
        // Resets the server side to a known state: it ends any running session, removes bots,
        // clears survivor and combat state and unfreezes the tick rate before building the arena.
        if (t == 1) server(p -> {
            ServerLevel level = p.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            SurvivorRuntime.reset(p);
            CombatRuntime.cleanup(level);
            level.getServer().tickRateManager().setFrozen(false);
            // Forces a 5 by 5 block of chunks around ORIGIN. Block x 1700 gives chunk 106 and
            // block z -961 gives chunk -61, since the shift rounds toward negative infinity, so
            // chunks 104..108 by -63..-59 are forced.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                int cx = (BlockPos.containing(ORIGIN).getX() >> 4) + x,
                        cz = (BlockPos.containing(ORIGIN).getZ() >> 4) + z;
                long key = ChunkPos.asLong(cx, cz);
                if (!level.getForcedChunks().contains(key)) {
                    level.setChunkForced(cx, cz, true);
                    forcedChunks.add(key);
                }
            }
            // Lays a 33 by 37 floor of smooth stone one block below ORIGIN, from z -5 to z +31 so
            // that BLAST and every later spawn sit on it, and clears ten blocks of air above so
            // nothing shields the blasts.
            for (int x = -16; x <= 16; x++) for (int z = -5; z <= 31; z++) {
                BlockPos pos = BlockPos.containing(ORIGIN).offset(x, -1, z);
                level.setBlockAndUpdate(pos, Blocks.SMOOTH_STONE.defaultBlockState());
                for (int y = 1; y <= 10; y++)
                    level.setBlockAndUpdate(pos.above(y), Blocks.AIR.defaultBlockState());
            }
            p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
            level.setDayTime(1000);
            p.getInventory().clearContent();
            // The player gets only the launcher, in slot 0, and that slot is selected so the
            // main-hand item is the launcher on both sides.
            p.getInventory().setItem(0, CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER).getDefaultInstance());
            SurvivorActor.select(p, 0);
            WeaponTiming.clear(p);
            p.inventoryMenu.broadcastChanges();
            // Placed 14 blocks straight ahead with 50 health; step 32 expects it still alive and
            // step 46 expects it dead from the projectile.
            target = mob(p, ORIGIN.add(0, 0, 14), 50, 10);
        });
        if (t == 25) {
            // Runs first in this step, because it needs only client resources and a client-level
            // entity, not the server.
            checkFlightFacing();
            check(GunItem.spec(mc.player.getMainHandItem()) == WeaponSpec.GRENADE_LAUNCHER,
                    "Launcher reaches the client with 1 + 30 rounds");
            check(GunItem.ammo(mc.player.getMainHandItem()) == 1
                            && GunItem.reserve(mc.player.getMainHandItem()) == 30,
                    "Initial ammunition");
            // Each named part of the launcher's presentation profile must resolve to a real baked
            // model, and its particle sprite must not be the missing texture, or the check fails.
            for (GunPresentation.Part part : GunPresentation.profile("grenadelauncher").parts()) {
                BakedModel model = mc.getModelManager().getModel(
                        ModelResourceLocation.standalone(CombatContent.id(
                                "item/grenadelauncher/" + part.name())));
                check(model != mc.getModelManager().getMissingModel(), "Baked " + part.name() + " geometry");
                check(!model.getParticleIcon().contents().name().getPath().contains("missing"),
                        "Baked " + part.name() + " palette");
            }
            // Resets both current and previous rotation so the idle screenshot is not interpolated
            // from an older view angle.
            mc.player.setYRot(0);
            mc.player.yRotO = 0;
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
            mc.gui.getChat().clearMessages(true);
            capture = "launcher-idle";
        }
        if (t == 30) {
            // Posts a synthetic attack key press; cancellation shows that a handler turned the
            // press into a weapon action instead of the vanilla attack.
            InputEvent.InteractionKeyMappingTriggered input =
                    new InputEvent.InteractionKeyMappingTriggered(
                            0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(input);
            check(input.isCanceled(), "Ordinary fire input uses the weapon action");
        }
        if (t == 32) server(p -> {
            check(GunItem.ammo(p.getMainHandItem()) == 0, "One round consumed");
            // Exactly one LauncherGrenade within 12 blocks two steps after firing shows a
            // travelling projectile; a hitscan hit would leave none and would already have killed
            // the target.
            check(p.serverLevel().getEntitiesOfClass(
                            LauncherGrenade.class, p.getBoundingBox().inflate(12)).size() == 1,
                    "One moving grenade, not hitscan");
            check(target.isAlive(), "Distant victim survives until projectile arrival");
        });
        // The failure message carries the target's position and age and every grenade within 80
        // blocks with its velocity, to show where the round went.
        if (t == 46) server(p -> check(!target.isAlive(),
                "Projectile impact detonates and kills the direct victim; target="
                        + target.position() + " age=" + target.tickCount
                        + " projectiles=" + p.serverLevel().getEntitiesOfClass(
                                LauncherGrenade.class, p.getBoundingBox().inflate(80)).stream()
                        .map(e -> e.position() + " age=" + e.tickCount
                                + " v=" + e.getDeltaMovement()).toList()));
        // Sends action code 1, the same code GunItem.act receives for the second reload at step
        // 120, so the reload has finished by step 120.
        if (t == 46) PacketDistributor.sendToServer(new GunAction(0, 1));
        if (t == 120) {
            // After one reload the loaded count goes from 0 back to 1 and the reserve from 30 to
            // 29.
            check(GunItem.ammo(mc.player.getMainHandItem()) == 1
                            && GunItem.reserve(mc.player.getMainHandItem()) == 29,
                    "67-tick reload completes and consumes one reserve round");
            for (String cue : new String[]{
                    "equip", "fire", "explode", "latch_open",
                    "shell_out", "shell_in", "action_closed"})
                check(sounds.contains("grenadelauncher_" + cue),
                        "Native " + cue + " sound reaches the client");
            GunMotion.Asset reload = GunMotion.asset("grenadelauncher");
            // Checks reload frames 32 to 69 out of 100. Each frame samples the reload clip at that
            // fraction of its duration and passes the pose through LauncherHands.fit with the same
            // fraction.
            for (int reloadFrame = 32; reloadFrame < 70; reloadFrame++) {
                GunMotion.Pose pose = LauncherHands.fit(reload.sample("reload",
                                reload.duration("reload") * reloadFrame / 100.0),
                        "reload", reloadFrame / 100.0);
                // The round's point is given in bone 2's frame, then carried into the weapon's
                // frame, so it moves with the part that holds the round.
                Vec3 round = pose.get(GunMotion.WEAPON).local(pose.get(2).local(
                        new Vec3(0, .12, .1755)));
                Vec3 hand = pose.get(GunMotion.LEFT_HAND).position();
                Vec3 support = MeleeHands.supportDirection(
                        hand, pose.get(GunMotion.LEFT_ELBOW).position(), LauncherHands.SUPPORT);
                // Express the round's offset in the support hand's frame (hand normal as +Y)
                Quaternionf mapping = new Quaternionf().rotationTo(
                        0, 1, 0,
                        (float) support.x, (float) support.y, (float) support.z).conjugate();
                Vec3 delta = round.subtract(hand);
                Vector3f local = mapping.transform(new Vector3f(
                        (float) delta.x, (float) delta.y, (float) delta.z));
                // Measures the distance from the local point to the region where x and z lie
                // within 0.125 of the hand and y is at or below the palm. For example local (0.14,
                // 0.01, 0) gives dx 0.015, dy 0.01, dz 0, a distance of about 0.018, which passes.
                double dx = Math.max(0, Math.abs(local.x) - .125);
                double dy = Math.max(0, local.y);
                double dz = Math.max(0, Math.abs(local.z) - .125);
                check(Math.sqrt(dx * dx + dy * dy + dz * dz) < .035,
                        "Round touches the hand throughout reload frame " + reloadFrame);
            }
            server(p -> {
                ItemStack stack = p.getMainHandItem();
                // refill must fail and leave the reserve at 29, so loose ammunition never tops up
                // the launcher.
                check(!GunItem.refill(stack) && GunItem.reserve(stack) == 29,
                        "Ammo piles cannot refill the launcher");
                CompoundTag tag = GunItem.state(stack);
                // Empties the loaded round through the item's custom data so that a second reload
                // is allowed to start.
                tag.putInt("ammo", 0);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                check(GunItem.act(p, 1), "Second reload starts");
                // Ticks the stack as an unselected item in slot 0, standing in for a weapon swap;
                // the reload must be cancelled without moving a round from the reserve.
                stack.inventoryTick(p.level(), p, 0, false);
                check(GunItem.reloadTicks(stack) == 0 && GunItem.ammo(stack) == 0
                                && GunItem.reserve(stack) == 29,
                        "Weapon swap cancels reload without granting ammo");
                // Round-trips the stack through its saved tag, and the restored copy must match
                // every component of the original.
                ItemStack restored = ItemStack.parseOptional(
                        p.registryAccess(), (CompoundTag) stack.save(p.registryAccess()));
                check(ItemStack.isSameItemSameComponents(stack, restored),
                        "Launcher state survives save/load");
                p.inventoryMenu.broadcastChanges();
                checkBots(p);
            });
        }
        if (t == 122) server(p -> {
            // The crowd stands in a row along +X from a point 7 blocks to the side of the first
            // fight, so none of them was touched by that fight.
            Vec3 c = ORIGIN.add(7, .1, 22);
            List<CommonInfected> crowd = new ArrayList<>();
            // Offsets straddle the radii named in the checks. Counting the 0.1 drop, 4.45 and 4.55
            // lie at about 4.451 and 4.551 blocks, either side of 4.5, and 6.2 and 6.3 at about
            // 6.201 and 6.301, either side of 6.25.
            for (double d : new double[]{.7, 4.45, 4.55, 6.2, 6.3, 8.5})
                crowd.add(mob(p, c.add(d, -.1, 0), 50, 600 + crowd.size()));
            // A grenade that is created and positioned but never added to the level is detonated
            // directly, so the result depends only on the blast and not on flight.
            LauncherGrenade grenade = CombatContent.LAUNCHER_GRENADE.get().create(p.level());
            grenade.setOwner(p);
            grenade.setPos(c);
            ExplosiveBlast.detonate(grenade, true, null);
            check(!crowd.get(0).isAlive() && !crowd.get(1).isAlive(),
                    "Launcher kills exposed commons inside 4.5 blocks");
            // Indices 2 and 3 lie between the kill radius and 6.25 blocks; they must keep full
            // health but carry slowness.
            for (int i : new int[]{2, 3}) check(crowd.get(i).getHealth() == 50f
                            && crowd.get(i).hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Outer blast staggers without damage at " + crowd.get(i).distanceTo(grenade)
                            + " blocks");
            // Indices 4 and 5 must keep full health, stay free of slowness and have zero velocity.
            for (int i : new int[]{4, 5}) check(crowd.get(i).getHealth() == 50f
                            && !crowd.get(i).hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                            && crowd.get(i).getDeltaMovement().lengthSqr() == 0,
                    "Outside 6.25 blocks is unaffected");
            // The crowd and the grenade are removed so they do not change the later pipe bomb
            // results.
            crowd.forEach(Entity::discard);
            grenade.discard();
        });
        // Runs at steps 128, 135 and so on up to 170, a capture every seventh step. Frames 0 to 5
        // preview reload at fixed fractions of its duration, and frame 6, at step 170, previews
        // the shove halfway through.
        if (t >= 128 && t <= 170 && (t - 128) % 7 == 0) {
            int frame = (t - 128) / 7;
            AnimatedGunVisuals.previewClip = frame == 6 ? "shove" : "reload";
            AnimatedGunVisuals.previewMs = GunMotion.asset("grenadelauncher").duration(
                    AnimatedGunVisuals.previewClip) * (frame == 6 ? .5
                    : new double[]{0, .18, .4, .57, .73, .92}[frame]);
            capture = frame == 6 ? "launcher-shove" : "launcher-reload-" + frame;
        }
        // Two extra reload captures at 64 and 68 percent of the clip.
        if (t == 172 || t == 174) {
            AnimatedGunVisuals.previewClip = "reload";
            AnimatedGunVisuals.previewMs = GunMotion.asset("grenadelauncher").duration("reload")
                    * (t == 172 ? .64 : .68);
            capture = "launcher-insert-" + t;
        }
        // Resets the preview to the start of idle and switches to the front third-person camera
        // for one capture.
        if (t == 176) {
            AnimatedGunVisuals.previewClip = "idle";
            AnimatedGunVisuals.previewMs = 0;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            capture = "launcher-third-person";
        }
        if (t == 178) {
            // Restores first person and clears the preview clip so normal animation resumes before
            // the explosion steps.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            AnimatedGunVisuals.previewClip = null;
            server(p -> {
                // Clears earlier ragdolls so the corpses measured from step 200 on come only from
                // the pipe bomb.
                RagdollNetwork.clear(p.serverLevel());
                // near sits 0.7 blocks and far 4.7 blocks from BLAST along +X; both die in the
                // blast, and their corpses are compared for lift.
                near = mob(p, BLAST.add(.7, -.1, 0), 50, 100);
                far = mob(p, BLAST.add(4.7, -.1, 0), 50, 101);
                victims.add(near);
                victims.add(far);
                // Forty-eight more victims on a circle of radius 3 around BLAST, at angles of i
                // radians, each with its own seed, give enough deaths to cover all severed-limb
                // counts at step 205.
                for (int i = 0; i < 48; i++) {
                    victims.add(mob(p, BLAST.add(Math.cos(i) * 3, -.1, Math.sin(i) * 3), 50, 200 + i));
                }
                // covered stands 5 blocks along +Z behind a stone wall 5 wide and 5 high at +3,
                // and must survive the blast.
                covered = mob(p, BLAST.add(0, -.1, 5), 50, 333);
                for (int x = -2; x <= 2; x++) for (int y = 0; y < 5; y++)
                    p.serverLevel().setBlockAndUpdate(BlockPos.containing(BLAST).offset(x, y, 3),
                            Blocks.STONE.defaultBlockState());
                // These two have 5000 health and are made invulnerable, so they survive and their
                // knockback velocity can be compared at 0.8 and 5 blocks.
                survivingNear = mob(p, BLAST.add(-.8, -.1, 0), 5000, 500);
                survivingFar = mob(p, BLAST.add(-5.0, -.1, 0), 5000, 501);
                survivingNear.setInvulnerable(true);
                survivingFar.setInvulnerable(true);
                settledBomb = ThrownWeapon.thrown(p.serverLevel(), p, true);
                settledBomb.setPos(BLAST);
                settledBomb.setDeltaMovement(Vec3.ZERO);
                // Ticks the bomb 115 times here on the server thread so it lands and comes to rest
                // on the floor; it must still exist afterwards so that the single extra tick at
                // step 200 sets it off.
                for (int tick = 0; tick < 115; tick++)
                    settledBomb.tick();
                check(settledBomb.onGround(), "Pipe bomb settles on the floor before detonation");
                check(!settledBomb.isRemoved(), "Settled pipe bomb retains its full fuse");
            });
        }
        if (t == 200) server(p -> {
            // Records the blast exposure of near both from the bomb's base and from the centre of
            // its box, and writes both to pipe-launch.txt, replacing any earlier file.
            double seen = Explosion.getSeenPercent(settledBomb.position(), near);
            double centreSeen = Explosion.getSeenPercent(
                    settledBomb.getBoundingBox().getCenter(), near);
            try {
                Files.writeString(folder().resolve("pipe-launch.txt"),
                        "Settled origin=" + settledBomb.position()
                                + " centre=" + settledBomb.getBoundingBox().getCenter()
                                + " floor exposure=" + seen
                                + " centre exposure=" + centreSeen + "\n");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // This single tick is expected to detonate the bomb, since every check below reads the
            // blast's results.
            settledBomb.tick();
            // Knockback lift at 0.8 blocks must be more than three times the lift at 5 blocks, yet
            // still smaller than its own horizontal speed.
            check(survivingNear.getDeltaMovement().y > survivingFar.getDeltaMovement().y * 3,
                    "Close living infected receive more upward launch");
            check(survivingNear.getDeltaMovement().y < survivingNear.getDeltaMovement().horizontalDistance(),
                    "Close living launch favours horizontal motion over lift");
            check(!near.isAlive() && !far.isAlive() && covered.isAlive(),
                    "Pipe explosion kills exposed commons and respects wall cover");
            // The wall block at +3 must still be stone, so the blast breaks no terrain.
            check(p.serverLevel().getBlockState(BlockPos.containing(BLAST).offset(0, 0, 3)).is(Blocks.STONE),
                    "Blast preserves map terrain");
        });
        // On each step from 201 to 237, records the highest point 6 reached by the near and far
        // corpses, measured above ORIGIN.y plus 0.75; a missing corpse simply adds no sample that
        // step.
        if (t > 200 && t < 238) {
            var close = RagdollClient.corpse(near.getUUID());
            var distant = RagdollClient.corpse(far.getUUID());
            if (close != null) peakNearPelvis = Math.max(peakNearPelvis, close.point(6).y - ORIGIN.y - .75);
            if (distant != null) peakFarPelvis = Math.max(peakFarPelvis, distant.point(6).y - ORIGIN.y - .75);
        }
        if (t == 205) {
            check(RagdollClient.corpse(near.getUUID()) != null
                    && RagdollClient.corpse(far.getUUID()) != null,
                    "Near and far corpses retained for flight measurements");
            int[] counts = new int[6];
            for (CommonInfected victim : victims) if (!victim.isAlive()) {
                var packet = deaths.get(victim.getUUID());
                check(packet != null, "Pipe corpse packet received");
                // Counts victims by the number of set bits in their severed mask; the array has
                // six slots, so a mask with more than five bits set throws.
                counts[Integer.bitCount(packet.severedMask())]++;
                var body = RagdollClient.corpse(victim.getUUID());
                // When the client still holds the corpse, its mask must equal the packet's mask
                // and its state must be finite.
                if (body != null) check(body.severedMask() == packet.severedMask() && body.finite(),
                        "Client applies complete limb mask");
            }
            // Each count from 0 to 5 severed limbs must occur at least once among the dead.
            check(Arrays.stream(counts).allMatch(count -> count > 0),
                    "All counts from 0 to 5 occur: "
                            + Arrays.toString(counts));
            // Compares the launch force in the near and far death packets: near lift must exceed
            // three times far lift, and must stay under 1.25 times its own horizontal force.
            check(deaths.get(near.getUUID()).force().y > deaths.get(far.getUUID()).force().y * 3,
                    "Close corpses get substantially more upward impulse");
            check(deaths.get(near.getUUID()).force().y
                            < deaths.get(near.getUUID()).force().horizontalDistance() * 1.25,
                    "Close corpse launch keeps lift and outward motion comparable");
            capture = "pipe-airborne";
        }
        if (t == 238) server(p -> {
            // Releases only the chunks this class forced at step 1.
            for (Long l : forcedChunks)
                p.serverLevel().setChunkForced(ChunkPos.getX(l), ChunkPos.getZ(l), false);
        });
        if (t == 240) {
            // Appends the peak rises to the file written at step 200.
            Files.writeString(folder().resolve("pipe-launch.txt"),
                    "Peak pelvis rise: near=" + peakNearPelvis
                            + " far=" + peakFarPelvis + "\n",
                    StandardOpenOption.APPEND);
            // Restores the corpse cap before the final checks, so the cap is put back even if one
            // of them throws.
            RagdollSettings.MAX_CORPSES.set(corpseLimit);
            // The near peak must exceed 0.5 blocks and beat the far peak by more than 0.3.
            check(peakNearPelvis > .5, "Settled pipe bomb visibly launches the nearby torso: "
                    + peakNearPelvis + " blocks");
            check(peakNearPelvis > peakFarPelvis + .3, "Corpse height falls off with blast distance");
            for (CommonInfected victim : victims) {
                var body = RagdollClient.corpse(victim.getUUID());
                if (body != null) check(body.finite(), "Multi-limb corpse physics remain finite");
            }
            return true;
        }
        return false;
    }

    /**
     * Spawns a common infected with AI turned off so it stays where it is placed, with the given
     * maximum and current health, and its random source seeded from seed so each spawn starts from
     * a fixed random state.
     */
    private static CommonInfected mob(ServerPlayer p, Vec3 pos, float health, long seed) {
        CommonInfected mob = CombatContent.COMMON.get().create(p.level());
        mob.setPos(pos);
        mob.setNoAi(true);
        mob.getRandom().setSeed(seed);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        mob.setHealth(health);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Checks that the grenade model and renderer point the nose along the flight path. The nose
     * element's z-centre must lie ahead of the rim's, then for ten velocities the rendered +Z axis
     * must match the direction of travel at partial ticks 0, 0.5 and 1.
     */
    private static void checkFlightFacing() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        try (BufferedReader reader = mc.getResourceManager()
                .getResourceOrThrow(CombatContent.id("models/entity/launcher_grenade.json"))
                .openAsReader()) {
            JsonArray elements = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("elements");
            double nose = 0, rim = 0;
            for (JsonElement value : elements) {
                JsonObject element = value.getAsJsonObject();
                String name = element.get("name").getAsString();
                double centre = (element.getAsJsonArray("from").get(2).getAsDouble()
                        + element.getAsJsonArray("to").get(2).getAsDouble()) / 2;
                if (name.equals("projectile")) nose = centre;
                if (name.equals("rim")) rim = centre;
            }
            check(nose > rim, "Loaded grenade nose lies ahead of the brass rim on model +Z");
        }
        LauncherGrenade round = CombatContent.LAUNCHER_GRENADE.get().create(mc.level);
        for (Vec3 velocity : List.of(
                new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1),
                new Vec3(1, .5, 1), new Vec3(-1, -.5, 1), new Vec3(1, -.5, -1), new Vec3(-1, .5, -1),
                new Vec3(0, 1, 0), new Vec3(0, -1, 0))) {
            // rotateTowardsMovement with factor 1 sets the rotation to the velocity, and copying
            // it into the previous rotation makes every partial tick render the same heading.
            round.setDeltaMovement(velocity);
            ProjectileUtil.rotateTowardsMovement(round, 1);
            round.xRotO = round.getXRot();
            round.yRotO = round.getYRot();
            for (float partial : new float[]{0, .5f, 1}) {
                Vector3f nose = LauncherGrenadeRenderer.facing(round, partial)
                        .transform(new Vector3f(0, 0, 1));
                // A dot product above 0.99999 allows an angle of only about 0.26 degrees between
                // nose and velocity.
                check(new Vec3(nose.x, nose.y, nose.z).dot(velocity.normalize()) > .99999,
                        "Rendered nose follows flight " + velocity + " at partial tick " + partial);
            }
        }
        // The two velocities differ only in the sign of a tiny z component, so the previous and
        // current yaw fall on opposite sides of the yaw wrap. The halfway frame must still point
        // along (-1, 0.1, 0) instead of swinging the long way round.
        round.setDeltaMovement(-1, .1, .001);
        ProjectileUtil.rotateTowardsMovement(round, 1);
        round.xRotO = round.getXRot();
        round.yRotO = round.getYRot();
        round.setDeltaMovement(-1, .1, -.001);
        ProjectileUtil.rotateTowardsMovement(round, 1);
        Vector3f middle = LauncherGrenadeRenderer.facing(round, .5f)
                .transform(new Vector3f(0, 0, 1));
        check(new Vec3(middle.x, middle.y, middle.z).dot(
                        new Vec3(-1, .1, 0).normalize()) > .99999,
                "Facing stays aligned while interpolating across the yaw wrap");
    }

    /**
     * Checks that bots leave the launcher alone. A bot holding only a pistol in slot 1 must not
     * pick up a nearby launcher even with its primary slot empty, must not fire one placed in its
     * hands, must switch to its pistol, and may still trade a launcher for an SMG.
     */
    private static void checkBots(ServerPlayer p) {
        SurvivorBot bot = BotContent.SURVIVOR.get().create(p.level());
        bot.setPos(ORIGIN.add(2, 0, 0));
        bot.inventory.set(1, CombatContent.PISTOL.get().getDefaultInstance());
        SurvivorActor.select(bot, 1);
        MapLoot pickup = MapLoot.create(p.serverLevel(),
                CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER).getDefaultInstance(),
                bot.getX() + .5, bot.getY(), bot.getZ());
        CompoundTag data = new CompoundTag();
        // pickupAge is set through a save, edit and load of the loot's tag, so the pickup is
        // treated as having been on the ground for 100 ticks.
        pickup.saveWithoutId(data);
        data.putInt("pickupAge", 100);
        pickup.load(data);
        pickup.setOnGround(true);
        p.serverLevel().addFreshEntity(pickup);
        // Sets tickCount so that tickCount plus the entity id is a multiple of 20. For example, id
        // 37 gives floorMod(-37, 20) = 3, and 3 + 37 = 40.
        bot.tickCount = Math.floorMod(-bot.getId(), 20);
        bot.brain.tick();
        check(bot.inventory.get(0).isEmpty() && !bot.action().equals("pickup") && !pickup.collect(bot),
                "Bot ignores an available launcher even with an empty primary slot");
        bot.inventory.set(0, pickup.getItem().copy());
        SurvivorActor.select(bot, 0);
        WeaponTiming.clear(bot);
        // The act call must fail and leave the launcher's single loaded round in place.
        check(!GunItem.act(bot, 0) && GunItem.ammo(bot.inventory.get(0)) == 1,
                "Bot cannot fire an inherited launcher");
        bot.brain.tick();
        check(bot.selected == 1 && bot.getMainHandItem().is(CombatContent.PISTOL.get()),
                "Bot switches to its pistol when inheriting a launcher");
        check(BotRules.upgrade(WeaponSpec.GRENADE_LAUNCHER, 31, WeaponSpec.SMG),
                "Bot may replace an inherited launcher with an ordinary primary");
        // The bot, its brain and the loot are cleaned up so they do not appear in the explosion
        // steps.
        bot.brain.cancel();
        bot.discard();
        pickup.discard();
    }

    /**
     * Reports and screenshots go into the parent folder of the path in the
     * left2mine.combatClientReport property; if that property is unset, Path.of receives null and
     * throws.
     */
    private static Path folder() {
        return Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    /**
     * Queues action on the integrated server thread, looking the player up there by UUID. pending
     * stays set until it finishes, and any exception, including a failed check, is stored in
     * failure for tick() to throw.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * A passed check adds a PASS line; a failed one throws at once, so the report lists only the
     * checks that passed before the first failure.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }

    /**
     * Returns the PASS lines gathered so far, one per passed check, in the order they passed.
     */
    static String report() {
        return results.toString();
    }
}
