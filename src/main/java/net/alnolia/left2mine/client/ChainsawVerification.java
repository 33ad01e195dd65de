/*
 * Runs a scripted client-side check of the chainsaw item, its fuel, cutting, shove, pickups,
 * sounds, visuals and corpse momentum, when the system property left2mine.chainsawOnly is set.
 * Each call to tick() advances a step counter and, at fixed step numbers, presses keys, moves the
 * camera, requests screenshots or queues work on the integrated server through server(). While a
 * server task or screenshot is outstanding, tick() does not advance, so steps stay ordered against
 * server-side effects. The event handlers record ragdoll packets, sound names and screenshots into
 * static fields that later steps assert on. check() throws on the first failed expectation and
 * collects PASS lines for report(); tick() returns true once the script passes step 480.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.ChainsawNetwork;
import net.alnolia.left2mine.combat.ChainsawRuntime;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeEquipment;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Optional fixture for visually and mechanically reviewing the complete chainsaw system. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ChainsawVerification {
    /**
     * Read once when the class loads, so the property must be set before then; every handler and
     * step is inert when it is false.
     */
    private static final boolean ENABLED = Boolean.getBoolean("left2mine.chainsawOnly");
    /**
     * Arena centre; its block is (1700, 200, -961), and the floor, forced chunks, victims and
     * spawners are all placed relative to it.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5D, 200D, -960.5D);
    /**
     * Path part of every sound location played, checked at step 305 for the five chainsaw sounds.
     */
    private static final java.util.Set<String> sounds = new java.util.HashSet<>();
    /**
     * Every chainsaw_start instance in play order; the scroll steps compare the newest one against
     * cancelledStart.
     */
    private static final java.util.List<SoundInstance> starts = new java.util.ArrayList<>();
    /**
     * Startup sound from the previous equip cycle, so the next cycle can require a different,
     * fresh instance.
     */
    private static SoundInstance cancelledStart;
    /**
     * Only chunks this fixture forced itself, so the cleanup at step 305 unforces these and leaves
     * chunks that were already forced.
     */
    private static final java.util.Set<Long> forced = new java.util.HashSet<>();
    private static final StringBuilder results = new StringBuilder();
    /**
     * Written on the server thread or in the frame handler and read in tick(), hence volatile; a
     * non-null value fails the run on the next tick.
     */
    private static volatile String failure;
    /**
     * Set on the client thread by server() and cleared on the server thread when the queued task
     * ends.
     */
    private static volatile boolean pending;
    /**
     * ticks is the script step, wait counts consecutive ticks spent waiting for the server, and
     * fuelAfterRelease holds a damage-value baseline for later fuel comparisons.
     */
    private static int ticks, wait, fuelAfterRelease;
    /**
     * Name of the screenshot wanted on the next rendered frame; null when none is pending.
     */
    private static String capture;
    private static CommonInfected victim;
    private static SpecialInfected tank;
    private static CommonInfected running;
    /**
     * runningStart is the corpse centre at first sighting and travel is the victim's one-tick
     * displacement just before contact.
     */
    private static Vec3 runningStart, travel;
    /**
     * Largest distance the corpse has moved along the sign of travel.x since runningStart.
     */
    private static double runningDistance;
    private static RagdollNetwork.Spawn runningDeath;
    private static final StringBuilder motionTrace = new StringBuilder();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(RagdollNetwork.Spawned event) {
        // Only the ragdoll of the current running victim is recorded. If its corpse is not yet
        // known to RagdollClient, runningStart stays null and tick() fills it at the next observed
        // corpse position.
        if (ENABLED && running != null && event.packet.id().equals(running.getUUID())) {
            runningDeath = event.packet;
            var body = RagdollClient.corpse(event.packet.id());
            if (body != null) runningStart = body.center();
            motionTrace.append("spawn ").append(event.packet).append(" start=")
                .append(runningStart).append('\n');
        }
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Ignores events without a sound so the getLocation calls below cannot fail.
        if (!ENABLED || event.getSound() == null) return;
        sounds.add(event.getSound().getLocation().getPath());
        if (event.getSound().getLocation().getPath().equals("chainsaw_start")) {
            starts.add(event.getSound());
        }
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Runs after a frame is rendered, so the screenshot holds the completed frame for the pose
        // set up in the previous step.
        if (!ENABLED || capture == null) return;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(folder().resolve(capture + ".png"));
        } catch (Exception exception) {
            failure = exception.toString();
        } finally {
            // Cleared even when writing fails, so each request produces at most one attempt and
            // tick() can continue or report the stored failure.
            capture = null;
        }
    }

    /**
     * Advances one script step per call unless blocked, and returns true once the script is
     * finished. Throws on any stored failure, failed check or server timeout.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        if (capture != null) return false;
        if (pending) {
            // Waits up to 600 consecutive calls for a queued server task before giving up.
            if (++wait > 600) throw new IllegalStateException("Chainsaw server fixture timed out");
            return false;
        }
        wait = 0;
        Minecraft mc = Minecraft.getInstance();
        // The step counter only moves when nothing is outstanding, so a step that queued server
        // work sees its results at the next numbered step.
        int t = ++ticks;
        // Tracks the running victim's corpse every step. With travel.x = 0.32, a corpse moving
        // from x 1700.5 to 1701.0 counts 0.5; in the backward run (travel.x negative) movement
        // toward smaller x counts positive instead.
        if (running != null) {
            var corpse = RagdollClient.corpse(running.getUUID());
            if (corpse != null) {
                if (!corpse.finite()) throw new IllegalStateException("Running victim corpse became non-finite");
                var current = corpse.center();
                if (runningStart == null) runningStart = current;
                runningDistance = Math.max(runningDistance,
                    (current.x - runningStart.x) * Math.signum(travel.x));
                motionTrace.append(t).append(" age=").append(corpse.age)
                    .append(" centre=").append(current).append('\n');
            } else if (runningDeath != null) {
                motionTrace.append(t).append(" missing corpse; count=")
                    .append(RagdollClient.corpseCount()).append('\n');
            }
        }
        if (t == 1) {
            Files.createDirectories(folder());
            // Truncates the momentum log so the two runs appended at steps 372 and 407 start from
            // an empty file.
            java.nio.file.Files.writeString(folder().resolve("chainsaw-momentum.txt"), "");
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Resets any running game, bots and combat state so earlier entities or sessions
                // cannot interfere with the arena.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                SurvivorRuntime.reset(p);
                CombatRuntime.cleanup(level);
                p.removeAllEffects(); p.setInvulnerable(true);
                level.getServer().tickRateManager().setFrozen(false);
                // Forces the 3x3 chunks around ORIGIN, for example chunk x 105..107 (1700 >> 4 =
                // 106) and z -62..-60 (-961 >> 4 = -61), remembering only keys that were not
                // already forced.
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    int cx = (BlockPos.containing(ORIGIN).getX() >> 4) + x;
                    int cz = (BlockPos.containing(ORIGIN).getZ() >> 4) + z;
                    long key = ChunkPos.asLong(cx, cz);
                    if (!level.getForcedChunks().contains(key)) {
                        level.setChunkForced(cx, cz, true);
                        forced.add(key);
                    }
                }
                // Lays a 25 by 26 smooth-stone floor one block below ORIGIN and clears seven
                // blocks of air above each floor block.
                for (int x = -12; x <= 12; x++) for (int z = -5; z <= 20; z++) {
                    BlockPos pos = BlockPos.containing(ORIGIN).offset(x, -1, z);
                    level.setBlockAndUpdate(pos, Blocks.SMOOTH_STONE.defaultBlockState());
                    for (int y = 1; y <= 7; y++) level.setBlockAndUpdate(pos.above(y), Blocks.AIR.defaultBlockState());
                }
                p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0F, 0F);
                level.setDayTime(1000); level.setWeatherParameters(6000, 0, false, false);
                p.getInventory().clearContent();
                p.getInventory().setItem(0, CombatContent.PISTOL.get().getDefaultInstance());
                p.getInventory().setItem(1, CombatContent.CHAINSAW.get().getDefaultInstance());
                // Slot 0 holds the pistol and slot 1 the chainsaw, which is selected so the client
                // holds the saw by step 10.
                SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges();
            });
        }
        if (t == 10) {
            check(mc.player.getMainHandItem().is(CombatContent.CHAINSAW.get()), "Registered chainsaw reaches the client");
            check(mc.player.getMainHandItem().getHoverName().getString().equals("Chainsaw"), "Translated item name");
            // Damage 0 means full fuel, which the vanilla durability bar shows at its full width
            // of 13.
            check(CombatContent.CHAINSAW.get().isBarVisible(mc.player.getMainHandItem())
                && mc.player.getMainHandItem().getBarWidth() == 13, "Full fuel uses the visible vanilla durability bar");
            BakedModel model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            check(model != mc.getModelManager().getMissingModel()
                && !model.getParticleIcon().contents().name().getPath().contains("missing"),
                "Model and palette bake without missing assets");
            for (String part : new String[] {"body", "pull", "chain_0", "chain_1", "chain_2", "chain_3"}) {
                check(mc.getModelManager().getModel(ModelResourceLocation.standalone(
                    CombatContent.id("item/chainsaw/" + part))) != mc.getModelManager().getMissingModel(),
                    "Animated " + part + " geometry baked");
            }
            // A shove predicted before startup finishes must be cancelled by a listener, so no
            // local shove animation plays.
            var rejected = new ChainsawNetwork.PredictedShove(); NeoForge.EVENT_BUS.post(rejected);
            check(rejected.isCanceled(), "Early startup shove cannot play a false local animation");
            // Walks every track of every frame of every clip and stops with the clip name if a
            // position or rotation is NaN or infinite.
            for (var clip : ChainsawVisuals.ASSET.clips().entrySet()) for (var pose : clip.getValue().frames()) for (var track : pose.tracks()) {
                if (!Double.isFinite(track.position().lengthSqr()) || !Float.isFinite(track.rotation().lengthSquared())) {
                    throw new IllegalStateException("Invalid native " + clip.getKey());
                }
            }
            check(true, "All imported startup, rev, cutting, release and shove frames are finite");
            // Holds attack during startup (steps 10 to 24); the posted key event must be cancelled
            // without a hand swing.
            mc.options.keyAttack.setDown(true);
            var attack = new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(attack);
            check(attack.isCanceled() && !attack.shouldSwingHand(), "Held cutting replaces vanilla attack animation");
            // Faces yaw 0 and pitch 0, which looks toward positive Z where victims are spawned.
            aim(mc); mc.gui.getChat().clearMessages(true); capture = "chainsaw-startup";
        }
        if (t == 20) server(p -> check(p.getMainHandItem().getDamageValue() == 0, "Startup cannot spend fuel or start cutting early"));
        if (t == 24) mc.options.keyAttack.setDown(false);
        if (t == 65) {
            server(p -> {
                check(p.getMainHandItem().getDamageValue() == 0, "Idle does not consume fuel");
                // Victim 1.4 blocks ahead with 3000 health so it survives the whole cutting burst
                // and its health loss can be measured.
                victim = common(p, ORIGIN.add(0D, 0D, 1.4D), 3000F);
            });
            aim(mc); capture = "chainsaw-idle";
        }
        // Attack is held from step 70 to 90, roughly 20 ticks of cutting.
        if (t == 70) mc.options.keyAttack.setDown(true);
        if (t == 80) capture = "chainsaw-cutting";
        if (t == 90) mc.options.keyAttack.setDown(false);
        if (t == 98) server(p -> {
            fuelAfterRelease = p.getMainHandItem().getDamageValue();
            float lost = 3000F - victim.getHealth();
            // About 20 held ticks must leave damage between 15 and 28, and health loss must be 700
            // to 1400 in whole multiples of 100.
            check(fuelAfterRelease >= 15 && fuelAfterRelease <= 28,
                "Held use consumes fuel once per server tick: " + fuelAfterRelease);
            check(lost >= 700F && lost <= 1400F && lost % 100F == 0F,
                "Continuous contact deals bounded 100-damage pulses: " + lost);
            // Damage is capped by one 100 pulse per two fuel units; for example fuel 20 allows at
            // most ceil(20 / 2) * 100 = 1000 lost.
            check(lost <= Math.ceil(fuelAfterRelease / 2.0D) * 100.0D,
                "Fan rays cannot multiply damage on the same infected");
            victim.discard();
            // Second victim stands 1.9 blocks ahead behind a stone block placed one block up and
            // one block forward, to test that the wall blocks cutting.
            victim = common(p, ORIGIN.add(0D, 0D, 1.9D), 3000F);
            p.serverLevel().setBlockAndUpdate(BlockPos.containing(ORIGIN).offset(0, 1, 1),
                Blocks.STONE.defaultBlockState());
        });
        // Fuel must not change between release at step 90 and step 106.
        if (t == 106) server(p -> check(p.getMainHandItem().getDamageValue() == fuelAfterRelease,
            "Releasing stops fuel consumption"));
        if (t == 110) mc.options.keyAttack.setDown(true);
        if (t == 120) mc.options.keyAttack.setDown(false);
        if (t == 128) server(p -> {
            check(victim.getHealth() == 3000F, "Solid walls block the cutting fan");
            victim.discard();
            p.serverLevel().setBlockAndUpdate(BlockPos.containing(ORIGIN).offset(0, 1, 1),
                Blocks.AIR.defaultBlockState());
            // Both reload and refill must report false for the saw.
            check(!GunItem.handle(p, new GunAction(1, GunAction.RELOAD)) && !GunItem.refill(p.getMainHandItem()),
                "Reload and ammo piles cannot replenish fuel");
            int fuel = p.getMainHandItem().getDamageValue();
            // Round-trips the held stack through its saved tag to show the damage value survives.
            var restored = ItemStack.parseOptional(p.registryAccess(),
                (CompoundTag) p.getMainHandItem().save(p.registryAccess()));
            check(restored.getDamageValue() == fuel, "Fuel survives stack serialization");
            check(MapLoot.slot(restored) == 1, "Special-spawn chainsaw occupies the secondary equipment slot");
            // Downing swaps to a pistol; restoring must return the same saw with the same fuel.
            MeleeEquipment.down(p);
            check(p.getMainHandItem().is(CombatContent.PISTOL.get()), "Downed survivor uses a pistol");
            MeleeEquipment.restore(p);
            check(p.getMainHandItem().is(CombatContent.CHAINSAW.get()) && p.getMainHandItem().getDamageValue() == fuel,
                "Revive restores the same remaining fuel");
            var loot = pickup(p, restored);
            // Slot 1 is overwritten with a pistol before collecting, so the saw held afterwards
            // must come from the pickup itself.
            p.getInventory().setItem(1, CombatContent.PISTOL.get().getDefaultInstance());
            check(loot.collect(p) && p.getMainHandItem().getDamageValue() == fuel,
                "Picking up a used saw retains its fuel");
            check(MapLoot.dropCarried(p.serverLevel(), p.getMainHandItem(),
                ORIGIN.x + 1D, ORIGIN.y, ORIGIN.z, false), "Used saw can be dropped");
            check(p.serverLevel().getEntitiesOfClass(MapLoot.class, p.getBoundingBox().inflate(3D))
                .stream().anyMatch(e -> e.getItem().is(CombatContent.CHAINSAW.get())
                    && e.getItem().getDamageValue() == fuel), "Dropped saw keeps fuel");
            // The bot is created and positioned but never added to the level; it is only used as a
            // collector.
            var bot = BotContent.SURVIVOR.get().create(p.level());
            bot.setPos(ORIGIN);
            var offered = pickup(p, restored);
            check(!offered.collect(bot), "Bots ignore chainsaw pickups");
            bot.discard(); offered.discard(); p.inventoryMenu.broadcastChanges();
        });
        if (t == 175) server(p -> {
            // The first shove is accepted and an immediate second one must be refused by the
            // cooldown.
            check(ChainsawRuntime.act(p, GunAction.SHOVE), "Ready chainsaw can shove");
            check(!ChainsawRuntime.act(p, GunAction.SHOVE), "Shove cooldown cannot be bypassed");
            fuelAfterRelease = p.getMainHandItem().getDamageValue();
        });
        if (t == 178) capture = "chainsaw-shove";
        if (t == 192) server(p -> check(p.getMainHandItem().getDamageValue() == fuelAfterRelease,
            "Shoving consumes no fuel"));
        // Camera and body-yaw steps: third-person front at 196, side view with body yaw 65 at 198,
        // back to first person at 200.
        if (t == 196) { mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); capture = "chainsaw-third-person"; }
        if (t == 200) mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (t == 198) { mc.player.yBodyRotO = mc.player.yBodyRot = 65F; capture = "chainsaw-third-side"; }
        // Steps 204, 208, 212, 216 and 220 each preview one clip at a fixed fraction of its
        // length; for example step 212 shows "cut" at 65 percent of its duration, and step 204
        // shows "draw" at 25 percent.
        if (t >= 204 && t <= 220 && (t - 204) % 4 == 0) {
            ChainsawVisuals.previewClip = t == 204 ? "draw" : t == 208 ? "draw"
                : t == 212 ? "cut" : t == 216 ? "shove" : "revDown";
            ChainsawVisuals.previewMs = ChainsawVisuals.ASSET.duration(ChainsawVisuals.previewClip)
                * (t == 204 ? 0.25D : 0.65D); capture = "chainsaw-pose-" + t;
        }
        // Sets the left arm on both sides so client rendering and server state agree.
        if (t == 221) { ChainsawVisuals.previewClip = null; mc.player.setMainArm(HumanoidArm.LEFT);
            server(p -> p.setMainArm(HumanoidArm.LEFT)); }
        if (t == 222) { check(mc.player.getMainArm() == HumanoidArm.LEFT, "Left-handed survivor reaches the renderer");
            capture = "chainsaw-left-hand"; }
        if (t == 224) { mc.player.setMainArm(HumanoidArm.RIGHT); ChainsawVisuals.previewClip = null;
            // Runs the spawner presets, then selects the pistol so the saw is carried but not held
            // for the carried screenshot.
            server(p -> { p.setMainArm(HumanoidArm.RIGHT); spawners(p); SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges(); }); }
        if (t == 230) { mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); capture = "chainsaw-carried"; }
        if (t == 232) mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (t == 235) {
            check(ChainsawVisuals.activeLoops() == 0, "Switching away cleans up all engine loops");
            server(p -> {
                var stack = CombatContent.CHAINSAW.get().getDefaultInstance();
                // A saw at damage 399 is given so the cut held from step 285 to 298 runs it dry,
                // which the checks at step 305 expect.
                stack.setDamageValue(399); p.getInventory().setItem(1, stack);
                SurvivorActor.select(p, 1); p.inventoryMenu.broadcastChanges();
                // The Tank has no AI and 1000 health, so one final 100 pulse must leave exactly
                // 900.
                tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(p.level());
                tank.setNoAi(true); tank.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000D);
                tank.setHealth(1000F); tank.setPos(ORIGIN.add(0D, 0D, 1.6D));
                p.serverLevel().addFreshEntity(tank);
            });
        }
        if (t == 285) mc.options.keyAttack.setDown(true);
        if (t == 298) mc.options.keyAttack.setDown(false);
        if (t == 305) {
            check(mc.player.getMainHandItem().is(CombatContent.PISTOL.get()),
                "Empty fuel automatically leaves the survivor with a pistol");
            check(ChainsawVisuals.activeLoops() == 0, "Empty saw stops the engine loops");
            check(sounds.containsAll(java.util.Set.of("chainsaw_start", "chainsaw_idle", "chainsaw_cut",
                "chainsaw_gore", "chainsaw_stop")), "Native start, idle, rev, gore and stop sounds reach the client");
            server(p -> {
                check(tank.getHealth() == 900F, "Final fuel pulse deals fixed 100 damage to a Tank");
                tank.discard();
                // A late cutting input must be refused and must not spend ammo from the
                // replacement pistol's full magazine.
                check(!GunItem.handle(p, new GunAction(1, GunAction.CHAINSAW_RUN)) && GunItem.ammo(p.getMainHandItem()) == PistolItem.MAGAZINE,
                    "Delayed chainsaw input cannot fire its replacement pistol");
                // Removes loot within 30 blocks, unforces this fixture's chunks, then arms a fresh
                // saw for the momentum runs.
                for (var e : p.serverLevel().getEntitiesOfClass(MapLoot.class,
                    new net.minecraft.world.phys.AABB(BlockPos.containing(ORIGIN)).inflate(30D))) e.discard();
                for (long key : forced) p.serverLevel().setChunkForced(
                    ChunkPos.getX(key), ChunkPos.getZ(key), false);
                forced.clear(); ChainsawRuntime.clear(p);
                p.getInventory().setItem(1, CombatContent.CHAINSAW.get().getDefaultInstance());
                SurvivorActor.select(p, 1); ChainsawRuntime.observe(p);
                p.inventoryMenu.broadcastChanges();
            });
        }
        // Two momentum runs: spawn at 340 and 375, contact at 350 and 385, checks at 372 and 407;
        // the first moves toward positive X, the second toward negative X.
        if (t == 340 || t == 375) {
            runningStart = null; runningDistance = 0D; runningDeath = null;
            server(p -> {
                // Clears ragdoll state and spawns a 50-health victim 1.5 blocks ahead.
                RagdollNetwork.clear(p.serverLevel()); running = common(p, ORIGIN.add(0D, 0D, 1.5D), 50F);
            });
        }
        if (t == 350 || t == 385) server(p -> {
            // Ticks the victim once by hand with a set velocity, so travel is exactly its
            // displacement over that tick; it must exceed 0.25 in X and stay under one block
            // overall.
            p.setYRot(0F); p.setXRot(0F); running.setOnGround(true); running.setNoAi(false);
            running.setOldPosAndRot();
            running.setDeltaMovement(t == 350 ? 0.32D : -0.32D, 0D, 0D);
            running.tickCount++;
            running.tick();
            travel = running.position().subtract(running.xo, running.yo, running.zo);
            check(Math.abs(travel.x) > 0.25D && travel.length() < 1D,
                "Victim physically moves before chainsaw contact: " + travel);
            // Starts cutting, runs one chainsaw runtime tick directly and stops, so contact
            // happens within this single task.
            check(ChainsawRuntime.act(p, GunAction.CHAINSAW_RUN), "Ready saw accepts cutting input");
            ChainsawRuntime.tick(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(
                () -> true, p.serverLevel()));
            ChainsawRuntime.act(p, GunAction.CHAINSAW_STOP);
            check(!running.isAlive(), "Real chainsaw contact kills the moving victim");
        });
        if (t == 372 || t == 407) {
            check(runningDeath != null, "Moving chainsaw victim sends a corpse packet");
            // The corpse velocity must equal the pre-contact travel within 1.0E-5, showing no
            // damage knockback was added.
            check(runningDeath.velocity().distanceTo(travel) < 1.0E-5D,
                "Corpse packet preserves pre-impact movement without damage knockback: "
                    + runningDeath.velocity() + " expected " + travel);
            java.nio.file.Files.writeString(folder().resolve("chainsaw-momentum.txt"),
                "Travel=" + travel + " corpse travel=" + runningDistance + '\n',
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            java.nio.file.Files.writeString(folder().resolve("chainsaw-motion-trace.txt"),
                motionTrace.toString());
            // The corpse must have moved more than 0.35 blocks in the running direction over the
            // steps since death.
            check(runningStart != null && runningDistance > 0.35D,
                "Corpse continues in its running direction: " + runningDistance + " blocks");
            capture = "chainsaw-momentum-" + t; running = null;
        }
        if (t == 410) {
            server(p -> ChainsawRuntime.clear(p));
            // Selects slot 0 so the following scroll down moves to the chainsaw in slot 1.
            mc.player.getInventory().selected = 0;
        }
        if (t == 415 || t == 450) {
            // onScroll is not public, so it is invoked by reflection with a vertical offset of -1,
            // which moves selection from slot 0 to slot 1.
            var scroll = MouseHandler.class.getDeclaredMethod("onScroll", long.class, double.class, double.class);
            scroll.setAccessible(true); scroll.invoke(mc.mouseHandler, mc.getWindow().getWindow(), 0D, -1D);
            check(mc.player.getInventory().selected == 1, "Mouse wheel selects the chainsaw");
        }
        // Four steps after equipping, the newest startup sound must be a new instance and still
        // playing; then scrolling +1 returns to slot 0 during startup.
        if (t == 419 || t == 454) {
            check(!starts.isEmpty(), "Chainsaw startup reached the sound engine");
            var next = starts.getLast();
            check(next != cancelledStart && mc.getSoundManager().isActive(next),
                "Fresh equip starts one new audible engine startup");
            cancelledStart = next;
            var scroll = MouseHandler.class.getDeclaredMethod("onScroll", long.class, double.class, double.class);
            scroll.setAccessible(true); scroll.invoke(mc.mouseHandler, mc.getWindow().getWindow(), 0D, 1D);
            check(mc.player.getInventory().selected == 0, "Mouse wheel switches away during startup");
        }
        // Two steps after switching away, the startup sound instance must report itself stopped.
        if (t == 421 || t == 456) {
            check(cancelledStart instanceof net.minecraft.client.resources.sounds.AbstractTickableSoundInstance s
                && s.isStopped(), "Scrolling away immediately cancels the startup sound");
        }
        // Later still, neither the cancelled startup nor any engine loop may be active.
        if (t == 445 || t == 480) check(!mc.getSoundManager().isActive(cancelledStart)
            && ChainsawVisuals.activeLoops() == 0, "Cancelled startup and engine loops leave no active audio");
        return t > 480;
    }

    /**
     * Spawns each item-spawner preset at a node nine blocks ahead and checks the loot. The level
     * random is reseeded with 60 before each roll so results repeat; type 5 must yield exactly
     * chainsaws, M60s and grenade launchers, type 6 no chainsaws, and each preset 64 items.
     */
    private static void spawners(ServerPlayer p) {
        for (int type : new int[] {5, 6}) {
            BlockPos pos = BlockPos.containing(ORIGIN).offset(0, 0, 9);
            p.serverLevel().setBlockAndUpdate(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState());
            var node = (MapBlockEntity) p.serverLevel().getBlockEntity(pos);
            node.edit(tag -> { tag.putInt("type", type); tag.putInt("amount", 64); });
            p.serverLevel().random.setSeed(60L);
            CombatRuntime.spawnItem(p.serverLevel(), node, 1);
            var loot = p.serverLevel().getEntitiesOfClass(MapLoot.class,
                new net.minecraft.world.phys.AABB(pos).inflate(3D));
            var kinds = new java.util.HashSet<Item>(); loot.forEach(e -> kinds.add(e.getItem().getItem()));
            if (type == 5) check(loot.size() == 64 && kinds.equals(java.util.Set.of(
                CombatContent.CHAINSAW.get(), CombatContent.gun(WeaponSpec.M60),
                CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER))),
                "Special preset spawns chainsaws, M60s and grenade launchers");
            else check(loot.size() == 64 && !kinds.contains(CombatContent.CHAINSAW.get()),
                "Secondary preset does not spawn chainsaws");
            for (var e : loot) if (e.getItem().is(CombatContent.CHAINSAW.get())) {
                check(e.getItem().getDamageValue() == 0, "Fresh special-spawn saw has full fuel");
            }
            loot.forEach(e -> e.discard()); p.serverLevel().removeBlock(pos, false);
        }
    }

    /**
     * Max health is raised before setHealth because setHealth clamps to the current maximum; the
     * mob has no AI so it stays where placed.
     */
    private static CommonInfected common(ServerPlayer p, Vec3 pos, float health) {
        var mob = CombatContent.COMMON.get().create(p.level());
        mob.setNoAi(true); mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        mob.setHealth(health); mob.setPos(pos); p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Places a copy of the stack as loot beside ORIGIN and sets its pickupAge to 100 by saving,
     * editing and reloading its tag.
     */
    private static MapLoot pickup(ServerPlayer p, ItemStack stack) {
        var loot = MapLoot.create(p.serverLevel(), stack.copy(), ORIGIN.x + 0.5D, ORIGIN.y, ORIGIN.z);
        var tag = new net.minecraft.nbt.CompoundTag(); loot.saveWithoutId(tag);
        tag.putInt("pickupAge", 100); loot.load(tag); loot.rest(0F, 0F, 90F); loot.setOnGround(true);
        p.serverLevel().addFreshEntity(loot); return loot;
    }

    private static void aim(Minecraft mc) {
        mc.player.setYRot(0F); mc.player.yRotO = 0F; mc.player.setXRot(0F); mc.player.xRotO = 0F;
    }

    /**
     * Reports are written next to the file named by the left2mine.combatClientReport property.
     */
    private static Path folder() { return Path.of(System.getProperty("left2mine.combatClientReport")).getParent(); }

    /**
     * Queues the action on the integrated server thread and blocks tick() until it finishes. The
     * player is looked up there by UUID, and any exception is stored so the next tick rethrows it.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        pending = true; Minecraft mc = Minecraft.getInstance(); var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }

    /**
     * Stops the script at the first false check; passing checks are logged in order.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }

    static String report() { return results.toString(); }
}
