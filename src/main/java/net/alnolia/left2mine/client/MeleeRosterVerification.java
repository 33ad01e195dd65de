/*
 * Runs a scripted client-side check of melee weapons, one weapon after another, with each call to
 * tick advancing a per-weapon step counter and acting at fixed step numbers. World setup, spawning
 * and gameplay assertions run as tasks on the integrated server through server(). While such a
 * task is pending, tick does not advance, so client steps never overlap server work. The sound and
 * swing-packet event handlers feed counters that the final steps of each weapon read. check either
 * throws with the weapon id or appends a PASS line, and report returns those lines with an extra
 * header in view-only mode.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeAnimation;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.MeleeNetwork;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.MeleeSpec;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MeleeRosterVerification {
    /**
     * With the property unset, the default equals each spec's own id, so all four specs pass the
     * filter. With it set, only the matching spec remains, and a value matching none leaves the
     * list empty, which makes tick throw.
     */
    private static final List<MeleeSpec> SPECS = List.of(
            MeleeSpec.KATANA, MeleeSpec.MACHETE, MeleeSpec.FRYING_PAN, MeleeSpec.ELECTRIC_GUITAR).stream()
            .filter(spec -> System.getProperty("left2mine.meleeRosterWeapon", spec.id()).equals(spec.id())).toList();
    /**
     * Fixed test site; every block edit and spawn position below is an offset from this point.
     */
    private static final Vec3 ORIGIN = new Vec3(1600.5, 200.0, -960.5);
    /**
     * Entities spawned by common() and the Tank step; clear() discards them and empties the list
     * between assertions.
     */
    private static final List<LivingEntity> targets = new ArrayList<>();
    /**
     * Never cleared between weapons; the final check only asks whether ids built from the current
     * weapon are present.
     */
    private static final Set<String> sounds = new HashSet<>();
    private static final StringBuilder results = new StringBuilder();
    /**
     * Step counter for the current weapon; reset to 0 whenever weapon advances.
     */
    private static int ticks;
    private static int weapon;
    /**
     * Consecutive calls spent waiting on a pending server task.
     */
    private static int wait;
    private static int packets;
    /**
     * Value of packets when the held-attack window opens, so only swings from that window are
     * counted.
     */
    private static int heldStart;
    /**
     * Volatile because server tasks write it on the server thread while tick reads it on the
     * client thread.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Pickup entity spawned at step 1 and collected at step 25.
     */
    private static MapLoot loot;

    private static MeleeSpec spec() { return SPECS.get(weapon); }
    /**
     * Finds the registered melee item whose spec is the current one; orElseThrow fails the run if
     * none is registered.
     */
    private static MeleeItem item() {
        return CombatContent.MELEE.stream().map(Supplier::get).filter(item -> item.spec == spec()).findFirst().orElseThrow();
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent e) {
        // Records sound ids only when the roster-only property is true; the same holds for the
        // packet counter below.
        if (Boolean.getBoolean("left2mine.meleeRosterOnly") && e.getSound() != null) sounds.add(e.getSound().getLocation().toString());
    }

    @SubscribeEvent
    public static void swing(MeleeNetwork.Received event) {
        // Counts only swing packets whose combo is zero or more.
        if (Boolean.getBoolean("left2mine.meleeRosterOnly") && event.swing.combo() >= 0) packets++;
    }

    static boolean tick() throws Exception {
        if (SPECS.isEmpty()) throw new IllegalArgumentException("Unknown meleeRosterWeapon");
        if (failure != null) throw new IllegalStateException(failure);
        // Neither ticks nor the script advances while a server task is pending, so step numbers
        // count completed steps. After 600 consecutive waiting calls the run fails.
        if (pending) { if (++wait > 600) throw new IllegalStateException("Melee roster fixture timed out"); return false; }
        wait = 0;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // Step 1 resets client options and preview state, then rebuilds the test site on the
        // server.
        if (t == 1) {
            mc.options.keyAttack.setDown(false);
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            MeleeVisuals.previewMs = Double.NaN;
            mc.gui.getChat().clearMessages(true);
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Stops any running session and clears bots, combat state, survivor state and
                // melee state, so earlier weapons leave nothing behind.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level); CombatRuntime.cleanup(level); SurvivorRuntime.reset(p); MeleeRuntime.clear(p);
                p.removeAllEffects(); p.setHealth(20.0F); level.setDayTime(6_000L); level.setWeatherParameters(6_000, 0, false, false);
                // Lays a 25 by 28 floor one block below ORIGIN with 8 blocks of air above it.
                // Cells where x or z is a multiple of 5, including negatives such as -5, get
                // polished andesite. Flag 2 sends each change to clients.
                for (int x = -12; x <= 12; x++) for (int z = -12; z <= 15; z++) {
                    BlockPos cell = BlockPos.containing(ORIGIN).offset(x, 0, z);
                    level.setBlock(cell.below(), (x % 5 == 0 || z % 5 == 0
                            ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE).defaultBlockState(), 2);
                    for (int y = 0; y < 8; y++) level.setBlock(cell.above(y), Blocks.AIR.defaultBlockState(), 2);
                }
                p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0.0F, 0.0F);
                p.getInventory().clearContent();
                // The item-spawn check runs once, for the first weapon in SPECS.
                if (weapon == 0) {
                    BlockPos src = BlockPos.containing(ORIGIN).offset(0, 0, 9);
                    level.setBlock(src, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
                    MapBlockEntity source = (MapBlockEntity) level.getBlockEntity(src);
                    source.edit(tag -> { tag.putInt("type", 6); tag.putInt("amount", 64); });
                    // Seeding the level random before spawnItem makes the set of spawned items
                    // repeatable.
                    level.random.setSeed(61);
                    CombatRuntime.spawnItem(level, source, 1);
                    var spawned = level.getEntitiesOfClass(MapLoot.class, new AABB(src).inflate(2));
                    var kinds = new HashSet<net.minecraft.world.item.Item>();
                    spawned.forEach(l -> kinds.add(l.getItem().getItem()));
                    var expected = new HashSet<net.minecraft.world.item.Item>();
                    expected.add(CombatContent.PISTOL.get());
                    expected.add(CombatContent.gun(WeaponSpec.MAGNUM));
                    CombatContent.MELEE.forEach(item -> expected.add(item.get()));
                    // Requires exactly 64 entities, and requires the set of distinct items to
                    // equal the pistol, the magnum and every MELEE entry, with nothing else.
                    check(spawned.size() == 64 && kinds.equals(expected), "Secondary preset spawns all six melee weapons and both pistols");
                    check(spawned.stream().allMatch(l -> MapLoot.slot(l.getItem()) == 1), "Secondary preset uses secondary slot, excludes chainsaw");
                    // Removes the spawned loot and the spawn block so they cannot interfere with
                    // the pickup at step 25.
                    spawned.forEach(net.minecraft.world.entity.Entity::discard); level.removeBlock(src, false);
                }
                // Both slots hold pistols, so the pickup check can assert that the melee item
                // replaced the one in slot 1.
                p.getInventory().setItem(0, new ItemStack(CombatContent.PISTOL.get()));
                p.getInventory().setItem(1, new ItemStack(CombatContent.PISTOL.get()));
                // Places the weapon as loot one block ahead of the player along +z.
                loot = MapLoot.create(level, new ItemStack(item()), ORIGIN.x, ORIGIN.y, ORIGIN.z + 1.0);
                level.addFreshEntity(loot);
            });
        }
        if (t == 25) server(p -> {
            check(loot.collect(p), "pickup collected");
            check(SurvivorActor.item(p, 1).is(item()), "replaces secondary pistol");
            // broadcastChanges pushes the new inventory to the client, which step 55 reads from
            // mc.player.
            SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges();
        });
        if (t == 55 && (spec() == MeleeSpec.KATANA || spec() == MeleeSpec.MACHETE)) verifyBladeAlignment();
        if (t == 55 && spec() == MeleeSpec.FRYING_PAN) verifyPanFollowThrough();
        // View-only mode only captures screenshots and skips every gameplay assertion; its steps
        // after 60 shift by reviewTicks.
        if (Boolean.getBoolean("left2mine.meleeViewOnly")) {
            if (t == 55) frame("idle");
            if (t == 56) mc.options.mainHand().set(HumanoidArm.LEFT);
            if (t == 58) frame("left-idle");
            int reviewTicks = 0;
            if (spec() == MeleeSpec.KATANA || spec() == MeleeSpec.MACHETE || spec() == MeleeSpec.FRYING_PAN) {
                List<List<String>> swings = MeleeMotion.asset(spec().id()).swings();
                int total = swings.stream().mapToInt(List::size).sum();
                // Clips × 3 cameras × 16 samples × 2 steps per frame. For example, 4 clips give
                // 384 steps.
                reviewTicks = total * 3 * 32;
                if (t >= 60 && t < 60 + reviewTicks) {
                    // Frames are laid out with camera outermost, then clip, then sample. With 4
                    // clips, frameIndex 70 gives camera 70/64 = 1, flat clip 70/16 % 4 = 0 and
                    // sample 70 % 16 = 6.
                    int frameIndex = (t - 60) / 2;
                    int camera = frameIndex / (total * 16);
                    int flatIndex = frameIndex / 16 % total;
                    int sample = frameIndex % 16;
                    int c = 0, variant = flatIndex;
                    while (variant >= swings.get(c).size()) variant -= swings.get(c++).size();
                    // Camera 0 is right-handed first person, camera 1 is left-handed first person,
                    // and camera 2 is third-person front with body and head fixed at 90 degrees.
                    mc.options.mainHand().set(camera == 1 ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
                    mc.options.setCameraType(camera < 2 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
                    if (camera == 2) mc.player.yBodyRot = mc.player.yBodyRotO = mc.player.yHeadRot = mc.player.yHeadRotO = 90.0F;
                    MeleeVisuals.previewCombo = c; MeleeVisuals.previewVariant = variant;
                    // Dividing by 15 maps samples 0 to 15 onto 0 to cycleMs, so the last sample is
                    // the end of the cycle.
                    MeleeVisuals.previewMs = sample * spec().swings().get(c).cycleMs() / 15.0;
                    // Even steps set the pose and odd steps capture it, so a render happens
                    // between the two.
                    if ((t - 60) % 2 == 1) frame(String.format("motion-%d-%s-%02d",
                            camera, swings.get(c).get(variant), sample));
                }
                // Restores live animation, right hand, forward rotation and first person after the
                // review.
                if (t == 60 + reviewTicks) {
                    MeleeVisuals.previewMs = Double.NaN; mc.options.mainHand().set(HumanoidArm.RIGHT);
                    mc.player.yBodyRot = mc.player.yBodyRotO = mc.player.yHeadRot = mc.player.yHeadRotO = 0.0F;
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                }
            }
            // For specs outside the reviewed list, reviewTicks stays 0 and these steps fall at 65,
            // 75, 80 and 85.
            if (t == 65 + reviewTicks) server(p -> SurvivorActor.select(p, 0));
            if (t == 75 + reviewTicks) {
                check(CarriedEquipmentLayer.visible(mc.player).stream().anyMatch(stack -> stack.is(item())),
                        "carried model visible");
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            if (t == 80 + reviewTicks) frame("stowed");
            if (t == 85 + reviewTicks) {
                // Advances to the next weapon and restarts the script at step 1; true ends the run
                // after the last spec.
                weapon++; ticks = 0;
                if (weapon == SPECS.size()) return true;
            }
            return false;
        }
        if (t == 55) {
            check(mc.player.getMainHandItem().is(item()), "client receives item");
            BakedModel baked = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            // Rejects a baked model whose particle sprite path contains "missing".
            check(!baked.getParticleIcon().contents().name().getPath().contains("missing"), "model and palette baked");
            check(!mc.player.getMainHandItem().isDamageableItem(), "unlimited use without fuel or ammo");
            MeleeMotion.Asset asset = MeleeMotion.asset(spec().id());
            for (List<String> group : asset.swings()) for (String swing : group) {
                check(asset.clips().containsKey(swing), "native clip " + swing);
            }
            // Every pose position must be finite. When the asset uses free support, each pose must
            // also have a finite left-hand position.
            for (MeleeMotion.Clip clip : asset.clips().values()) for (MeleeMotion.Pose pose : clip.frames()) {
                if (!Double.isFinite(pose.position().length()) || (asset.freeSupport() && (pose.leftHand() == null
                        || !Double.isFinite(pose.leftHand().length())))) {
                    throw new IllegalStateException("Invalid native joint track");
                }
            }
            frame("idle");
            server(p -> {
                // Three targets in a row 1.1 blocks ahead at x -0.8, 0 and 0.8, which the first
                // combo must all kill.
                clear(); for (double x : new double[] { -0.8, 0.0, 0.8 }) common(p, x, 1.1);
            });
        }
        // Combo schedule: each combo starts at swingStart and the next one cycleTicks + 1 steps
        // later. For example, with cycleTicks 12 the combos start at 70 and 83.
        int swingStart = 70;
        for (int combo = 0; combo < spec().swings().size(); combo++) {
            MeleeSpec.Swing swing = spec().swings().get(combo);
            final int current = combo;
            if (t == swingStart) MeleeVisuals.attack();
            // One step after the client attack, a second server-side press must be refused because
            // the swing is still running.
            if (t == swingStart + 1) server(p -> check(!MeleeRuntime.act(p, GunAction.SHOOT), "early duplicate press rejected"));
            if (t == swingStart + 9) server(p -> {
                MeleeRuntime.Snapshot snapshot = MeleeRuntime.snapshot(p);
                // The snapshot must report the current combo and its ray count. A null snapshot
                // fails through the first clause before its fields are read.
                check(snapshot != null && snapshot.combo() == current && snapshot.rays() == swing.rayCount(),
                        "combo " + current + " traces " + swing.rayCount() + " rays: " + snapshot);
                check(targets.stream().noneMatch(LivingEntity::isAlive), "combo cleaves nearby targets");
                check(p.serverLevel().getEntitiesOfClass(Bullet.class, p.getBoundingBox().inflate(8)).isEmpty(),
                        "no melee projectile entities");
                // Respawns a single target at z 1.3 for the next combo.
                clear(); common(p, 0.0, 1.3);
            });
            swingStart += swing.cycleTicks() + 1;
        }
        // Puts the target at 1.45 behind a stone wall at z + 1 and clears melee state so the swing
        // at step 130 can start.
        if (t == 125) server(p -> { clear(); common(p, 0.0, 1.45); wall(p, true); MeleeRuntime.clear(p); });
        if (t == 130) MeleeVisuals.attack();
        if (t == 140) server(p -> { check(targets.getFirst().isAlive(), "solid wall blocks swing"); wall(p, false); clear(); });
        if (t == 150) server(p -> {
            var tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(p.serverLevel());
            tank.setNoAi(true); tank.setPos(ORIGIN.add(0.0, 0.0, 1.3));
            p.serverLevel().addFreshEntity(tank); targets.add(tank); MeleeRuntime.clear(p);
        });
        if (t == 155) MeleeVisuals.attack();
        if (t == 165) server(p -> {
            var tank = targets.getFirst();
            // After one swing the Tank's health ratio must be 0.95, within 0.001.
            check(Math.abs(tank.getHealth() / tank.getMaxHealth() - 0.95) < 0.001, "Tank loses 5% once per swing");
            clear();
        });
        // A target at 3.65 blocks must survive. act returning true shows a swing did start, so the
        // survival is due to range.
        if (t == 185) server(p -> { common(p, 0.0, 3.65); MeleeRuntime.clear(p); check(MeleeRuntime.act(p, GunAction.SHOOT), "range check starts"); });
        if (t == 200) server(p -> { check(targets.getFirst().isAlive(), "out-of-range infected unharmed"); clear(); });
        // Starts a swing and switches to slot 0 in the same task; step 220 asserts that the target
        // survived.
        if (t == 210) server(p -> { common(p, 0.0, 1.3); MeleeRuntime.clear(p); check(MeleeRuntime.act(p, GunAction.SHOOT), "switch check starts"); SurvivorActor.select(p, 0); });
        if (t == 220) server(p -> { check(targets.getFirst().isAlive(), "switch cancels remaining damage"); clear(); SurvivorActor.select(p, 1); });
        if (t == 250) server(p -> {
            // Sets inGame only for the length of this task and clears it again below.
            // Incapacitation must swap slot 1 to a pistol, and checkpoint must give the melee item
            // back.
            MeleeRuntime.clear(p); var data = MapSavedData.get(p.serverLevel()); data.edit(tag -> tag.putBoolean("inGame", true));
            check(SurvivorRuntime.incapacitate(p), "carrier incapacitated");
            check(SurvivorActor.item(p, 1).is(CombatContent.PISTOL.get()), "temporary incap pistol");
            SurvivorRuntime.checkpoint(p); check(SurvivorActor.item(p, 1).is(item()), "revive restores melee");
            data.edit(tag -> tag.putBoolean("inGame", false)); SurvivorRuntime.reset(p); p.setHealth(20.0F);
            CombatRuntime.cleanup(p.serverLevel()); SurvivorActor.select(p, 0);
        });
        // Slot 0 was selected at step 250, so the melee item should be carried on the body; the
        // camera then switches to third person for the stowed screenshot.
        if (t == 270) { check(CarriedEquipmentLayer.visible(mc.player).stream().anyMatch(s -> s.is(item())), "unselected melee is carried on body"); mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); mc.gui.getChat().clearMessages(true); }
        if (t == 274) frame("stowed");
        if (t == 278) mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (t == 280) server(p -> SurvivorActor.select(p, 1));
        if (t == 284) frame("draw");
        // useItem with the melee item triggers the shove, which is captured 4 steps later.
        if (t == 305) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 309) frame("shove");
        if (t == 330) { mc.options.mainHand().set(HumanoidArm.LEFT); mc.gui.getChat().clearMessages(true); }
        if (t == 334) frame("left-idle");
        // Each combo gets 2 cameras × 20 samples × 2 steps, or 80 steps. Cameras below the combo
        // count are first person and the rest are third-person front. For example, 2 combos end at
        // 500 with cameras 0 to 3.
        int end = 340 + spec().swings().size() * 80;
        if (t >= 340 && t < end) {
            int frameIndex = (t - 340) / 2;
            int camera = frameIndex / 20;
            int sample = frameIndex % 20;
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            mc.options.setCameraType(camera < spec().swings().size()
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
            MeleeVisuals.previewCombo = camera % spec().swings().size(); MeleeVisuals.previewVariant = 0;
            // Dividing by 19 makes sample 19 reach the full cycleMs.
            MeleeVisuals.previewMs = sample * spec().swings().get(MeleeVisuals.previewCombo).cycleMs() / 19.0;
            if ((t - 340) % 2 == 1) frame(String.format("swing-%d-%02d", camera, sample));
        }
        if (t == end) { MeleeVisuals.previewMs = Double.NaN; mc.options.setCameraType(CameraType.FIRST_PERSON); }
        // Holds the attack key for 70 steps and counts the swing packets received meanwhile from
        // the heldStart snapshot.
        if (t == end + 20) heldStart = packets;
        if (t >= end + 20 && t < end + 90) mc.options.keyAttack.setDown(true);
        if (t == end + 90) mc.options.keyAttack.setDown(false);
        if (t == end + 110) {
            // At least three packets must arrive, and the weapon's swing, flesh and world sound
            // ids must each have been played.
            check(packets - heldStart >= 3, "held attack repeats through real packets");
            for (String cue : List.of("swing", "flesh", "world"))
                check(sounds.contains("left2mine:" + spec().id() + "_" + cue), "original " + cue + " sound played");
            weapon++; ticks = 0;
            if (weapon == SPECS.size()) return true;
        }
        return false;
    }

    /**
     * Halfway through the first swing, the pan's centre must sit in front of the camera,
     * left of a 16:9 view's edge and within its vertical bounds.
     */
    private static void verifyPanFollowThrough() {
        MeleeMotion.Asset asset = MeleeMotion.asset(spec().id());
        Vec3 rotation = asset.modelRotation();
        // Converts the asset's degree Euler angles to a quaternion in Z, Y, X order; the blade
        // check below does the same.
        Quaternionf model = new Quaternionf().rotationZYX(
                (float) Math.toRadians(rotation.z), (float) Math.toRadians(rotation.y),
                (float) Math.toRadians(rotation.x));
        // Picks a point on the model by rotating a scaled local offset into place and adding the
        // model offset.
        Vec3 offset = asset.modelOffset().add(rotate(model, new Vec3(
                0.0, -0.040625 * asset.modelScale().y, 0.375 * asset.modelScale().z)));
        String clip = asset.swing(0, 0);
        MeleeMotion.Pose pose = asset.sample(clip, asset.duration(clip) * 0.5);
        // Poses the point halfway through the first clip, then scales x and y by viewScale and
        // shifts by viewOffset to get view-space coordinates.
        Vec3 handleProjection = pose.local(offset.x, offset.y, offset.z)
                .multiply(asset.viewScale(), asset.viewScale(), 1.0).add(asset.viewOffset());
        // Half the view height at depth -z for a 35-degree half angle. Multiplying by 16/9 gives
        // the half width, and the point must sit left of -halfWidth, within the height and in
        // front of the camera (z < 0).
        double verticalHalfWidth = -handleProjection.z * Math.tan(Math.toRadians(35.0));
        check(handleProjection.z < 0.0 && handleProjection.x < -verticalHalfWidth * 16.0 / 9.0
                && Math.abs(handleProjection.y) < verticalHalfWidth,
                "pan first swing clears the left edge at 16:9 before dropping below the view");
    }

    /**
     * The ready pose must point the cutting edge towards the crosshair, the edge must lead the
     * motion of every first-person swing clip, and the third-person orientation must keep the
     * edge leading in each swing.
     */
    private static void verifyBladeAlignment() {
        MeleeMotion.Asset asset = MeleeMotion.asset(spec().id());
        Vec3 rotation = asset.modelRotation();
        Quaternionf model = new Quaternionf().rotationZYX(
                (float) Math.toRadians(rotation.z), (float) Math.toRadians(rotation.y),
                (float) Math.toRadians(rotation.x));
        // In model space the shaft runs along +Z and the cutting edge along -Y.
        Vec3 shaftAxis = rotate(model, new Vec3(0.0, 0.0, 1.0));
        Vec3 bladeAxis = rotate(model, new Vec3(0.0, -1.0, 0.0));
        MeleeMotion.Pose ready = asset.sample("idle", 0.0);
        Vec3 readyShaft = rotate(ready.rotation(), shaftAxis).normalize();
        Vec3 readyForward = new Vec3(0.0, 0.0, -1.0);
        // Removes the shaft-parallel part of straight ahead, so the check compares the edge with
        // the forward direction that is still reachable around the shaft.
        readyForward = readyForward.subtract(readyShaft.scale(readyForward.dot(readyShaft))).normalize();
        Vec3 readyBladeAxis = rotate(ready.rotation(), bladeAxis).normalize();
        // The edge must nearly match that direction (dot > 0.9) and point clearly forward (z <
        // -0.75).
        check(readyBladeAxis.dot(readyForward) > 0.9 && readyBladeAxis.z < -0.75,
                "ready blade points its cutting edge towards the crosshair instead of presenting its flat side");
        // Pivot near the far end of the model, whose motion stands for the blade's path.
        Vec3 pivot = asset.modelOffset().add(rotate(model, new Vec3(
                0.0, -0.03125 * asset.modelScale().y, asset.modelScale().z)));
        for (List<String> group : asset.swings()) for (String clip : group) {
            double leading = 0.0, flat = 0.0, length = 0.0;
            double duration = asset.duration(clip);
            // Samples 17% to 40% of each clip, 24 points. Motion is the difference between poses 2
            // duration units before and after each point.
            for (int percent = 17; percent <= 40; percent++) {
                double sampled = duration * percent / 100.0;
                MeleeMotion.Pose sample = asset.sample(clip, sampled);
                MeleeMotion.Pose previous = asset.sample(clip, sampled - 2.0);
                MeleeMotion.Pose next = asset.sample(clip, sampled + 2.0);
                Vec3 motion = next.local(pivot.x, pivot.y, pivot.z)
                        .subtract(previous.local(pivot.x, pivot.y, pivot.z));
                Vec3 shaft = rotate(sample.rotation(), shaftAxis).normalize();
                // Drops motion along the shaft, so that only sweep across the blade is scored.
                motion = motion.subtract(shaft.scale(motion.dot(shaft)));
                Vec3 edge = rotate(sample.rotation(), bladeAxis).normalize();
                // leading sums motion along the edge, and flat sums motion along the blade's face
                // normal, shaft × edge.
                leading += motion.dot(edge);
                flat += Math.abs(motion.dot(shaft.cross(edge).normalize()));
                length += motion.length();
            }
            // Over the window, at least 70% of path length must go edge-first and under 45%
            // flat-side; zero total motion fails.
            check(length > 0.001 && leading / length > 0.7 && flat / length < 0.45,
                    String.format(Locale.ROOT, "%s cutting edge leads (%.3f), flat-side motion %.3f",
                    clip, leading / length, flat / length));
        }
        Vec3 orientation = asset.world().rotation();
        Quaternionf world = new Quaternionf().rotationZYX(
                (float) Math.toRadians(orientation.z), (float) Math.toRadians(orientation.y),
                (float) Math.toRadians(orientation.x));
        // For each swing, samples nine evenly spaced points after the windup, spread over groups ×
        // 1000/30 ms.
        for (MeleeSpec.Swing swing : spec().swings()) for (int percent = 1; percent < 10; percent++) {
            var sample = MeleeAnimation.sample(swing, swing.windupMs()
                    + swing.groups() * 1000.0 / 30.0 * percent / 10.0);
            // Expected edge direction with its shaft component removed.
            Vec3 expected = sample.edge().subtract(
                    sample.shaft().scale(sample.edge().dot(sample.shaft()))).normalize();
            Vec3 actual = rotate(MeleeAnimation.orientation(sample.shaft(), sample.edge()),
                    rotate(world, new Vec3(0.0, -1.0, 0.0))).normalize();
            // The world orientation applied to the model's -Y edge must match that direction
            // almost exactly (dot > 0.999).
            check(actual.dot(expected) > 0.999, "third-person edge leads in both swing directions");
        }
    }

    /**
     * Converts to a float vector for the JOML transform and back, so results carry float
     * precision.
     */
    private static Vec3 rotate(Quaternionf rotation, Vec3 value) {
        org.joml.Vector3f rotated = rotation.transform(new org.joml.Vector3f(
                (float) value.x, (float) value.y, (float) value.z));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Spawns a no-AI common infected at ORIGIN offset by (x, 0, z) and records it in targets.
     */
    private static void common(ServerPlayer p, double x, double z) {
        var e = CombatContent.COMMON.get().create(p.serverLevel());
        e.setNoAi(true); e.setPos(ORIGIN.add(x, 0.0, z)); p.serverLevel().addFreshEntity(e); targets.add(e);
    }
    private static void clear() { targets.forEach(net.minecraft.world.entity.Entity::discard); targets.clear(); }
    /**
     * Sets or clears a stone wall 5 wide and 3 high, one block ahead of ORIGIN along z.
     */
    private static void wall(ServerPlayer p, boolean on) {
        for (int x = -2; x <= 2; x++) for (int y = 0; y < 3; y++)
            p.serverLevel().setBlock(BlockPos.containing(ORIGIN).offset(x, y, 1),
                    (on ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
    }
    private static void server(Consumer<ServerPlayer> task) {
        // pending is set before the task is queued, so the next tick waits even if the server has
        // not started it yet.
        pending = true; Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // Looks the player up by UUID on the server thread. Any exception is stored in
            // failure, which the next tick rethrows, and finally clears pending on success or
            // failure.
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); } finally { pending = false; }
        });
    }
    /**
     * Writes the current frame as a PNG named after the weapon id and the shot, next to the report
     * path. The report property must be set.
     */
    private static void frame(String name) throws Exception {
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(spec().id() + "-" + name + ".png"));
        }
    }
    /**
     * A failed check throws at once with the weapon id; passes accumulate in results for report().
     */
    private static void check(boolean condition, String name) {
        if (!condition) throw new IllegalStateException(spec().id() + ": " + name);
        results.append("PASS ").append(spec().id()).append(": ").append(name).append('\n');
    }
    /**
     * View-only runs prefix a note that gameplay checks were skipped.
     */
    public static String report() {
        return (Boolean.getBoolean("left2mine.meleeViewOnly")
                ? "VIEW REVIEW ONLY: ready/stowed poses and blade/pan variants in right/left/side views; gameplay checks skipped.\n"
                : "") + results;
    }
    private MeleeRosterVerification() {}
}
