/*
 * Drives a scripted singleplayer check of the baseball bat, one client tick at a time, and stops
 * at the first failed assertion. tick() keys every step to a tick number. Server-side steps go
 * through server(), which blocks further ticks until the integrated server has run them. Event
 * handlers collect sounds, swing packets and the ragdoll impulse for later assertions. Passed
 * checks build a text report, and frame() saves screenshots next to the report file. System
 * properties choose the full run or the equip-only, tongue-only or view-only variant.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeNetwork;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Runs the Bat visual and gameplay fixture inside singleplayer. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BatVerification {
    /**
     * Script clock; tick() increments it only when no server action is pending, so server work
     * never uses up scheduled ticks.
     */
    private static int ticks;
    /**
     * Counts ticks spent waiting on a pending server action; it resets once the action finishes.
     */
    private static int wait;
    /**
     * Real melee swing packets with a non-negative combo, counted only while left2mine.batOnly is
     * set.
     */
    private static int swingPackets;
    /**
     * Value of swingPackets when the held-attack test begins, so only swings made while the key is
     * held are counted.
     */
    private static int heldStart;
    /**
     * Extra ticks spent holding the script at tick 2 so the pickup can settle.
     */
    private static int pickupWait;
    /**
     * Written on the server thread and read on the client thread, hence volatile; true from the
     * moment server() queues an action until it completes.
     */
    private static volatile boolean pending;
    /**
     * First exception message from a server action; the next tick() rethrows it on the client
     * thread.
     */
    private static volatile String failure;
    /**
     * Arena centre, with the floor just below it; the equip-only run moves it onto the player at
     * tick 1.
     */
    private static Vec3 ORIGIN = new Vec3(1600.5, 200, -960.5);
    /**
     * Entities spawned by the script; clear() discards all of them, so each step begins with an
     * empty arena.
     */
    private static final List<LivingEntity> targets = new ArrayList<>();
    private static final Set<String> sounds = new HashSet<>();
    private static final StringBuilder results = new StringBuilder();
    /**
     * Bat pickup placed at tick 1 and collected or discarded at tick 5.
     */
    private static MapLoot loot;
    private static SpecialInfected smoker;
    private static SurvivorBot captive;
    /**
     * UUID of the common whose ragdoll spawn corpse() records.
     */
    private static UUID impulseVictim;
    private static Vec3 deathPosition;
    /**
     * Ragdoll spawn position and force for impulseVictim; both stay null until that packet
     * arrives.
     */
    private static Vec3 deathForce;
    /**
     * View-model positions sampled at the start, middle and end of the equip-only draw.
     */
    private static Vec3 drawFirst;
    private static Vec3 drawMiddle;
    private static Vec3 drawLast;
    /**
     * Whether the weapon was still deploy-locked at the first sample.
     */
    private static boolean drawLocked;

    @SubscribeEvent public static void sound(PlaySoundEvent event) {
        // Records every played sound id so tick 162 can look for the three bat cues.
        if (Boolean.getBoolean("left2mine.batOnly") && event.getSound() != null)
            sounds.add(event.getSound().getLocation().toString());
    }
    /**
     * Only the victim chosen at tick 130 counts, so corpses from other kills cannot satisfy the
     * impulse checks.
     */
    @SubscribeEvent public static void corpse(net.alnolia.left2mine.ragdoll.RagdollNetwork.Spawned event) {
        if (event.packet.id().equals(impulseVictim)) {
            deathPosition = event.packet.position();
            deathForce = event.packet.force();
        }
    }
    @SubscribeEvent public static void swing(MeleeNetwork.Received event) {
        if (Boolean.getBoolean("left2mine.batOnly") && event.swing.combo() >= 0) swingPackets++;
    }

    /** Advances the scripted fixture by one client tick; returns true once it has finished. */
    @SuppressWarnings("deprecation") static boolean tick() throws Exception {
        // Failures from the server thread surface here, because server() only stores them.
        if (failure != null) throw new IllegalStateException(failure);
        // While an action is pending the clock stands still; after 600 waiting ticks the run fails
        // rather than hanging.
        if (pending) { if (++wait > 600) throw new IllegalStateException("Bat fixture timed out"); return false; }
        wait = 0;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // View-only runs clear the arena at tick 6 and jump to tick 244, skipping every gameplay
        // assertion but keeping the draw, shove and review captures.
        boolean viewOnly = Boolean.getBoolean("left2mine.meleeViewOnly");
        if (viewOnly && t == 6) {
            server(p -> {
                clear();
                MeleeRuntime.clear(p);
                SurvivorActor.select(p, 0);
            });
            ticks = 244;
            t = 244;
        }
        if (viewOnly && t == 297) frame("bat-idle.png");
        // Undoing the increment holds the script at tick 2 for 30 calls; pickupWait keeps rising,
        // so the 31st call moves on.
        if (t == 2 && pickupWait++ < 30) { ticks--; return false; }
        // Tick 1 builds a clean arena: it ends any session, clears bots, combat and survivor
        // state, heals the player and fixes the time and weather.
        if (t == 1) server(p -> {
            ServerLevel level = p.serverLevel();
            if (Boolean.getBoolean("left2mine.batEquipOnly"))
                ORIGIN = new Vec3(p.getX(), 200, p.getZ());
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level); CombatRuntime.cleanup(level); SurvivorRuntime.reset(p);
            p.removeAllEffects();
            p.setHealth(20);
            level.setDayTime(6000); level.setWeatherParameters(6000, 0, false, false);
            // Lays a 25 by 28 floor one block below ORIGIN and clears eight blocks of air above
            // it. Andesite marks every fifth row and column, for example x = -10, -5, 0, 5, 10.
            // Flag 2 sends each change to clients without neighbour updates.
            for (int x = -12; x <= 12; ++x) for (int z = -12; z <= 15; ++z) {
                BlockPos pos = BlockPos.containing(ORIGIN).offset(x, 0, z);
                level.setBlock(pos.below(), (x % 5 == 0 || z % 5 == 0 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE).defaultBlockState(), 2);
                for (int y = 0; y < 8; ++y) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            p.setGameMode(GameType.ADVENTURE); p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
            p.getInventory().clearContent();
            // Both hotbar slots start with pistols, so the slot-1 check at tick 5 shows that the
            // pickup really replaced the secondary weapon.
            p.getInventory().setItem(0, new ItemStack(CombatContent.PISTOL.get()));
            p.getInventory().setItem(1, new ItemStack(CombatContent.PISTOL.get()));
            // The bat lies one block in front of the player, who faces +z at yaw 0.
            loot = MapLoot.create(level, new ItemStack(CombatContent.BASEBALL_BAT.get()), ORIGIN.x, ORIGIN.y, ORIGIN.z + 1);
            level.addFreshEntity(loot);
        });
        if (t == 5) server(p -> {
            // The equip-only run skips the pickup and puts the bat straight into slot 1.
            if (Boolean.getBoolean("left2mine.batEquipOnly")) {
                loot.discard();
                SurvivorActor.item(p, 1, new ItemStack(CombatContent.BASEBALL_BAT.get()));
            }
            else check(loot.collect(p), "bat pickup collected");
            check(SurvivorActor.item(p, 1).is(CombatContent.BASEBALL_BAT.get()), "bat occupies secondary slot");
            // broadcastChanges sends the new slot contents, so the client holds the bat by tick
            // 10.
            SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges();
            // Three commons 0.8 blocks apart, 1.1 blocks ahead, which the first horizontal swing
            // must all hit.
            for (double x : new double[] { -.8, 0, .8 }) common(p, x, 1.1);
        });
        if (t == 10) {
            check(mc.player.getMainHandItem().is(CombatContent.BASEBALL_BAT.get()), "client receives bat");
            // The baked model's particle icon counts as missing if its sprite path contains
            // "missing".
            var model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(),
                    mc.level, mc.player, 0);
            check(!model.getParticleIcon().contents().name().getPath().contains("missing"),
                    "bat model texture baked");
            // All three combo clips must last more than 850 ms, which shows the full animation
            // assets loaded.
            for (int c = 0; c < 3; ++c)
            check(MeleeMotion.asset("baseball_bat").duration(
                    MeleeMotion.asset("baseball_bat").swing(c, 0)) > 850,
                    "native combo clip loaded: " + c);
            frame("bat-idle.png");
        }

        if (Boolean.getBoolean("left2mine.batEquipOnly")) return equipReview(t);

        // The tongue-only run tests only the Smoker cases and finishes at tick 119.
        if (Boolean.getBoolean("left2mine.batTongueOnly")) {
            if (t == 30) server(BatVerification::startTongueEscape);
            if (t == 44) server(BatVerification::checkTongueEscape);
            if (t == 50) server(BatVerification::startLateTongueEscape);
            // Three ticks after the late capture, a swing must still be allowed even though it can
            // no longer cut the tongue.
            if (t == 53) server(p -> {
                        MeleeRuntime.clear(p);
                        check(MeleeRuntime.act(p, GunAction.SHOOT),
                                "bat can still swing after the self-cut window");
                    });
            if (t == 63) server(BatVerification::checkLateTongueEscape);
            if (t == 70) server(BatVerification::checkOwnBullet);
            // After the pistol test, the player returns to ORIGIN with the bat reselected for the
            // ally rescue.
            if (t == 85) server(p -> {
                p.teleportTo(p.serverLevel(), ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
                SurvivorActor.select(p, 1);
            });
            if (t == 100) server(BatVerification::startAllyTongueRescue);
            // The ally swing starts four ticks after the teammate is captured.
            if (t == 104) server(p -> {
                        MeleeRuntime.clear(p);
                        check(MeleeRuntime.act(p, GunAction.SHOOT),
                                "ally bat swing starts after the captive's 100ms window");
                    });
            if (t == 118) server(BatVerification::checkAllyTongueRescue);
            return t >= 119;
        }

        // The four client attacks line up with combos 0, 1 and 2 and then 0 again, each about 19
        // ticks apart.
        if (t == 15 || t == 34 || t == 53 || t == 72) MeleeVisuals.attack();
        // One tick after the first attack, every common must still be alive, which proves the hit
        // waits for the windup and does not land at once.
        if (t == 16) server(p -> {
            check(targets.stream().allMatch(LivingEntity::isAlive), "bat has real 100ms first windup");
            check(!MeleeRuntime.act(p, GunAction.SHOOT), "bat rejects attack spam");
        });
        if (t == 25) server(p -> {
            // Combo 0 must trace 28 rays. A single target at 1.3 blocks is then set up for the
            // next combo.
            check(targets.stream().noneMatch(LivingEntity::isAlive),
                    "horizontal bat sweep cleaves three separated commons");
            sweep(p, 0, 28); clear();
            common(p, 0, 1.3);
            check(p.serverLevel().getEntitiesOfClass(Bullet.class, p.getBoundingBox().inflate(8)).isEmpty(),
                    "bat creates no projectile entities");
        });
        // Combos 1 and 2 trace 25 rays each. Each must kill the lone target in front.
        if (t == 44) server(p -> { sweep(p, 1, 25); check(!targets.getFirst().isAlive(), "second diagonal hits body"); clear(); common(p, 0, 1.3); });
        if (t == 63) server(p -> { sweep(p, 2, 25); check(!targets.getFirst().isAlive(), "third diagonal hits body"); clear(); });
        // The fourth attack must wrap the combo back to 0.
        if (t == 82) server(p -> sweep(p, 0, 28));
        // Right after the shove, an attack must be refused while the shove recovers.
        if (t == 95) server(p -> {
            check(MeleeRuntime.act(p, GunAction.SHOVE), "bat uses shared shove");
            check(!MeleeRuntime.act(p, GunAction.SHOOT), "shove blocks attack during recovery");
        });

        // A stone wall at z + 1 stands between the player and a common at 1.45 blocks. The server
        // swing must be accepted, yet the target must survive.
        if (t == 115) server(p -> {
            common(p, 0, 1.45);
            wall(p, true); MeleeRuntime.clear(p);
            check(MeleeRuntime.act(p, GunAction.SHOOT), "wall swing accepted");
        });
        if (t == 130) server(p -> {
            check(targets.getFirst().isAlive(), "wall blocks bat");
            // The victim stands at 2.8 blocks so the ragdoll impulse is measured near the edge of
            // reach.
            wall(p, false); clear(); common(p, 0, 2.8);
            impulseVictim = targets.getLast().getUUID();
            MeleeRuntime.clear(p);
        });
        if (t == 145) MeleeVisuals.attack();
        if (t == 152) frame("bat-impact.png");
        if (t == 162) {
            check(deathForce != null && deathForce.length() > 4000,
                    "2.8-block hit carries original bat's stronger lateral force");
            var body = net.alnolia.left2mine.client.RagdollClient.corpse(impulseVictim);
            check(body != null && body.finite(), "bat corpse remains finite");
            // multiply(1, 0, 1) drops height, so only sideways drift from the spawn point is
            // measured.
            double distance = body.center().subtract(deathPosition).multiply(1, 0, 1).length();
            check(distance > 0.2 && distance < 5, "corpse visibly moves sideways within bounds: " + distance);
            for (String cue : List.of("swing", "flesh", "world"))
                check(sounds.contains("left2mine:baseball_bat_" + cue), "original bat " + cue + " sound played");
        }
        // 3.65 blocks lies beyond the bat's reach, so this server-side swing must leave the target
        // alive.
        if (t == 170) server(p -> { clear(); common(p, 0, 3.65); MeleeRuntime.clear(p); MeleeRuntime.act(p, GunAction.SHOOT); });
        if (t == 185) server(p -> { check(targets.getFirst().isAlive(), "3.65-block target outside bat reach"); clear(); });

        // Spawns a 10 by 10 grid. i % 10 sets the column, x = (column - 4.5) * 0.25, and i / 10
        // sets the row, z = 0.8 + row * 0.15. For example, i = 37 gives x = 0.625 and z = 1.25.
        if (t == 190) server(p -> { for (int i = 0; i < 100; ++i) common(p, (i % 10 - 4.5) * .25, .8 + i / 10 * .15); MeleeRuntime.clear(p); MeleeRuntime.act(p, GunAction.SHOOT); });
        if (t == 205) server(p -> {
            var s = MeleeRuntime.snapshot(p);
            // With 100 targets the swing must still use 28 rays and five queries. Trace time and
            // hit count go into the report as figures, not as checks.
            check(s.rays() == 28 && s.queries() == 5, "100-infected bat swing uses 28 rays and five queries");
            results.append("Crowd CPU: ").append(s.traceNanos() / 1_000_000.0)
                    .append(" ms; hits: ").append(s.targets()).append('\n');
            clear();
        });

        if (t == 212) server(BatVerification::startTongueEscape);
        if (t == 226) server(BatVerification::checkTongueEscape);

        if (t == 232) server(p -> {
            MeleeRuntime.clear(p);
            // The map is marked in-game only for this check, then set back. Incap must swap in a
            // temporary pistol, and checkpoint must give the bat back.
            MapSavedData data = MapSavedData.get(p.serverLevel()); data.edit(tag -> tag.putBoolean("inGame", true));
            check(SurvivorRuntime.incapacitate(p), "bat carrier can be incapacitated");
            check(SurvivorActor.item(p, 1).is(CombatContent.PISTOL.get()), "temporary incap pistol supplied");
            SurvivorRuntime.checkpoint(p);
            check(SurvivorActor.item(p, 1).is(CombatContent.BASEBALL_BAT.get()), "revive restores bat");
            data.edit(tag -> tag.putBoolean("inGame", false)); SurvivorRuntime.reset(p); p.setHealth(20);
            // Ends on slot 0, so reselecting slot 1 at tick 246 plays a fresh draw for the
            // screenshot.
            CombatRuntime.cleanup(p.serverLevel()); SurvivorActor.select(p, 0);
        });
        if (t == 246) server(p -> SurvivorActor.select(p, 1));
        if (t == 250) frame("bat-draw.png");
        // A real right-click use, which the shove screenshot four ticks later depends on.
        if (t == 268) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 272) frame("bat-shove.png");
        if (t == 295) {
            mc.gui.getChat().clearMessages(true);
            mc.options.hideGui = false;
        }
        // Ticks 300 to 767 make 156 three-tick steps, that is 6 views times 26 samples. Views 0 to
        // 2 are first person and views 3 to 5 third person, each combo once. Samples span 0 to 857
        // ms. For example, t = 386 gives index 28, view 1, sample 2, about 68.6 ms, and saves a
        // frame because 86 % 3 == 2.
        if (t >= 300 && t < 768) {
            int index = (t - 300) / 3;
            int view = index / 26;
            int sample = index % 26;
            mc.options.setCameraType(view < 3 ? net.minecraft.client.CameraType.FIRST_PERSON
                    : net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            MeleeVisuals.previewCombo = view % 3;
            MeleeVisuals.previewVariant = 0;
            MeleeVisuals.previewMs = sample * 857.0 / 25.0;
            if ((t - 300) % 3 == 2) frame(String.format("bat-review-%d-%02d.png", view, sample));
        }
        // Poses combo 1 at 140 ms with a left main hand, then captures it in first and third
        // person.
        if (t == 770) {
            mc.options.mainHand().set(net.minecraft.world.entity.HumanoidArm.LEFT);
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            MeleeVisuals.previewMs = 140; MeleeVisuals.previewCombo = 1;
        }
        if (t == 774) frame("bat-left-first.png");
        if (t == 777) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        if (t == 781) frame("bat-left-third.png");
        if (t >= 785 && t < 805) {
            mc.options.mainHand().set(net.minecraft.world.entity.HumanoidArm.RIGHT);
            // Ticks 785 to 804 give three windows, one per combo, each captured at its
            // sixth tick.
            MeleeVisuals.previewCombo = (t - 785) / 7;
            // Combo 0 is posed at 215 ms and the others at 130 ms. The body and head are turned 90
            // degrees for a side-on view.
            MeleeVisuals.previewMs = MeleeVisuals.previewCombo == 0 ? 215 : 130;
            mc.player.yBodyRotO = 90; mc.player.yBodyRot = 90;
            mc.player.yHeadRotO = 90; mc.player.yHeadRot = 90;
            if ((t - 785) % 7 == 5)
                frame("bat-side-" + MeleeVisuals.previewCombo + ".png");
        }
        if (t == 805) {
            // Sets the preview time to NaN and restores the facing and first-person camera before
            // the held-attack check.
            MeleeVisuals.previewMs = Double.NaN;
            mc.player.yBodyRotO = 0; mc.player.yBodyRot = 0;
            mc.player.yHeadRotO = 0; mc.player.yHeadRot = 0;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        }
        if (t == 815) heldStart = swingPackets;
        // Holding attack for 57 ticks must make at least three real swing packets, that is a full
        // combo.
        if (t >= 815 && t < 872) mc.options.keyAttack.setDown(true);
        if (t == 872) mc.options.keyAttack.setDown(false);
        if (t == 887) {
            check(swingPackets - heldStart >= 3,
                    "held attack repeats the full three-hit combo through real packets");
            // View-only runs record that they made captures only, since they skipped the damage
            // checks.
            if (viewOnly)
                results.append("PASS: Captured idle, all three complete swings, draw, shove, ")
                        .append("mirrored and third-person views for visual review. ")
                        .append("Damage balance assertions were not run.\n");
            return true;
        }
        return false;
    }

    /**
     * Equip-only script. It switches slots at set ticks and samples the bat's view-model draw. It
     * then checks the deploy lock, the rise into view, restart on a quick switch back and cancel
     * on switching away. Last, an attack made during the draw must queue, then kill the three
     * commons from tick 5 with exactly one swing packet.
     */
    private static boolean equipReview(int t) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Ticks 60 and 61 switch away and straight back to test the restart. Ticks 63 and 65
        // switch away, then return for the queued-attack test.
        if (t == 25 || t == 60 || t == 63) select(0);
        if (t == 35 || t == 61 || t == 65) select(1);
        if (t == 36) {
            drawFirst = MeleeVisuals.viewModelPosition(0);
            drawLocked = !net.alnolia.left2mine.combat.WeaponTiming.ready(mc.player);
            frame("bat-equip-start.png");
        }
        if (t == 40) {
            drawMiddle = MeleeVisuals.viewModelPosition(0);
            frame("bat-equip-middle.png");
        }
        if (t == 50) frame("bat-equip-end.png");
        if (t == 55) {
            drawLast = MeleeVisuals.viewModelPosition(0);
            frame("bat-equip-idle.png");
            check(drawLocked && net.alnolia.left2mine.combat.WeaponTiming.ready(mc.player),
                    "Bat draw uses the real deploy lock and becomes ready");
            check(drawFirst.distanceTo(drawMiddle) > .02,
                    "Real hotbar equip animates instead of snapping to idle");
            // The view model must rise more than 0.4 in y from the first sample to the idle pose,
            // with the middle sample above the first.
            check(drawLast.y - drawFirst.y > .4 && drawMiddle.y > drawFirst.y,
                    "Bat visibly rises into view before reaching its unchanged ready pose");
            results.append("Draw start/middle/idle: ").append(drawFirst).append(" / ")
                    .append(drawMiddle).append(" / ").append(drawLast).append('\n');
        }
        // One tick after reselecting, the model must sit within 0.08 of the first draw sample.
        if (t == 62) check(drawFirst.distanceTo(MeleeVisuals.viewModelPosition(0)) < 0.08,
                "Quick switch back restarts the bat draw");
        if (t == 64) check(MeleeVisuals.viewModelPosition(0) == null,
                "Switching away cancels the bat draw");
        if (t == 66) mc.options.mainHand().set(net.minecraft.world.entity.HumanoidArm.LEFT);
        if (t == 68) frame("bat-equip-left.png");
        if (t == 70) {
            MeleeVisuals.attack();
            check(MeleeVisuals.playback(0) == null,
                    "Equip-time attack waits until the bat is ready");
        }
        if (t == 85) mc.options.mainHand().set(net.minecraft.world.entity.HumanoidArm.RIGHT);
        if (t == 95) server(p -> check(targets.stream().noneMatch(LivingEntity::isAlive),
                "Queued attack deals damage after equip"));
        if (t == 100) {
            check(swingPackets == 1, "Queued attack produces exactly one real swing");
            return true;
        }
        return false;
    }
    /**
     * Changes the held slot the way the hotbar does: locally and through the carried-item packet,
     * so the server switches too.
     */
    private static void select(int slot) {
        Minecraft mc = Minecraft.getInstance();
        mc.player.getInventory().selected = slot;
        mc.getConnection().send(new net.minecraft.network.protocol.game
                .ServerboundSetCarriedItemPacket(slot));
    }
    /**
     * Reads the server's latest melee snapshot. It fails, printing the snapshot, if there is none
     * or if its combo or ray count differ.
     */
    private static void sweep(ServerPlayer p, int combo, int rays) {
        var s = MeleeRuntime.snapshot(p);
        check(s != null && s.combo() == combo && s.rays() == rays,
                "authoritative combo " + combo + " traces " + rays + " rays: " + s);
    }

    /**
     * Places a frozen, gravity-free Smoker five blocks ahead and lets it capture the player. It
     * then starts a bat swing at once, inside the grace window, with the view tilted 12 degrees.
     */
    private static void startTongueEscape(ServerPlayer p) {
        smoker = net.alnolia.left2mine.combat.SpecialContent.TYPES
                .get(net.alnolia.left2mine.combat.SpecialKind.SMOKER).get()
                .create(p.serverLevel());
        smoker.setNoAi(true); smoker.setNoGravity(true);
        smoker.setPos(ORIGIN.add(0, .225, 5)); p.serverLevel().addFreshEntity(smoker); targets.add(smoker);
        check(smoker.capture(p), "Smoker captures bat carrier"); p.setXRot(12); MeleeRuntime.clear(p);
        check(MeleeRuntime.act(p, GunAction.SHOOT), "bat swing starts during tongue grace");
    }
    private static void checkTongueEscape(ServerPlayer p) {
        // victimId() below zero means the Smoker no longer holds anyone, even though it is still
        // alive.
        check(smoker.isAlive() && smoker.victimId() < 0 && !net.alnolia.left2mine.combat
                .SpecialContent.restrained(p),
                "bat breaks its carrier's Smoker tongue");
        clear(); p.setXRot(0);
    }
    /**
     * Same setup as startTongueEscape, but with no swing, so the swing comes ticks later at tick
     * 53.
     */
    private static void startLateTongueEscape(ServerPlayer p) {
        smoker = net.alnolia.left2mine
                .combat.SpecialContent.TYPES.get(net.alnolia.left2mine
                .combat.SpecialKind.SMOKER).get().create(p.serverLevel());
        smoker.setNoAi(true);
        smoker.setNoGravity(true);
        smoker.setPos(ORIGIN.add(0, .225, 5));
        p.serverLevel().addFreshEntity(smoker);
        targets.add(smoker);
        check(smoker.capture(p),
                "Smoker captures bat carrier for late-cut check");
        p.setXRot(12);
    }
    private static void checkLateTongueEscape(ServerPlayer p) {
        check(smoker.isAlive() && smoker.victimId() == p.getId()
                && net.alnolia.left2mine.combat.SpecialContent
                .restrained(p),
                "bat hit after 100ms cannot break its carrier's tongue");
        // Releases the player before clear() discards the Smoker.
        smoker.release();
        clear();
        p.setXRot(0);
    }
    /**
     * With the pistol selected, fires a hitscan at the tongue's midpoint. The shot starts three
     * blocks to the side and runs along +x, so it crosses the tongue. The player must stay
     * captured.
     */
    private static void checkOwnBullet(ServerPlayer p) {
        SurvivorActor.select(p, 0);
        smoker = net.alnolia.left2mine
                .combat.SpecialContent.TYPES.get(net.alnolia.left2mine
                .combat.SpecialKind.SMOKER).get().create(p.serverLevel());
        smoker.setNoAi(true);
        smoker.setNoGravity(true);
        smoker.setPos(ORIGIN.add(0, .225, 3));
        p.serverLevel().addFreshEntity(smoker);
        targets.add(smoker);
        check(smoker.capture(p), "Smoker recaptures pistol carrier");
        Vec3 midpoint = smoker.getEyePosition().lerp(
                net.alnolia.left2mine.combat.TongueGeometry.attachment(
                        smoker, p, 1), .5);
        net.alnolia.left2mine.combat.Hitscan.trace(p,
                net.alnolia.left2mine.combat.GunItem.spec(
                        p.getMainHandItem()),
                midpoint.add(-3, 0, 0), new Vec3(6, 0, 0));
        check(smoker.victimId() == p.getId() && net.alnolia.left2mine
                .combat.SpecialContent.restrained(p),
                "own pistol bullet passes through latched tongue");
        smoker.release();
        clear();
    }
    /**
     * Puts a teammate bot four blocks to the player's left and a Smoker four blocks to the right.
     * The bat-holding player must then cut the teammate free.
     */
    private static void startAllyTongueRescue(ServerPlayer p) {
        captive = net.alnolia.left2mine.bot.BotContent.SURVIVOR.get()
                .create(p.serverLevel());
        captive.setNoAi(true); captive.equip(); captive.setNoGravity(true);
        captive.setPos(ORIGIN.add(-4, .225, 1));
        p.serverLevel().addFreshEntity(captive); targets.add(captive);
        smoker = net.alnolia.left2mine.combat.SpecialContent.TYPES
                .get(net.alnolia.left2mine.combat.SpecialKind.SMOKER).get()
                .create(p.serverLevel());
        smoker.setNoAi(true); smoker.setNoGravity(true); smoker.setPos(ORIGIN.add(4, .225, 1));
        p.serverLevel().addFreshEntity(smoker); targets.add(smoker);
        check(smoker.capture(captive), "Smoker captures teammate for late rescue");
    }
    private static void checkAllyTongueRescue(ServerPlayer p) {
        check(smoker.isAlive() && smoker.victimId() < 0
                && !net.alnolia.left2mine.combat.SpecialContent.restrained(captive),
                "teammate bat cuts tongue after 100ms");
        clear();
    }

    /**
     * Spawns an AI-less common at ORIGIN + (x, 0, z) and tracks it for clear().
     */
    private static void common(ServerPlayer p, double x, double z) {
        CommonInfected e = CombatContent.COMMON.get().create(p.serverLevel());
        e.setNoAi(true); e.setPos(ORIGIN.add(x, 0, z));
        p.serverLevel().addFreshEntity(e); targets.add(e);
    }
    private static void clear() { targets.forEach(Entity::discard); targets.clear(); }
    /**
     * Builds or removes a wall 5 wide and 3 high one block ahead, at x from -2 to 2.
     */
    private static void wall(ServerPlayer p, boolean add) {
        for (int x = -2; x <= 2; ++x) for (int y = 0; y < 3; ++y)
            p.serverLevel().setBlock(BlockPos.containing(ORIGIN).offset(x, y, 1),
                    (add ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
    }
    /** Runs the action on the integrated server thread; ticks wait until it has completed. */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        // pending is set before the task is queued, so the next tick() cannot run ahead of it. The
        // player is found by UUID on the server thread.
        pending = true; Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }
    /**
     * Saves a screenshot of the main render target beside the file named by
     * left2mine.combatClientReport, so that property must be set.
     */
    private static void frame(String name) throws Exception {
        try (var image = net.minecraft.client.Screenshot.takeScreenshot(
                Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name));
        }
    }
    private static void check(boolean condition, String message) {
        // Throws at the first failure. Only passed checks reach the report.
        if (!condition) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }
    public static String report() { return results.toString(); }

    private BatVerification() {}
}
