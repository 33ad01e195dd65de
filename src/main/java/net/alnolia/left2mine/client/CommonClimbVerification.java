/*
 * Runs a scripted, step-by-step check of common infected wall climbing inside a single-player
 * game. It builds block fixtures on the integrated server and checks how climbing, route search,
 * melee and the horde director behave. The client calls tick repeatedly, and each scheduled step
 * hands its world work to the server thread through server. tick returns false while that work is
 * pending, so steps never overlap. Results found on either thread go into static fields, and
 * failures raised on the server are stored in failure and rethrown on the next client tick. The
 * two event handlers feed the same state: damaged counts melee hits and frame saves screenshots.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CommonClimbVerification {
    /**
     * Holds one "PASS:" line per passed check; check rewrites all of it to climb-checks.txt each
     * time, and report returns it.
     */
    private static final StringBuilder results = new StringBuilder();
    /**
     * Set by server when work is queued and cleared on the server thread when that work ends;
     * volatile because tick reads it on the client thread.
     */
    private static volatile boolean pending;
    /**
     * Failure text recorded off the client tick (server thread, damage handler or screenshot
     * writing); tick throws it on its next call.
     */
    private static volatile String failure;
    /**
     * Fixture origin: the player's column at y 150, set in the first step; every pole, spawn and
     * fixture offset is relative to it.
     */
    private static BlockPos base;
    /**
     * The common being watched; damaged counts only its hits, and frame and tick find its client
     * copy by entity id.
     */
    private static CommonInfected runner;
    /**
     * Step counter, advanced once per tick call that is not blocked by pending; every scheduled
     * step keys off its value.
     */
    private static int ticks;
    /**
     * Server ticks in the first phase during which runner was climbing; the step-125 check needs
     * at least 20.
     */
    private static int climbTicks;
    /**
     * First-phase flags for a climb seen on the server, a mantle pose (climbPose 2) seen on the
     * server, and a climb seen on the client copy.
     */
    private static boolean sawClimb, sawMantle, sawClient;
    private static boolean spawned;
    /**
     * Slowest of the four timed route searches, in milliseconds, printed by report.
     */
    private static double maximumRouteMs;
    /**
     * Lowest player health seen during the first phase, starting from the full 20.
     */
    private static float lowestHealth = 20f;
    /**
     * Hits counted by damaged; reset after the first phase so the twelve-block check counts only
     * its own hits.
     */
    private static int landedHits;
    /**
     * Number of extra repeats spent at step 125 waiting for a first hit, capped at 60.
     */
    private static int attackGrace;
    /**
     * Make frame write each of the two screenshots only once.
     */
    private static boolean capturedAscent, capturedMantle;
    /**
     * Client-only armour stand used as the fixed camera from step 8 to step 126; frame does
     * nothing while it is null.
     */
    private static ArmorStand camera;
    /**
     * UUIDs of horde commons seen standing on the four-block landing beside the player.
     */
    private static final Set<UUID> reachedTop = new HashSet<>();
    /**
     * First tick each horde common was seen on the landing; putIfAbsent keeps that first value so
     * the 20-tick kill delay counts from arrival.
     */
    private static final Map<UUID, Integer> hordeLandingTicks = new HashMap<>();
    private static boolean hordeClimbed;
    /**
     * knockedOff marks the single knockback; recovered marks a later grounded arrival on top of
     * the pole.
     */
    private static boolean knockedOff, recovered;
    /**
     * Two commons spawned one and three blocks west of the 24-block tower for the spacing check.
     */
    private static CommonInfected lead, follower;
    /**
     * Set once lead and follower are both climbing while their bounding boxes do not meet.
     */
    private static boolean spreadClimbs;
    /**
     * The four commons spawned against each side of the twelve-block pole.
     */
    private static final List<CommonInfected> fourSides = new ArrayList<>();
    /**
     * First tick on top for each of the four; its size is how many have arrived.
     */
    private static final Map<UUID, Integer> fourLandingTicks = new HashMap<>();
    /**
     * Largest number of distinct wall facings climbed at the same time by the four.
     */
    private static int simultaneousFaces;
    /**
     * Counts rising edges of runner.climbing() on the chained route; wasClimbing holds the
     * previous tick's value.
     */
    private static int chainClimbs;
    private static boolean wasClimbing;
    /**
     * Set when, after the first climb, runner stands grounded on the three-block terrace east of
     * base x + 1.5.
     */
    private static boolean walkedBetween;

    /**
     * Acts only when the left2mine.commonClimbOnly property is true, and counts damage above zero
     * from runner to a server player. A hit that lands while runner is climbing is stored in
     * failure instead of thrown, so tick raises it on the client thread.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.commonClimbOnly") || runner == null
                || event.getSource().getEntity() != runner
                || !(event.getEntity() instanceof ServerPlayer)
                || event.getNewDamage() <= 0) {
            return;
        }
        if (runner.climbing()) {
            failure = "Common dealt damage while climbing";
        }
        landedHits++;
    }

    /**
     * Runs after each rendered frame during the first phase (ticks below 125 and camera set) and
     * finds runner's client copy by id. The ascent shot waits until that copy is more than 1.5
     * blocks above base, so it is taken partway up the wall: with base at y 150, pose 1 at y 151.2
     * is skipped and y 151.6 is captured.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.commonClimbOnly") || camera == null
                || runner == null || ticks >= 125
                || !(Minecraft.getInstance().level.getEntity(runner.getId()) instanceof CommonInfected mob)) {
            return;
        }
        String name = null;
        if (mob.climbPose() == 1 && !capturedAscent && mob.getY() > base.getY() + 1.5) {
            capturedAscent = true;
            name = "ascent.png";
        }
        if (mob.climbPose() == 2 && !capturedMantle) {
            capturedMantle = true;
            name = "mantle.png";
        }
        if (name != null) {
            // The screenshot is saved beside the report path, and try-with-resources frees the
            // native image after writing; any exception becomes failure.
            try (NativeImage image = Screenshot.takeScreenshot(
                    Minecraft.getInstance().getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                        .resolveSibling(name));
            } catch (Exception exception) {
                failure = exception.toString();
            }
        }
    }

    /**
     * Advances one step per call and returns true after the main schedule passes step 1345. A
     * stored failure is thrown first, and a pending server action makes the call return false
     * without advancing ticks. The left2mine.commonClimbChainOnly property hands every call to
     * chainTick instead.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        if (Boolean.getBoolean("left2mine.commonClimbChainOnly")) return chainTick();
        // With climbLandingOnly the first call still runs setup at t == 1; the next call finds
        // ticks == 1 and sets it to 1074, so the increment gives t == 1075, the four-sided landing
        // fixture.
        if (Boolean.getBoolean("left2mine.climbLandingOnly") && ticks == 1) ticks = 1074;
        int t = ++ticks;
        Minecraft client = Minecraft.getInstance();
        // On every step, runner's client copy, if climbing, is posed on a newly baked CommonModel
        // at its own tickCount so the rendered climb pose can be checked.
        if (runner != null && client.level.getEntity(runner.getId()) instanceof CommonInfected mob) {
            if (mob.climbing()) {
                sawClient = true;
                CommonModel model = new CommonModel(client.getEntityModels()
                        .bakeLayer(CombatClient.COMMON_LAYER));
                model.setupAnim(mob, 0, 0, mob.tickCount, 0, 0);
                // The legs must hang from the hip, 12 model units down the torso after its xRot
                // tilt: hip y = body.y + 12·cos(xRot), hip z = body.z + 12·sin(xRot). At xRot 0
                // that is body.y + 12 and body.z; at xRot π/2 it is body.y and body.z + 12. Both
                // legs must match within 0.001.
                float hipY = model.body.y + 12 * Mth.cos(model.body.xRot);
                float hipZ = model.body.z + 12 * Mth.sin(model.body.xRot);
                if (Math.abs(model.leftLeg.y - hipY) > 0.001
                        || Math.abs(model.rightLeg.y - hipY) > 0.001
                        || Math.abs(model.leftLeg.z - hipZ) > 0.001
                        || Math.abs(model.rightLeg.z - hipZ) > 0.001) {
                    throw new IllegalStateException("Legs detached from the rotated torso");
                }
                // In the ascent pose (climbPose 1) with crouch under 0.1, each arm must be raised
                // to an xRot of -1 radian or lower.
                if (mob.climbPose() == 1 && mob.climbCrouch() < 0.1F
                        && (model.leftArm.xRot > -1 || model.rightArm.xRot > -1)) {
                    throw new IllegalStateException("Climb pose did not reach both hands toward wall");
                }
            }
        }
        // Setup clears combat entities, bots, survivor state and the in-game flag before building
        // the arena at y 150.
        if (t == 1) {
            server(player -> {
                CombatRuntime.cleanup(player.serverLevel());
                BotRoster.clear(player.serverLevel());
                SurvivorState.clear(player);
                MapSavedData.get(player.serverLevel()).edit(tag -> tag.putBoolean("inGame", false));
                base = player.blockPosition().atY(150);
                // Stone floor with empty space above it.
                for (int x = -10; x <= 10; x++) for (int z = -22; z <= 10; z++) {
                    // The cleared box spans x -10..10 and z -22..10, from y -1 up to y 65; flag 2
                    // sends each change to clients without neighbour updates.
                    for (int y = -1; y <= 65; y++) {
                        player.level().setBlock(base.offset(x, y, z),
                                (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                    }
                }
                // Adventure mode, no invulnerability, full health, no absorption or effects, and
                // no hurt cooldown, so every common hit lands and damaged counts it.
                player.setGameMode(GameType.ADVENTURE);
                player.getAbilities().invulnerable = false;
                player.onUpdateAbilities();
                player.setHealth(20);
                player.setAbsorptionAmount(0);
                player.removeAllEffects();
                player.invulnerableTime = 0;
                // A four-block stone pole at base, with the player standing on its top.
                pillar(player, 4);
                place(player, 4);
            });
        }
        // Step 6 checks route search and ledge geometry against the four-block pole, one fixture
        // change at a time, each undone before the next.
        if (t == 6) server(player -> {
            CommonInfected fresh = new CommonInfected(CombatContent.COMMON.get(), player.level());
            // One common stands five blocks out on each horizontal side, and each findCommon
            // search to the player on top is timed; the slowest goes into maximumRouteMs.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos from = base.relative(direction, 5);
                fresh.setPos(from.getBottomCenter());
                fresh.setOnGround(true);
                fresh.setTarget(player);
                // InfectedPaths is cleared before every search so each one starts from the same
                // state.
                InfectedPaths.clear(player.serverLevel());
                long started = System.nanoTime();
                InfectedPaths.Result route = InfectedPaths.findCommon(
                        player.serverLevel(), from, player);
                maximumRouteMs = Math.max(maximumRouteMs,
                        (System.nanoTime() - started) / 1_000_000.0);
                check(route.reaches(), "Complete four-block pole route from " + direction);
            }
            InfectedPaths.clear(player.serverLevel());
            // Both the general find and survivorRoute from five blocks west must fail, so only
            // findCommon may use the climb.
            check(!InfectedPaths.find(player.serverLevel(), base.offset(-5, 0, 0),
                    player).reaches(), "Special ground routing does not claim an unsupported climb");
            InfectedPaths.clear(player.serverLevel());
            check(!InfectedPaths.survivorRoute(player.serverLevel(), base.offset(-5, 0, 0),
                    player.blockPosition()).reaches(),
                    "Survivor route does not gain infected climbing");
            // start is the cell just west of the pole; from it, Direction.EAST faces the pole's
            // wall.
            BlockPos start = base.west();
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) != null,
                    "Geometry finds a real ledge");
            // Stone two blocks above start roofs the approach, then a nopath block five above
            // start takes its place.
            player.level().setBlock(start.above(2), Blocks.STONE.defaultBlockState(), 2);
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) == null,
                    "Ceiling over the approach prevents climbing");
            player.level().setBlock(start.above(2), Blocks.AIR.defaultBlockState(), 2);
            player.level().setBlock(start.above(5), MapBlocks.BY_NAME
                    .get("nopath").get().defaultBlockState(), 2);
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) == null,
                    "No-path volume at head height also blocks the climb");
            player.level().setBlock(start.above(5), Blocks.AIR.defaultBlockState(), 2);
            // The nopath block replaces the pole's third block (row 2), halfway up the wall.
            player.level().setBlock(base.above(2), MapBlocks.BY_NAME
                    .get("nopath").get().defaultBlockState(), 2);
            InfectedPaths.clear(player.serverLevel());
            check(!InfectedPaths.findCommon(player.serverLevel(),
                    base.west(5), player).reaches(),
                    "No-path marker halfway up a pole blocks all climb routes");
            // Taking the marker away leaves an air gap in row 2, which must also stop the ledge
            // search; the stone goes back right after.
            player.level().setBlock(base.above(2), Blocks.AIR.defaultBlockState(), 2);
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) == null,
                    "Gap in wall cannot be climbed through");
            player.level().setBlock(base.above(2), Blocks.STONE.defaultBlockState(), 2);
            // One common plus one mob of each SpecialKind, so the following geometry checks cover
            // every infected type.
            java.util.ArrayList<Mob> infected = new java.util.ArrayList<>();
            infected.add(fresh);
            for (SpecialKind kind : SpecialKind.values()) {
                infected.add((Mob) SpecialContent.TYPES.get(kind).get().create(player.level()));
            }
            check(infected.stream().allMatch(mob -> CommonClimbing.find(player.level(), mob,
                    start, Direction.EAST) != null),
                    "Common and special infected can climb the ordinary stone fixture");
            // Rows 0 and 2 are each swapped for barrier in turn; neither the ledge search nor
            // findCommon may succeed, and the row goes back to stone before the next.
            for (int missingRow : new int[] {0, 2}) {
                player.level().setBlock(base.above(missingRow),
                        Blocks.BARRIER.defaultBlockState(), 2);
                check(infected.stream().allMatch(mob -> CommonClimbing.find(
                        player.level(), mob, start, Direction.EAST) == null),
                        "Replacing wall row " + missingRow
                                + " with an empty barrier leaves no continuous climbable wall");
                InfectedPaths.clear(player.serverLevel());
                check(!InfectedPaths.findCommon(player.serverLevel(),
                        base.west(5), player).reaches(),
                        "Route search cannot climb a barrier at wall row " + missingRow);
                player.level().setBlock(base.above(missingRow),
                        Blocks.STONE.defaultBlockState(), 2);
            }
            // With the top row (row 3) a barrier, the climb must stop on row 2, landing at base y
            // + 3; base y 150 gives 153.
            player.level().setBlock(base.above(3), Blocks.BARRIER.defaultBlockState(), 2);
            check(infected.stream().allMatch(mob -> {
                CommonClimbing.Route lower = CommonClimbing.find(
                        player.level(), mob, start, Direction.EAST);
                return lower != null && Math.abs(lower.landing().y - base.getY() - 3) < 0.001;
            }), "Barrier in the top row exposes the real lower ledge for every infected");
            player.level().setBlock(base.above(3), Blocks.STONE.defaultBlockState(), 2);
            // A barrier in row 4, just above the four-block pole, must still leave the route
            // ending at base.above(4).
            player.level().setBlock(base.above(4), Blocks.BARRIER.defaultBlockState(), 2);
            check(infected.stream().allMatch(mob -> {
                CommonClimbing.Route lower = CommonClimbing.find(
                        player.level(), mob, start, Direction.EAST);
                return lower != null && lower.to().equals(base.above(4));
            }), "Barrier above a stone pole does not block the mantle for any infected");
            player.level().setBlock(base.above(4), Blocks.AIR.defaultBlockState(), 2);
            // A barrier in the cell under start removes the solid footing below the approach.
            player.level().setBlock(start.below(), Blocks.BARRIER.defaultBlockState(), 2);
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) == null,
                    "Barrier cannot provide the climbing foothold");
            player.level().setBlock(start.below(), Blocks.STONE.defaultBlockState(), 2);
            InfectedPaths.clear(player.serverLevel());
            // An oak slab in its default bottom-half state on the pole gives a landing at base y +
            // 4.5, not + 5.
            player.level().setBlock(base.above(4), Blocks.OAK_SLAB.defaultBlockState(), 2);
            CommonClimbing.Route slab = CommonClimbing.find(
                    player.level(), fresh, start, Direction.EAST);
            check(slab != null && Math.abs(slab.landing().y - (base.getY() + 4.5)) < 0.001,
                    "Half-slab landing uses its actual collision height");
            player.level().setBlock(base.above(4), Blocks.AIR.defaultBlockState(), 2);
            // Stairs on the pole's west side: x = -3 gets y < 1, x = -2 gets y < 2, x = -1 gets y
            // < 3, so steps of height 1, 2 and 3 lead to the four-block top.
            for (int x = -3; x < 0; x++) for (int y = 0; y < x + 4; y++) {
                player.level().setBlock(base.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 2);
            }
            InfectedPaths.clear(player.serverLevel());
            InfectedPaths.Result stairs = InfectedPaths.findCommon(
                    player.serverLevel(), base.west(5), player);
            check(stairs.reaches(), "Ordinary stairs remain routable");
            // Each consecutive node pair may rise at most one block, meaning the stair path
            // contains no climb step.
            for (int index = 1; index < stairs.path().getNodeCount(); index++) {
                check(stairs.path().getNode(index).y - stairs.path().getNode(index - 1).y <= 1,
                        "Short walking route is preferred over climbing");
            }
            for (int x = -3; x < 0; x++) for (int y = 0; y < x + 4; y++) {
                player.level().setBlock(base.offset(x, y, 0), Blocks.AIR.defaultBlockState(), 2);
            }
            // An iron door in its default closed state replaces the pole's bottom block.
            player.level().setBlock(base, Blocks.IRON_DOOR.defaultBlockState(), 2);
            check(CommonClimbing.find(player.level(), fresh, start, Direction.EAST) == null,
                    "Closed door is not a climbing shortcut");
            // pillar(48) rewrites every cell from base upward, including the door cell, which
            // becomes stone again.
            pillar(player, 48);
            CommonClimbing.Route tall = CommonClimbing.find(
                    player.level(), fresh, start, Direction.EAST);
            check(tall != null && tall.to().equals(base.above(48)),
                    "Tall ledge discovery is not restricted to a short jump height");
            // Back to a four-block pole; runner starts five blocks west with no target, and the
            // step-125 check expects it to find the player by itself.
            pillar(player, 4);
            runner = spawn(player, -5, 0);
        });
        if (t == 8) {
            // Fixed client-side camera for the screenshots; restored at tick 126.
            camera = new ArmorStand(client.level,
                    base.getX() - 4.0, base.getY() + 2.5, base.getZ() - 5.0);
            // The stand sits four blocks west and five north of base at y + 2.5; setOldPosAndRot
            // copies the current pose into the previous-frame values so the first frame does not
            // interpolate from elsewhere.
            camera.setYRot(-34);
            camera.setXRot(8);
            camera.setOldPosAndRot();
            client.setCameraEntity(camera);
            // Hiding the GUI keeps the HUD out of the screenshots.
            client.options.hideGui = true;
        }
        // During the first phase every server tick records the lowest health and, while runner
        // climbs, the phase flags and world overlap.
        if (t > 6 && t < 125) server(player -> {
            lowestHealth = Math.min(lowestHealth, player.getHealth());
            if (!runner.climbing()) return;
            sawClimb = true;
            climbTicks++;
            if (runner.climbPose() == 2) sawMantle = true;
            checkClear(player, runner);
            // doHurtTarget is really called while climbing; any successful attack fails the run.
            if (runner.doHurtTarget(player)) {
                throw new IllegalStateException("Common attacked while climbing");
            }
        });
        // Without a hit by step 125, ticks is stepped back so step 125 repeats; attackGrace++ < 60
        // passes for 0..59, giving at most 60 repeats. The t < 125 monitor does not run on these
        // repeats.
        if (t == 125 && landedHits == 0 && attackGrace++ < 60) {
            ticks--;
            return false;
        }
        if (t == 125) server(player -> {
            check(runner.getTarget() == player, "Idle common naturally acquires survivor on top of pole");
            check(sawClimb && sawMantle && climbTicks >= 20, "Actual movement includes ascent and pull-over phases");
            check(sawClient, "Client receives climbing state and renders raised hands");
            // A common standing on the four-block top is at base y + 4; 3.8 leaves a 0.2 margin.
            check(runner.onGround() && runner.getY() > base.getY() + 3.8, "Common reaches the top and stands on it: " + runner.position());
            check(landedHits > 0, "Common attacks survivor after completing climb (" + landedHits
                    + " hits, extra wait=" + attackGrace + ", mob=" + runner.position()
                    + ", player=" + player.position()
                    + ", phase=" + runner.climbPose() + ")");
            // The hit count restarts so the twelve-block check sees only new hits.
            landedHits = 0;
            runner.discard();
            // Repeat on a twelve-block pole with a melee check on the raised landing.
            pillar(player, 12);
            place(player, 12);
            player.setHealth(20);
            // The second runner starts four blocks west and is given the player as target
            // directly.
            runner = spawn(player, -4, 0);
            runner.setTarget(player);
        });
        // The fixed camera is dropped and the normal view and HUD return.
        if (t == 126) {
            client.setCameraEntity(client.player);
            camera = null;
            client.options.hideGui = false;
        }
        if (t == 300) server(player -> {
            // Standing on a twelve-block top gives base y + 12; 11.8 leaves a 0.2 margin.
            check(runner.onGround() && runner.getY() > base.getY() + 11.8,
                    "Twelve-block pole is reachable without markers: " + runner.position());
            check(landedHits > 0, "Tall pole survivor is vulnerable to normal melee attacks (" + landedHits + " hits)");
            runner.discard();
            pillar(player, 4);
            place(player, 4);
            player.setHealth(20);
            // This runner starts right beside the pole, so it is already climbing by step 315.
            runner = spawn(player, -1, 0);
            runner.setTarget(player);
        });
        if (t == 315) server(player -> {
            check(runner.climbing(), "Interruption fixture begins climbing");
            // The marker goes into the climbing column beside the wall, two blocks up.
            player.level().setBlock(base.west().above(2), MapBlocks.BY_NAME
                    .get("nopath").get().defaultBlockState(), 2);
        });
        if (t == 335) server(player -> {
            // After 20 ticks the runner must have dropped off the wall to below base y + 1.
            check(!runner.climbing() && runner.getY() < base.getY() + 1,
                    "New no-path marker cancels an already active climb and gravity resumes");
            player.level().setBlock(base.west().above(2), Blocks.AIR.defaultBlockState(), 2);
        });
        // After the marker is removed, the first renewed climb is knocked back once; check(true,
        // …) only records that the renewed climb was seen.
        if (t > 335 && t < 500) server(player -> {
            if (!knockedOff && runner.climbing()) {
                check(true, "Climb resumes after obstruction clears");
                runner.knockback(0.4, 1, 0);
                knockedOff = true;
                check(!runner.climbing(), "Knockback releases the wall immediately");
            }
            // Recovery means a grounded stand on the four-block top after the knockback.
            if (knockedOff && !runner.climbing()
                    && runner.onGround() && runner.getY() > base.getY() + 3.8) {
                recovered = true;
            }
        });
        // Horde setup: the runner is removed and the player, at full health, becomes invulnerable
        // for the queue phase.
        if (t == 500) server(player -> {
            check(knockedOff && recovered,
                    "Common replans after obstruction/knockback: pos="
                            + runner.position() + ", grounded=" + runner.onGround()
                            + ", phase=" + runner.climbPose() + ", target=" + player.position()
                            + ", path=" + runner.getNavigation().getPath());
            runner.discard();
            player.setHealth(20);
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            // The hordespawn marker sits 20 blocks north of base; flag 3 also updates neighbours.
            BlockPos spawn = base.offset(0, 0, -20);
            player.level().setBlock(spawn, MapBlocks.BY_NAME
                            .get("hordespawn").get().defaultBlockState(), 3);
            // A 9-wide, 7-high stone wall at z -10 stands between marker and player, so visible
            // must report the marker hidden.
            for(int x=-4;x<=4;x++)for(int y=0;y<7;y++)player.level().setBlock(base.offset(x,y,-10), Blocks.STONE.defaultBlockState(), 2);
            check(!net.alnolia.left2mine.combat.CombatRuntime.visible(player.serverLevel(), spawn, java.util.List.of(player)), "Horde spawn fixture is hidden");
            // The game data is set to a running game with a panic event active, the director flag
            // off, and the marker as the only hordeList entry.
            net.alnolia.left2mine.map.MapSavedData.get(player.serverLevel()).edit(tag -> {
                tag.putBoolean("inGame", true);
                tag.putInt("gameSeed", 918);
                tag.putBoolean("survivalInGame", true);
                tag.putBoolean("survivalStarted", true);
                tag.putBoolean("directorEnabled", false);
                tag.putBoolean("readyToPanic", true);
                tag.putBoolean("inPanicEvent", true);
                tag.putInt("lurkingCount", 0);
                tag.putLong("panicDelay", 0);
                tag.putLong("panicWarnTime", 0);
                net.alnolia.left2mine.map.MapSavedData.putPositions(tag,"hordeList", java.util.List.of(spawn));
            });
        });
        // For 15 ticks the director runs with a freshly cleared InfectedPaths; spawned is set once
        // any common is within 30 blocks of base.
        if (t >= 501 && t <= 515) server(player -> {
            InfectedPaths.clear(player.serverLevel());
            net.alnolia.left2mine.session.CommonDirector.tick(player.serverLevel(), java.util.List.of(player));
            if(!player.serverLevel().getEntitiesOfClass(CommonInfected.class, new AABB(base).inflate(30)).isEmpty()) spawned = true;
        });
        if (t == 520) server(player -> check(spawned, "Director spawns a horde against a survivor whose route requires climbing"));
        // Queue monitor: place keeps the player on the pole top, and every common within 30 blocks
        // is checked each tick.
        if(t>520 && t<820) server(player->{
            place(player, 4);
            java.util.ArrayList<CommonInfected> active = new java.util.ArrayList<>();
            for(CommonInfected mob : player.serverLevel().getEntitiesOfClass(CommonInfected.class, new AABB(base).inflate(30))){
                // Each climbing common must clear the world and every other climbing common seen
                // earlier this tick; the 0.01 deflation ignores boxes that only touch.
                if(mob.climbing()){hordeClimbed=true;checkClear(player,mob);
                    for(CommonInfected other:active)if(mob.getBoundingBox().deflate(0.01).intersects(other.getBoundingBox().deflate(0.01)))throw new IllegalStateException("Climbing infected overlap instead of keeping their spacing");active.add(mob);}
                // On the landing means grounded within 0.1 of base y + 4 and within 2 blocks of
                // the player (distanceToSqr < 4).
                if(mob.onGround()&&Math.abs(mob.getY()-base.getY()-4)<0.1&&mob.distanceToSqr(player)<4){reachedTop.add(mob.getUUID());hordeLandingTicks.putIfAbsent(mob.getUUID(),t);
                    // Kill each attacker 20 ticks after it lands so the queue behind it can advance.
                    if(t-hordeLandingTicks.get(mob.getUUID())>=20)mob.hurt(player.serverLevel().damageSources().genericKill(),10000);}
            }});
        if(t==820) server(player->{
            // At least two distinct commons must reach the landing, so the queue moved past its
            // first attacker.
            check(hordeClimbed && reachedTop.size()>=2, "Horde queue advances as attackers on the one-block landing are killed (" + reachedTop.size() + ")");
            net.alnolia.left2mine.combat.CombatRuntime.cleanup(player.serverLevel());net.alnolia.left2mine.map.MapSavedData.get(player.serverLevel()).edit(tag->{tag.putBoolean("inGame",false);tag.putBoolean("survivalInGame",false);tag.putBoolean("survivalStarted",false);});
        });
        // The area is cleared, then a four-block-high platform (x 0..3, z -20..2) is built with a
        // 1-2-3 stair on its west side at z -20, and the player stands on it at base.
        if(t==830) server(player->{for(int x=-5;x<=4;x++)for(int z=-22;z<=3;z++)for(int y=0;y<26;y++)player.level().setBlock(base.offset(x,y,z), Blocks.AIR.defaultBlockState(),2);for(int x=0;x<=3;x++)for(int z=-20;z<=2;z++)for(int y=0;y<4;y++)player.level().setBlock(base.offset(x,y,z),Blocks.STONE.defaultBlockState(),2);for(int x=-3;x<0;x++)for(int y=0;y<x+4;y++)player.level().setBlock(base.offset(x,y,-20),Blocks.STONE.defaultBlockState(),2);place(player,4);
            // Walking from base.west(5) has to go round to the stair at z -20, so the path must
            // exceed 30 nodes.
            InfectedPaths.clear(player.serverLevel()); InfectedPaths.Result walk=InfectedPaths.find(player.serverLevel(), base.west(5), player); check(walk.reaches()&&walk.path().getNodeCount()>30,"Fixture has a long but valid walking route via distant stairs");
            InfectedPaths.clear(player.serverLevel()); InfectedPaths.Result shortcut=InfectedPaths.findCommon(player.serverLevel(),base.west(5),player);
            // A node pair rising more than one block marks a climb in the common route.
            boolean climb=false; if(shortcut.reaches())for(int i=1;i<shortcut.path().getNodeCount();i++) if(shortcut.path().getNode(i).y-shortcut.path().getNode(i-1).y>1)climb=true;
            check(climb,"Climb is chosen over the long walking detour");
            // A 24-block tower (x 0..3, z -3..3) goes on the platform; the player stands on top,
            // lead starts one block west and follower three blocks west.
            for(int x=0;x<=3;x++)for(int z=-3;z<=3;z++)for(int y=0;y<24;y++)player.level().setBlock(base.offset(x,y,z),Blocks.STONE.defaultBlockState(),2);
            player.teleportTo(player.serverLevel(),base.getX()+1.5,base.getY()+24,base.getZ()+0.5,90,30);player.setOnGround(true);lead=spawn(player,-1,0);lead.setTarget(player);follower=spawn(player,-3,0);follower.setTarget(player);
        });
        // spreadClimbs needs a tick when both climb while their boxes do not meet.
        if(t>830&&t<1070)server(player->{if(lead.climbing()&&follower.climbing()&&!lead.getBoundingBox().intersects(follower.getBoundingBox()))spreadClimbs=true;});
        // Standing on the 24-block tower gives base y + 24; 23.8 leaves a 0.2 margin.
        if(t==1070) server(player->{check(spreadClimbs,"Follower climbs with spacing or uses a neighbouring face before the leader finishes");check(lead.getY()>base.getY()+23.8&&follower.getY()>base.getY()+23.8,"Both routes reach the broad ledge");lead.discard();follower.discard();});
        // A twelve-block pole with the player on top, and one targeting common on the cell against
        // each horizontal face.
        if(t==1075) server(player->{for(int x=-5;x<=5;x++)for(int z=-5;z<=5;z++)for(int y=0;y<26;y++)player.level().setBlock(base.offset(x,y,z),Blocks.AIR.defaultBlockState(),2);pillar(player,12);place(player,12);net.alnolia.left2mine.map.MapSavedData.get(player.serverLevel()).edit(tag->{tag.putBoolean("inGame",true);tag.putInt("gameSeed",919);tag.putBoolean("readyToPanic",false);tag.putBoolean("inPanicEvent",false);tag.putInt("lurkingCount",0);tag.putBoolean("directorEnabled",false);});for(Direction direction:Direction.Plane.HORIZONTAL){CommonInfected mob=spawn(player,direction.getStepX(),direction.getStepZ());mob.setTarget(player);fourSides.add(mob);}});
        // Each tick records the distinct facings in use, checks climbers against the world, and
        // kills any grounded common at base y + 11.9 or higher 20 ticks after it first arrives.
        if(t>1075&&t<1340)server(player->{place(player,12);HashSet<Direction> faces=new HashSet<>();for(CommonInfected mob:fourSides)if(mob.climbing()){checkClear(player,mob);faces.add(mob.climbEntry().facing());}simultaneousFaces=Math.max(simultaneousFaces,faces.size());for(CommonInfected mob:fourSides)if(mob.isAlive()&&mob.onGround()&&mob.getY()>=base.getY()+11.9){fourLandingTicks.putIfAbsent(mob.getUUID(),t);if(t-fourLandingTicks.get(mob.getUUID())>=20)mob.hurt(player.serverLevel().damageSources().genericKill(),10000);}
            // Every pair in which at least one is climbing must not overlap, deflated by 0.01.
            for(int i=0;i<fourSides.size();i++)for(int j=i+1;j<fourSides.size();j++){CommonInfected a=fourSides.get(i),b=fourSides.get(j);if(a.isAlive()&&b.isAlive()&&(a.climbing()||b.climbing())&&a.getBoundingBox().deflate(0.01).intersects(b.getBoundingBox().deflate(0.01)))throw new IllegalStateException("Opposing climbers overlap near the shared landing");}});
        // At least one climber must be out of the player's sight; each of the four then gets
        // tickCount set to recycleCheck() before a director tick, after which none may be removed.
        if(t==1090)server(player->{check(fourSides.stream().anyMatch(mob->mob.climbing()&&!net.alnolia.left2mine.combat.CombatSight.visible(player.level(),player.getEyePosition(),mob.getEyePosition(),player)),"Active climbing fixture includes an unseen infected");fourSides.forEach(mob->mob.tickCount=mob.recycleCheck());InfectedPaths.clear(player.serverLevel());net.alnolia.left2mine.session.CommonDirector.tick(player.serverLevel(),java.util.List.of(player));check(fourSides.stream().noneMatch(Entity::isRemoved),"Director retains unseen infected that are actively climbing");});
        // By step 1200 all four facings must have been climbed at once, and at least one common
        // must have landed.
        if(t==1200) server(player->{check(simultaneousFaces==4,"Four commons climb all four faces of one pole simultaneously");check(!fourLandingTicks.isEmpty(),"One of the four opposing climbers reaches the shared landing without deadlocking");});
        // Step 1340 needs all four landed; combat is cleaned up and the game flag cleared.
        if(t==1340) server(player->{check(fourLandingTicks.size()==4,"All four opposing climbers reach the top as each attacker is killed");net.alnolia.left2mine.combat.CombatRuntime.cleanup(player.serverLevel());net.alnolia.left2mine.map.MapSavedData.get(player.serverLevel()).edit(tag->tag.putBoolean("inGame",false));});
        return t > 1345;
    }

    /**
     * Chained-route schedule: a three-block and a seven-block terrace with walking between. The
     * route is built once at step 1, then monitored until step 230; returns true after step 235.
     */
    private static boolean chainTick() {
        int t = ++ticks;
        if(t==1) server(player->{
            net.alnolia.left2mine.combat.CombatRuntime.cleanup(player.serverLevel());BotRoster.clear(player.serverLevel());SurvivorState.clear(player);net.alnolia.left2mine.map.MapSavedData.get(player.serverLevel()).edit(tag->tag.putBoolean("inGame",false));
            base=player.blockPosition().atY(150);
            // A three-block terrace at x 0..3 and a seven-block terrace at x 4..8,
            // so the route climbs, walks across, then climbs again.
            for(int x=-10;x<=12;x++)for(int z=-12;z<=12;z++)for(int y=-1;y<12;y++){boolean solid=y==-1||(x>=0&&x<=3&&Math.abs(z)<=10&&y<3)||(x>=4&&x<=8&&Math.abs(z)<=10&&y<7);player.level().setBlock(base.offset(x,y,z),(solid?Blocks.STONE:Blocks.AIR).defaultBlockState(),2);}
            // The player, vulnerable at full health, stands on the seven-block terrace at x + 8.5,
            // y + 7.
            player.setGameMode(GameType.ADVENTURE);player.getAbilities().invulnerable=false;player.onUpdateAbilities();player.setHealth(20);player.setAbsorptionAmount(0);player.removeAllEffects();player.invulnerableTime=0;player.teleportTo(player.serverLevel(),base.getX()+8.5,base.getY()+7,base.getZ()+0.5,90,20);player.setOnGround(true);
            // runner starts on the floor five blocks west of base, targeting the player.
            runner=spawn(player,-5,0);runner.setTarget(player);
            // The runner's own navigation builds the path; a node rise of more than one counts as
            // a climb, and the runner then follows that same path at speed 1.
            InfectedPaths.clear(player.serverLevel());net.minecraft.world.level.pathfinder.Path route=runner.getNavigation().createPath(player,0);int climbs=0;if(route!=null&&route.canReach())for(int i=1;i<route.getNodeCount();i++)if(route.getNode(i).y-route.getNode(i-1).y>1)climbs++;
            check(climbs>=2,"One complete route contains two climbs with walking between");runner.getNavigation().moveTo(route,1);
        });
        // A new climb counts on each false-to-true change; walkedBetween needs the first climb
        // done and the runner grounded within 0.1 of y + 3, east of x + 1.5.
        if(t>1&&t<230)server(player->{boolean climbing=runner.climbing();if(climbing&&!wasClimbing)chainClimbs++;if(chainClimbs==1&&!climbing&&runner.onGround()&&Math.abs(runner.getY()-base.getY()-3)<0.1&&runner.getX()>base.getX()+1.5)walkedBetween=true;if(climbing)checkClear(player,runner);wasClimbing=climbing;});
        // The end needs two climbs with a walk between, the runner grounded at y + 7 within 2
        // blocks of the player, and at least one hit counted by damaged.
        if(t==230)server(player->{check(chainClimbs>=2&&walkedBetween,"Common actually climbs, walks across the terrace, then climbs again");check(runner.onGround()&&Math.abs(runner.getY()-base.getY()-7)<0.1&&runner.distanceToSqr(player)<4,"Common finishes by walking to the survivor on the upper terrace");check(landedHits>0,"Chained route ends with a real melee hit");runner.discard();});
        return t > 235;
    }

    /**
     * Fails if any non-empty block collision shape meets the mob's box; shrinking it by 0.005
     * ignores faces it merely rests against.
     */
    private static void checkClear(ServerPlayer player, CommonInfected mob) {
        for (var shape : player.level().getBlockCollisions(mob, mob.getBoundingBox().deflate(0.005))) {
            if (!shape.isEmpty()) throw new IllegalStateException("Climber overlaps world at " + mob.position());
        }
    }

    /**
     * Places a common on the bottom centre of the cell at (dx, 0, dz) from base, marked grounded
     * and added to the world; no target is set.
     */
    private static CommonInfected spawn(ServerPlayer player, int dx, int dz) {
        CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), player.level());
        mob.setPos(base.offset(dx, 0, dz).getBottomCenter());
        mob.setOnGround(true);
        player.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Rewrites all 50 cells from base upward, so lowering the height clears the old top: pillar(4)
     * after pillar(48) turns rows 4..49 to air.
     */
    private static void pillar(ServerPlayer player, int height) {
        for (int y = 0; y < 50; y++) {
            player.level().setBlock(base.above(y), (y < height ? Blocks.STONE : Blocks.AIR)
                    .defaultBlockState(), 2);
        }
    }

    /**
     * Teleports the player to the centre of the base column at base y + height, the top of a pole
     * that tall, with yaw 90 and pitch 30.
     */
    private static void place(ServerPlayer player, int height) {
        player.teleportTo(player.serverLevel(), base.getX() + 0.5, base.getY() + height,
                base.getZ() + 0.5, 90, 30);
        player.setOnGround(true);
    }

    /**
     * Captures the local player's UUID on the client and runs action on the server thread with the
     * server's player object for it. An exception becomes failure, and pending is cleared in
     * finally so tick can move on or throw.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft client = Minecraft.getInstance();
        UUID id = client.player.getUUID();
        client.getSingleplayerServer().execute(() -> {
            try {
                action.accept(client.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Throws the message on a false condition; otherwise appends a pass line and rewrites the
     * whole file, so it lists every pass made before any later failure. A write error is rethrown
     * wrapped.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
        try {
            Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("climb-checks.txt"), results.toString());
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * All pass lines followed by the slowest of the four timed route searches.
     */
    static String report() {
        return results + "Maximum four-direction full route: " + maximumRouteMs + " ms\n";
    }
}
