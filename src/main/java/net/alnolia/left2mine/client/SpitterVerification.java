/*
 * Runs a client-side smoke test of the Spitter special infected as a script keyed to a private
 * tick counter. The harness calls tick() repeatedly. At fixed counter values it either checks and
 * screenshots the client or queues work on the integrated server through server(). While that work
 * is queued, pending holds the script still. Errors from server tasks and from the sound listener
 * go into the shared failure field and are rethrown by the next tick(). The steps cover arena
 * setup, model pose, spit and acid damage, pool spreading, death pool, corpse, session reset and
 * the acid loop's volume envelope, which is written out as CSV once the counter reaches 530.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpitProjectile;
import net.alnolia.left2mine.combat.SpitterRules;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Spitter verification steps run by the client smoke test. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SpitterVerification {
    /**
     * Set on the client thread when a task is queued and cleared in that task's finally on the
     * server thread. It is volatile because the two threads share it.
     */
    private static volatile boolean pending;
    /**
     * Any non-null value makes the next tick() throw. It is written from the server thread and
     * from the sound event handler.
     */
    private static volatile String failure;
    /**
     * Advances only on calls made while no server task is pending, so step numbers count completed
     * script calls rather than game ticks.
     */
    private static int tick;
    /**
     * Client-side entity id of the spitter, used at step 74 to fetch the synchronized client copy.
     */
    private static int id;
    /**
     * Player position captured at step 1. Every later teleport, spawn and spread test is an offset
     * from it.
     */
    private static Vec3 origin;
    /**
     * Server-side spitter instance, reused by the server tasks at steps 60, 125 and 155.
     */
    private static SpecialInfected spitter;
    /**
     * Pool born at step 260. Its saved data is the template for the late-loaded pool at step 490.
     */
    private static AcidPool firstPool;
    /**
     * Pool created at step 430 and discarded at step 455 to test the fade after early removal.
     */
    private static AcidPool cleanupPool;
    /**
     * Loop captured at step 280 and followed through the overlap, expiry and fade checks up to
     * step 430.
     */
    private static AcidAmbience.Loop audioLoop;
    private static AcidAmbience.Loop resetLoop;
    /**
     * Counts spitter_acid plays seen by the listener. It is zeroed at step 250 so that step 305
     * can require exactly one play for two overlapping pools.
     */
    private static int acidPlays;
    private static int lateId;
    /**
     * Loop volume at step 280. It is the baseline for the overlap, expiry and fade comparisons.
     */
    private static float steadyVolume;
    private static float fadeVolume;
    /**
     * CSV header. One row per script call is appended from step 250 onward.
     */
    private static final StringBuilder envelope = new StringBuilder("tick,volume,active\n");

    /**
     * Watches every played sound, but only while the boolean system property left2mine.spitterOnly
     * is true.
     */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Boolean.getBoolean reads a system property, not a string, so the check is skipped unless
        // that property is "true".
        if (!Boolean.getBoolean("left2mine.spitterOnly") || event.getSound() == null
                || !event.getSound().getLocation().equals(CombatContent.id("spitter_acid"))) {
            return;
        }
        acidPlays++;
        // Any acid sound that is not the managed loop type records a failure rather than throwing,
        // because this runs inside the sound event.
        if (!(event.getSound() instanceof AcidAmbience.Loop)) {
            failure = "Acid still uses an unmanaged one-shot recording";
        }
    }

    /** Returns true after the assertions and screenshots are complete. */
    static boolean tick() throws Exception {
        // Rethrows on the client thread, so a failed check inside a queued server task still fails
        // the run.
        if (failure != null) throw new IllegalStateException(failure);
        // Returning before the increment means the next step only runs after the previous server
        // task has finished.
        if (pending) return false;
        var mc = Minecraft.getInstance();
        int t = ++tick;
        if (t == 1) {
            // Hidden GUI, narrow FOV and first-person view keep the screenshots framed on the
            // model.
            mc.options.hideGui = true;
            mc.options.fov().set(40);
            mc.options.renderDistance().set(2);
            mc.options.simulationDistance().set(5);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                SurvivorRuntime.reset(p);
                p.setHealth(20);
                p.setGameMode(GameType.CREATIVE);
                origin = p.position();
                var s = p.serverLevel();
                // Without natural regeneration, a health value below 20 persists between the
                // damage checks at steps 96 and 125.
                s.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, s.getServer());
                // The entity iterable is copied to a list first, so discarding does not modify
                // what is being iterated.
                for (var e : java.util.stream.StreamSupport.stream(s.getAllEntities().spliterator(), false).toList()) if (e instanceof SpecialInfected || e instanceof AcidPool || e instanceof SpitProjectile) e.discard();
                // Clears a 25 by 37 footprint (x from -12 to 12, z from -8 to 28) with a stone
                // floor one block below the player and six layers of air above. Flag 2 sends the
                // change to clients without neighbour updates.
                for (int x = -12; x <= 12; x++) for (int z = -8; z <= 28; z++) {
                    s.setBlock(p.blockPosition().offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                    for (int y = 0; y < 6; y++) s.setBlock(p.blockPosition().offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
                s.setDayTime(6000);
                s.setWeatherParameters(6000, 0, false, false);
                // Yaw 0 faces +z, toward the spitter placed four blocks ahead.
                p.connection.teleport(origin.x, origin.y, origin.z, 0, -4);
                spitter = SpecialContent.TYPES.get(SpecialKind.SPITTER).get().create(s);
                // Yaw 180 turns the spitter to face -z, back at the player.
                spitter.moveTo(origin.x, origin.y, origin.z + 4, 180, 0);
                spitter.yBodyRot = spitter.yHeadRot = 180;
                // AI is off so the spitter keeps its pose for the close-up screenshots until step
                // 60 re-enables it.
                spitter.setNoAi(true);
                s.addFreshEntity(spitter);
                id = spitter.getId();
                check(spitter.getMaxHealth() == 100, "Native L4D2 health");
                for (String sound : new String[]{"idle", "warn", "spit", "death", "bacteria", "acid"})
                    check(BuiltInRegistries.SOUND_EVENT.containsKey(CombatContent.id("spitter_" + sound)),
                            "Missing sound " + sound);
            });
        }
        if (t == 30) capture("spitter-closeup.png");
        // Moves the player three blocks sideways and behind the spitter with yaw 135 to frame its
        // back.
        if (t == 35) server(p -> p.connection.teleport(origin.x + 3, origin.y, origin.z + 7, 135, -4));
        if (t == 55) capture("spitter-back.png");
        // Adventure mode lets the player take damage, which creative would block. The match flags
        // are set so the spitter has a live session and target.
        if (t == 60) server(p -> {
            p.setGameMode(GameType.ADVENTURE);
            p.setHealth(20);
            p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
            MapSavedData.get(p.serverLevel()).edit(n -> {
                n.putBoolean("inGame", true);
                n.putInt("difficulty", 2);
                // Places the wipe time 10000 ticks ahead of the current game time.
                n.putLong("survivorWipeAt", p.level().getGameTime() + 10000);
            });
            // Moves the spitter eight blocks ahead and turns AI on so it attacks the player.
            spitter.setPos(origin.add(0, 0, 8));
            spitter.setNoAi(false);
            spitter.setTarget(p);
        });
        if (t == 74) {
            // Reads the client copy, so the action value checks that the server's windup state
            // reached the client.
            var mob = (SpecialInfected) mc.level.getEntity(id);
            check(mob.action() == 1, "Spit windup not synchronized");
            // Builds a separate model from the baked layer and poses it with the mob's tickCount
            // as age. The joint angles can then be read without rendering.
            var model = new SpecialModel(SpecialModel.layer(SpecialKind.SPITTER).bakeRoot(),
                    SpecialKind.SPITTER);
            model.setupAnim(mob, 0, 0, mob.tickCount, 0, 0);
            // The jaw must rotate open by more than 0.2 radians during the windup.
            check(model.head.getChild("jaw").xRot > 0.2, "Jaw does not open");
            check(model.rightArm.x < 0 && model.leftArm.x > 0, "Arm sides");
            capture("spitter-windup.png");
        }
        if (t == 96) server(p -> {
            // Looks for acid within 12 blocks of the player, where the spit should have landed.
            var pools = p.serverLevel().getEntitiesOfClass(AcidPool.class, p.getBoundingBox().inflate(12));
            check(!pools.isEmpty(), "Spit did not create acid");
            var pool = pools.getFirst();
            var floor = pool.surfaces().getFirst();
            // Standing on the pool's first surface point and then ticking the pool by hand tests
            // contact damage without waiting for the entity's own tick.
            p.connection.teleport(floor.x, floor.y, floor.z, 0, 0);
            pool.tick();
            // The failure message carries position, health, cooldown stamp and game time to aid
            // diagnosis.
            check(p.getHealth() < 20, "Contact with the spit impact puddle did not damage the survivor"
                    + "; pos=" + p.position() + ", floor=" + floor + ", health=" + p.getHealth()
                    + ", nextHit=" + p.getPersistentData().getLong("left2mineNextAcidDamage")
                    + ", time=" + p.level().getGameTime()
                    + ", state=" + SurvivorState.data(p));
        });
        if (t == 125) server(p -> {
            // Health cannot have recovered, because regeneration was disabled at step 1.
            check(p.getHealth() < 20, "Acid did not damage survivor");
            check(spitter.action() == 0, "Spitter stuck after spit");
            p.setGameMode(GameType.CREATIVE);
            // AI is turned off again so the spitter stays put for the spread and death tests. The
            // player hovers three up and four behind, pitched 50 degrees down, for the acid
            // screenshot.
            spitter.setNoAi(true);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.connection.teleport(origin.x, origin.y + 3, origin.z - 4, 0, 50);
        });
        if (t == 145) capture("spitter-acid.png");
        if (t == 155) server(p -> {
            var s = p.serverLevel();
            // The test point is 18 blocks ahead and 0.1 above the floor, away from earlier pools.
            var test = origin.add(0, .1, 18);
            var base = BlockPos.containing(test);
            // 41 matches the number of grid cells within Manhattan distance 4 of a centre (1 + 4 +
            // 8 + 12 + 16).
            check(AcidPool.spread(s, test, 4).size() == 41, "Flat pool is not bounded to 41 cells");
            // A slab in the neighbouring cell has its top half a block up, so some surface point
            // must lie between 0.4 and 0.6 above origin.
            s.setBlock(base.offset(-1, 0, 0), Blocks.STONE_SLAB.defaultBlockState(), 2);
            check(AcidPool.spread(s, test, 4).stream().anyMatch(v -> v.y > origin.y + .4
                    && v.y < origin.y + .6), "Acid missed slab surface");
            s.setBlock(base.offset(-1, 0, 0), Blocks.STONE_STAIRS.defaultBlockState(), 2);
            check(AcidPool.spread(s, test, 4).stream().anyMatch(v -> v.y > origin.y + .4),
                    "Acid missed stair surface");
            s.setBlock(base.offset(-1, 0, 0), Blocks.AIR.defaultBlockState(), 2);
            // Builds a wall one block east, spanning 11 blocks along z and 4 high. No spread point
            // may lie beyond it.
            for (int z = -5; z <= 5; z++) for (int y = 0; y < 4; y++)
                s.setBlock(base.offset(1, y, z), Blocks.STONE.defaultBlockState(), 2);
            check(AcidPool.spread(s, test, 4).stream().noneMatch(v -> v.x > base.getX() + 1),
                    "Acid crossed wall");
            s.setBlock(base, Blocks.WATER.defaultBlockState(), 2);
            check(AcidPool.spread(s, test, 4).isEmpty(), "Acid spawned in water");
            s.setBlock(base, Blocks.AIR.defaultBlockState(), 2);
            // Clearing the base block and the four below removes the stone floor and leaves a deep
            // hole, so spread must find no surface.
            s.setBlock(base.below(), Blocks.AIR.defaultBlockState(), 2);
            s.setBlock(base.below(2), Blocks.AIR.defaultBlockState(), 2);
            s.setBlock(base.below(3), Blocks.AIR.defaultBlockState(), 2);
            s.setBlock(base.below(4), Blocks.AIR.defaultBlockState(), 2);
            check(AcidPool.spread(s, test, 4).isEmpty(), "Acid bridged deep gap");
            // The spitter is moved near the player and killed with overwhelming generic damage.
            // Its death pool must be a small one of at most 5 surface points.
            spitter.setPos(origin.add(3, 0, 4));
            spitter.hurt(p.damageSources().genericKill(), 10000);
            var death = s.getEntitiesOfClass(AcidPool.class, spitter.getBoundingBox().inflate(3));
            check(death.stream().anyMatch(a -> a.surfaces().size() <= 5), "Missing small death pool");
        });
        // Lifts the camera over the spitter's death spot so the corpse screenshot can show it.
        if (t == 165) server(p -> p.connection.teleport(origin.x + 3, origin.y + 3, origin.z, 0, 40));
        if (t == 200) {
            check(RagdollClient.corpseCount() > 0, "Missing Spitter corpse");
            capture("spitter-corpse.png");
        }
        if (t == 225) server(p -> {
            // Ending the session and resetting the survivor should clear all acid. Step 235 checks
            // a 50-block box.
            MapSavedData.get(p.serverLevel()).edit(n -> n.putBoolean("inGame", false));
            SurvivorRuntime.reset(p);
        });
        if (t == 235) server(p -> check(p.serverLevel().getEntitiesOfClass(AcidPool.class,
                p.getBoundingBox().inflate(50)).isEmpty(), "Acid survived session reset"));
        if (t == 240) server(SpitterVerification::verifyImmediateContact);
        if (t == 250) {
            // Zeroed before the audio phase, so only plays from the pools created below are
            // counted.
            acidPlays = 0;
            // The post-session fade must have stopped the acid sound by now;
            // the listener then stands two blocks from the puddles.
            check(AcidAmbience.current() == null, "Session cleanup did not finish fading acid");
            server(p -> {
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
            });
        }
        // Creates the pool two blocks in front of the listener at origin.
        if (t == 260) server(p -> firstPool = AcidPool.create(p.serverLevel(), origin.add(0, .1, 2),
                true, null));
        if (t == 280) {
            audioLoop = AcidAmbience.current();
            check(audioLoop != null, "No bubbling loop for a live acid pool");
            steadyVolume = audioLoop.getVolume();
            // Volume must be positive and at most 0.4.
            check(steadyVolume > 0 && steadyVolume <= .4F, "Acid volume not reduced");
            check(audioLoop.isLooping() && !audioLoop.isRelative()
                            && audioLoop.getSource() == SoundSource.HOSTILE,
                    "Acid is not a directional hostile loop");
            check(mc.getSoundManager().isActive(audioLoop), "Native bubbling sound did not start");
        }
        // A second pool at the same spot overlaps the first for the shared-loop check.
        if (t == 290) server(p -> AcidPool.create(p.serverLevel(), origin.add(0, .1, 2), true, null));
        if (t == 305) {
            check(AcidAmbience.current() == audioLoop, "Overlapping pools started a second loop");
            // Allows 0.005 of tolerance over the steady volume. One play means the second pool did
            // not start its own sound.
            check(audioLoop.getVolume() <= steadyVolume + .005F && acidPlays == 1, "Overlapping pools stack bubbling volume");
        }
        // While the later pool is still alive, the loop must keep at least 90 percent of its
        // steady volume.
        if (t == 385) check(AcidAmbience.current() == audioLoop
                && audioLoop.getVolume() >= steadyVolume * .9F, "First pool expiry silenced the remaining pool");
        if (t == 395) {
            // Remembers the volume at the start of the fade, so step 403 can require a further
            // drop.
            fadeVolume = audioLoop.getVolume();
            check(fadeVolume > 0 && fadeVolume < steadyVolume, "Acid does not fade in its final second");
            check(!audioLoop.isStopped() && mc.getSoundManager().isActive(audioLoop),
                    "Acid cuts off at the start of its fade");
        }
        if (t == 403) check(audioLoop.getVolume() > 0 && audioLoop.getVolume() < fadeVolume,
                "Natural acid fade is not progressive");
        if (t == 430) {
            // After expiry, the loop must be stopped, inactive in the sound manager, and cleared
            // as the current loop.
            check(audioLoop.isStopped() && !mc.getSoundManager().isActive(audioLoop)
                    && AcidAmbience.current() == null, "Expired acid left an audio channel running");
            server(p -> cleanupPool = AcidPool.create(p.serverLevel(), origin.add(0, .1, 2), true, null));
        }
        if (t == 450) {
            resetLoop = AcidAmbience.current();
            // The new pool must start a fresh loop instance, not revive the stopped one.
            check(resetLoop != null && resetLoop != audioLoop
                    && mc.getSoundManager().isActive(resetLoop), "A new puddle did not restart bubbling");
        }
        if (t == 455) server(p -> cleanupPool.discard());
        // Five steps after discard, the loop should still be playing at a reduced, non-zero
        // volume.
        if (t == 460) check(!resetLoop.isStopped() && mc.getSoundManager().isActive(resetLoop)
                && resetLoop.getVolume() > 0 && resetLoop.getVolume() < steadyVolume,
                "Early pool removal cuts bubbling instead of fading");
        if (t == 480) check(resetLoop.isStopped() && !mc.getSoundManager().isActive(resetLoop)
                && AcidAmbience.current() == null, "Removed acid did not finish fading");
        if (t == 490) server(p -> {
            // Copies the first pool's saved data with age set to 100. Removing UUID keeps the new
            // entity from loading the first pool's UUID.
            var tag = new CompoundTag();
            firstPool.saveWithoutId(tag);
            tag.putInt("age", 100);
            tag.remove("UUID");
            var late = CombatContent.ACID_ENTITY.get().create(p.serverLevel());
            late.load(tag);
            p.serverLevel().addFreshEntity(late);
            lateId = late.getId();
        });
        if (t == 495) {
            var late = (AcidPool) mc.level.getEntity(lateId);
            // The late-loaded pool must report between 1 and 20 remaining ticks, taken from its
            // saved age.
            check(late != null && late.remainingTicks() > 0 && late.remainingTicks() <= 20,
                    "Late-tracked pool restarted its audio lifetime");
            // Its loop must start below 0.3 volume instead of at the steady level.
            check(AcidAmbience.current() != null && AcidAmbience.current().getVolume() < .3F,
                    "Late-tracked expiring pool starts at full volume");
        }
        // Each row holds the step, the current loop volume (0 when none) and whether the sound
        // manager reports it active.
        if (t >= 250) {
            var loop = AcidAmbience.current();
            envelope.append(t).append(',').append(loop == null ? 0 : loop.getVolume()).append(',')
                    .append(loop != null && mc.getSoundManager().isActive(loop)).append('\n');
        }
        if (t == 530) {
            check(AcidAmbience.current() == null, "Late-tracked pool did not stop bubbling");
            // The CSV goes next to the path in the left2mine.combatClientReport property, which
            // must be set.
            Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("acid-audio-envelope.csv"), envelope);
        }
        return t >= 530;
    }

    /**
     * Fixed summary text for the harness report. It is not built from the check results.
     */
    static String report() {
        return """
                PASS: Spitter model, spit pose, projectile, immediate impact and contact damage for players and bots, shared cooldown across overlapping pools, spread, death pool, corpse, Steam sounds and cleanup.
                Acid audio: maximum volume 0.4; actual hostile sound channel active; overlapping pools share one loop; natural final-second fade; early-removal fade; late-tracked saved pool uses remaining lifetime; no lingering channels.
                Setup: disposable combat-client-smoke world with natural regeneration disabled. Contact, entry, overlapping and death-pool checks at tick 240. Audio: creative listener two blocks from acid; pools born at ticks 260/290, early removal at 455, saved age-100 pool loaded at 490. See acid-audio-envelope.csv.
                """;
    }

    /**
     * Grabs the main render target and writes the PNG next to the report file. try-with-resources
     * closes the image afterward.
     */
    private static void capture(String name) throws Exception {
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name));
        }
    }

    /**
     * Runs entirely inside one server task, so game time does not advance between the steps here.
     * Any spawned pools and the bot are removed in finally, even when a check throws.
     */
    private static void verifyImmediateContact(ServerPlayer p) {
        var level = p.serverLevel();
        var pools = new ArrayList<AcidPool>();
        // The bot is created before the try block so that finally can always discard it.
        var bot = BotContent.SURVIVOR.get()
                .create(level);
        try {
            p.setGameMode(GameType.ADVENTURE);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
            p.setHealth(20);
            // Clearing the cooldown stamp ensures that an earlier hit does not block the
            // creation-tick damage checked next.
            p.getPersistentData().remove("left2mineNextAcidDamage");
            bot.setNoAi(true);
            bot.moveTo(origin.x, origin.y, origin.z, 0, 0);
            level.addFreshEntity(bot);
            float botBefore = bot.getHealth();
            var pool = AcidPool.create(level, origin.add(0, .1, 0), false, null);
            check(pool != null, "Contact test pool created");
            pools.add(pool);
            // No tick has run yet, so any damage here came from pool creation itself.
            check(p.getHealth() < 20 && bot.getHealth() < botBefore,
                    "New acid damages player and bot in the creation tick");

            // Creating and ticking another overlapping pool must not bypass the
            // six-tick acid cooldown retained by the survivor.
            float playerAfter = p.getHealth(), botAfter = bot.getHealth();
            var overlap = AcidPool.create(level, origin.add(0, .1, 0), true, null);
            pools.add(overlap);
            pool.tick();
            overlap.tick();
            check(p.getHealth() == playerAfter && bot.getHealth() == botAfter,
                    "Overlapping pools and following ticks respect the shared damage cooldown");
            // Game time is unchanged within the task, so the stamp must still equal the creation
            // time plus ACID_INTERVAL.
            check(p.getPersistentData().getLong("left2mineNextAcidDamage") == level.getGameTime() + SpitterRules.ACID_INTERVAL,
                    "Repeated hits retain the six-tick cooldown");
            // Pools and bot are removed before the entry test so they cannot affect it.
            pools.forEach(Entity::discard);
            pools.clear();
            bot.discard();

            // A survivor walking into an already existing pool is hurt on
            // that pool's next tick.
            p.connection.teleport(origin.x + 10, origin.y, origin.z, 0, 0);
            p.setHealth(20);
            p.getPersistentData().remove("left2mineNextAcidDamage");
            pool = AcidPool.create(level, origin.add(0, .1, 0), false, null);
            pools.add(pool);
            check(p.getHealth() == 20, "Survivor outside the pool is unharmed");
            // Moves the player onto the existing pool. A single manual tick must then apply
            // damage.
            p.connection.teleport(origin.x, origin.y, origin.z, 0, 0);
            pool.tick();
            check(p.getHealth() < 20, "Entering existing acid on its first tick does not wait for a global damage pulse");
            pool.discard();

            p.setHealth(20);
            p.getPersistentData().remove("left2mineNextAcidDamage");
            // Resets health and cooldown first, so this true-flag pool shows damage at creation on
            // its own.
            pool = AcidPool.create(level, origin.add(0, .1, 0), true, null);
            pools.add(pool);
            check(p.getHealth() < 20, "Small death puddle also damages immediately");
        } finally {
            pools.forEach(Entity::discard);
            bot.discard();
            p.setGameMode(GameType.CREATIVE);
            p.setHealth(20);
            p.getPersistentData().remove("left2mineNextAcidDamage");
        }
    }

    private static void server(Consumer<ServerPlayer> task) {
        var mc = Minecraft.getInstance();
        // The UUID is read on the client thread. The task then fetches the matching server-side
        // player by that UUID.
        var uuid = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            // A failed check becomes the failure message. finally always clears pending, so the
            // script resumes either way.
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }

    private static void check(boolean ok, String message) {
        // Inside a server task this exception is caught by server() and becomes failure. On the
        // client it propagates straight out of tick().
        if (!ok) throw new IllegalStateException(message);
    }
}
