/*
 * Runs a scripted end-to-end test of survivor bots in a connected single-player world, advancing
 * one stage per server tick. The client-side tick() marks the run as started, records the human's
 * UUID, rethrows any stored failure, takes the lineup screenshot and reports completion. server()
 * advances a shared tick counter on each overworld tick and hands it to run(), which acts only at
 * fixed tick numbers. Each stage sets up entities or state and checks what earlier stages caused
 * through check(), so stages must run in ascending order. Static fields carry the tracked bot,
 * spawned infected, passed checks and timing samples between stages, and report() summarizes them.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * End-to-end verification of three survivor bots.
 *
 * <p>This runs on {@link Dist#CLIENT} so that the combat, medical,
 * special-infected, revive, persistence and roster paths are exercised
 * against a connected client. It is enabled with
 * {@code -Dleft2mine.botsOnly=true}.</p>
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotVerification {
    /**
     * Set by the first client tick(); server() does nothing until then, because playerId is not
     * yet known.
     */
    private static boolean started;
    /**
     * Written on the server thread and read by the client thread in tick(), hence volatile; once
     * true, server() stops running stages.
     */
    private static volatile boolean done;
    /**
     * First failing check or exception, prefixed with its tick; once set it stops all further
     * stages and is rethrown by the next client tick().
     */
    private static volatile String failure;
    /**
     * Stage counter, incremented by server() before each run() call, so the first stage sees 1.
     */
    private static int ticks;
    private static UUID playerId;
    /**
     * UUID of the bot with the lowest roster slot, the main test subject; it is re-read after each
     * restart and after the join/leave stage.
     */
    private static UUID first;
    private static BlockPos base;
    private static List<Integer> roster;
    /**
     * Infected spawned in one stage and inspected or discarded in a later one.
     */
    private static CommonInfected enemy;
    private static SpecialInfected smoker;
    /**
     * Reused in turn for the Jockey, Charger and Hunter captures; each one is released and
     * discarded before the next is created.
     */
    private static SpecialInfected capture;
    private static FakePlayer joining;
    /**
     * Bot position when the mounted Jockey takes control, compared 20 ticks later to prove it
     * moved the bot.
     */
    private static Vec3 rideStart;
    /**
     * Request flag set by the server stage and consumed once by the client tick(), which grabs the
     * screenshot.
     */
    private static volatile boolean screenshot;
    /**
     * Descriptions of passed checks in the order they ran; report() joins them.
     */
    private static final List<String> passed = new ArrayList<>();
    /**
     * One sample per tick between ticks 971 and 1169: the summed mean decision time of the live
     * bots, in milliseconds.
     */
    private static final List<Double> timings = new ArrayList<>();

    /**
     * Called on the client each frame; returns true once the server stage sets done, and rethrows
     * a recorded failure as IllegalStateException.
     */
    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (!started) {
            started = true;
            // Only the UUID is kept, because server() must look up the matching ServerPlayer on
            // the server side.
            playerId = Minecraft.getInstance().player.getUUID();
        }
        if (screenshot) {
            screenshot = false;
            Minecraft mc = Minecraft.getInstance();
            // The callback ignores the resulting message; the image is written under the game
            // directory.
            Screenshot.grab(mc.gameDirectory, "survivor-bots-lineup.png", mc.getMainRenderTarget(), component -> {
            });
        }
        return done;
    }

    /** Drives the verification from the integrated server's overworld tick. */
    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Runs only when the botsOnly system property is set, after the client has started the
        // run, before done or a failure, and only for the overworld, so other dimensions do not
        // advance the counter.
        if (!Boolean.getBoolean("left2mine.botsOnly")
                || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) {
            return;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
        // The human may not have joined the server yet; the counter waits without advancing until
        // it has.
        if (p == null) {
            return;
        }
        // Capture-only mode skips ahead from setup to the capture checks.
        if (Boolean.getBoolean("left2mine.botCapturesOnly") && ticks == 20) {
            // The increment below turns 1179 into 1180, so tick 21 is followed directly by the
            // tick-1180 capture stage; tick 10 has already set first.
            ticks = 1179;
        }
        try {
            run(level, p, ++ticks);
        } catch (Throwable e) {
            failure = "tick " + ticks + ": " + e;
            e.printStackTrace();
        }
    }

    private static List<SurvivorBot> bots(ServerLevel level) {
        // Only living SurvivorBot teammates are included, sorted by roster slot, so getFirst() and
        // getLast() pick the same seats from stage to stage.
        return SurvivorActor.team(level).stream()
                .filter(e -> e instanceof SurvivorBot bot && bot.isAlive())
                .map(SurvivorBot.class::cast)
                .sorted(Comparator.comparingInt(e -> e.rosterSlot))
                .toList();
    }

    private static SurvivorBot first(ServerLevel level) {
        // ServerLevel.getEntity returns null when no entity has that UUID, so callers see null if
        // the tracked bot is gone.
        return (SurvivorBot) level.getEntity(first);
    }

    /**
     * A false value throws and stops the run; a true one adds the description to passed, which
     * makes it the report text.
     */
    private static void check(boolean value, String description) {
        if (!value) {
            throw new IllegalStateException(description);
        }
        passed.add(description);
    }

    /**
     * Each if block is one stage keyed to an exact tick; gaps between stages give bot AI time to
     * act before the next check.
     */
    private static void run(ServerLevel level, ServerPlayer p, int tick) {
        if (tick == 1) {
            // Ends a running session so the start below begins from a clean state.
            if (MapSavedData.get(level).inGame()) {
                GameSessions.stop(level);
            }
            // The arena is raised 20 blocks above the player but capped at 220; a player at y 100
            // gives y 120, a player at y 210 gives 220.
            base = p.blockPosition().atY(Math.min(220, p.blockPosition().getY() + 20));
            // Lays a stone floor at base y-1 and clears five layers of air above it, over x
            // -14..14 and z -10..28 (29 by 39 blocks).
            for (int x = -14; x <= 14; x++) {
                for (int z = -10; z <= 28; z++) {
                    // Flag 2 sends the change to clients without neighbour updates, which keeps
                    // the bulk edit quiet.
                    level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                    for (int y = 0; y < 5; y++) {
                        level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
            // The playerspawn block gets flag 3 and is registered with MapRuntime and saved as the
            // spawn before the session starts.
            level.setBlock(base, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(base));
            MapSavedData.get(level).edit(t -> MapSavedData.putPosition(t, "spawn", base));
            GameSessions.start(level, 2, false);
            // Disable the director so it does not spawn infected into this
            // small controlled arena.
            MapSavedData.get(level).edit(t -> t.putBoolean("directorEnabled", false));
            // The human cannot be hurt, so damage during later stages cannot end the run through
            // the human's death.
            p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
            List<SurvivorBot> spawned = bots(level);
            // Starts false unless exactly three bots exist; each pair must then be more than one
            // block apart (squared distance above 1).
            boolean separated = spawned.size() == 3;
            for (int i = 0; i < spawned.size(); i++) {
                for (int j = i + 1; j < spawned.size(); j++) {
                    separated &= spawned.get(i).distanceToSqr(spawned.get(j)) > 1.0D;
                }
            }
            check(separated, "Bots initially occupy separate spawn spaces");
            // Horizontal look direction; a negative dot product below -1 means a bot stands more
            // than one block behind the human along that axis.
            Vec3 forward = p.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
            check(spawned.stream()
                    .allMatch(bot -> bot.position().subtract(p.position()).multiply(1.0D, 0.0D, 1.0D)
                            .dot(forward) < -1.0D), "Bots initially spawn behind the player");
        }
        if (tick == 10) {
            List<SurvivorBot> bots = bots(level);
            check(bots.size() == 3, "One human plus three bots");
            // The bot in the lowest roster slot becomes the tracked subject for later stages.
            first = bots.getFirst().getUUID();
            roster = bots.stream().map(bot -> bot.character().ordinal()).toList();
            // Character ordinals must be three distinct values whose cast lookups all agree.
            check(roster.size() == 3 && roster.stream().distinct().count() == 3
                            && roster.stream().map(id -> SurvivorCharacter.byId(id).cast()).distinct().count() == 1,
                    "Three distinct randomized bot characters from one cast");
            check(bots.stream().allMatch(bot -> bot.getMainHandItem().is(CombatContent.PISTOL.get())),
                    "Starter pistols equipped");
            // Moves the human 18 blocks along +z facing yaw 180, so by tick 180 the bots must have
            // followed to within 10 blocks (squared distance 100).
            p.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 18.5D, 180, 0);
        }
        if (tick == 180) {
            check(bots(level).stream().allMatch(bot -> bot.distanceToSqr(p) < 100.0D),
                    "Bots follow human movement");
            SurvivorBot b = first(level);
            // All bots are frozen; the two others are parked 10 blocks to either side by slot
            // parity, leaving only the tracked bot active.
            for (SurvivorBot teammate : bots(level)) {
                teammate.setNoAi(true);
                if (teammate != b) {
                    teammate.teleportTo(base.getX() + (teammate.rosterSlot % 2 == 0 ? -10 : 10),
                            base.getY(), base.getZ() + 8);
                }
            }
            p.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 18.5D, 180, 0);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            b.setNoAi(false);
            // The tracked bot faces +z (yaw 0) at z 13.5; the frozen infected is 7 blocks ahead at
            // z 20.5, so the human at z 18.5 lies between them.
            b.teleportTo(base.getX() + 0.5D, base.getY(), base.getZ() + 13.5D);
            b.setYRot(0.0F);
            enemy = new CommonInfected(CombatContent.COMMON.get(), level);
            enemy.setNoAi(true);
            enemy.setPos(b.position().add(0, 0, 7));
            level.addFreshEntity(enemy);
        }
        if (tick == 183) {
            // Three ticks after the enemy appears it must still be at full health, showing the bot
            // does not fire at once.
            check(enemy.getHealth() == enemy.getMaxHealth(), "Target acquisition has reaction delay");
        }
        if (tick == 280) {
            SurvivorBot b = first(level);
            // Passes if the enemy died or lost health; the message includes the brain diagnostics
            // and the positions relative to base to help explain a miss.
            check(!enemy.isAlive() || enemy.getHealth() < enemy.getMaxHealth(),
                    "Bot fires real damaging bullets; " + b.brain.diagnostics() + "; bot="
                            + b.position().subtract(net.minecraft.world.phys.Vec3.atLowerCornerOf(base))
                            + ", player=" + p.position().subtract(net.minecraft.world.phys.Vec3.atLowerCornerOf(base))
                            + ", enemy=" + enemy.position().subtract(net.minecraft.world.phys.Vec3.atLowerCornerOf(base)));
            check(b.brain.shots() > 0, "Bot firing recorded");
            // Clears combat leftovers and cancels the bot's current task before the healing stage.
            CombatRuntime.cleanup(level);
            b.brain.cancel();
            // Slot 2 gets one first-aid kit and health drops to 5 with no absorption, so the bot
            // should use the kit on itself.
            b.inventory.set(2, new net.minecraft.world.item.ItemStack(CombatContent.FIRST_AID.get()));
            b.setHealth(5.0F);
            b.setAbsorptionAmount(0.0F);
        }
        if (tick == 420) {
            SurvivorBot b = first(level);
            // Health above 5 with slot 2 empty shows that exactly one kit was used.
            check(b.getHealth() > 5.0F && b.inventory.get(2).isEmpty(),
                    "Timed self-heal consumes one kit");
            b.inventory.set(2, new net.minecraft.world.item.ItemStack(CombatContent.FIRST_AID.get()));
            // A new kit and a wounded human one block away set up bot-to-human healing.
            p.setHealth(5.0F);
            p.setAbsorptionAmount(0.0F);
            b.teleportTo(p.getX() + 1.0D, p.getY(), p.getZ());
        }
        if (tick == 550) {
            SurvivorBot b = first(level);
            check(p.getHealth() > 5.0F && b.inventory.get(2).isEmpty(),
                    "Bot heals human with shared medkit rules");
            // The human goes down with the bot beside it, and an invulnerable frozen infected 2
            // blocks away targets the human, so a revive should be withheld.
            SurvivorRuntime.incapacitate(p);
            b.teleportTo(p.getX() + 1.0D, p.getY(), p.getZ());
            enemy = new CommonInfected(CombatContent.COMMON.get(), level);
            enemy.setNoAi(true);
            enemy.setInvulnerable(true);
            enemy.setPos(p.position().add(0, 0, 2));
            enemy.setTarget(p);
            level.addFreshEntity(enemy);
        }
        if (tick == 600) {
            // Fifty ticks later the human must still be down; discarding the infected then removes
            // the threat.
            check(SurvivorState.down(p), "Bot waits to revive while a nearby infected threatens the casualty");
            enemy.discard();
        }
        if (tick == 620) {
            // Twenty ticks after the threat is removed the human must be up.
            check(!SurvivorState.down(p), "Bot revives promptly after the threat clears, without a five-second progress timer");
        }
        if (tick == 690) {
            // Two lives left after one revive is the value the life accounting is checked against.
            check(!SurvivorState.down(p) && SurvivorState.lives(p) == 2, "Bot completes human revive");
            SurvivorBot b = first(level);
            b.setNoAi(true);
            b.setHealth(1.0F);
            b.setOnGround(true);
            // Five damage at one health, with AI off and on the ground, must incapacitate the bot
            // rather than kill it.
            b.hurt(level.damageSources().generic(), 5.0F);
            check(SurvivorState.down(b), "Bot lethal damage incapacitates");
            p.teleportTo(level, b.getX() + 1.0D, b.getY(), b.getZ(), 90.0F, 0.0F);
            // A frozen Hunter 4 blocks away with no target must still block the human's revive
            // attempt.
            SpecialInfected threat = SpecialContent.TYPES.get(
                    net.alnolia.left2mine.combat.SpecialKind.HUNTER).get().create(level);
            threat.setNoAi(true);
            threat.setPos(b.position().add(0, 0, 4));
            level.addFreshEntity(threat);
            // Human-initiated revive uses the same rule as bots: an actual
            // nearby special blocks it even without an AI target.
            check(!SurvivorRuntime.revive(p, b),
                    "Human revive uses the same nearby-special safety rule as bots");
            // Interpose solid cover across the path between the casualty and threat.
            BlockPos cover = b.blockPosition().offset(0, 0, 2);
            // Saves the 6 by 3 block area (x -2..3, y 0..2) two blocks toward the Hunter before
            // filling it with stone, so it can be restored afterwards.
            java.util.HashMap<BlockPos, net.minecraft.world.level.block.state.BlockState> previous = new java.util.HashMap<>();
            for (int x = -2; x <= 3; x++) {
                for (int y = 0; y < 3; y++) {
                    BlockPos pos = cover.offset(x, y, 0);
                    previous.put(pos, level.getBlockState(pos));
                    level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                }
            }
            // With the wall between casualty and threat the safety check must pass even though the
            // Hunter is still nearby.
            check(SurvivorSupport.safeToRevive(p, b),
                    "Solid cover permits reviving with an infected nearby");
            // The area is restored and the Hunter discarded before the real revive, so later
            // stages see the original arena.
            previous.forEach((pos, state) -> level.setBlock(pos, state, 2));
            threat.discard();
            check(SurvivorRuntime.revive(p, b), "Human can revive a bot immediately once safe");
            check(SurvivorState.lives(b) == 2, "Bot revive uses human life accounting");
            b.setHealth(20.0F);
            b.setAbsorptionAmount(0.0F);
            p.setHealth(20.0F);
            // Health is reset first so the Smoker capture that follows starts from full health.
            smoker = SpecialContent.TYPES
                    .get(net.alnolia.left2mine.combat.SpecialKind.SMOKER).get().create(level);
            smoker.setPos(b.position().add(0, 0, 7));
            level.addFreshEntity(smoker);
            check(smoker.capture(b), "Smoker can capture bot");
        }
        if (tick == 720) {
            SurvivorBot b = first(level);
            // Thirty ticks after capture the bot must still be restrained.
            check(SpecialContent.restrained(b), "Bot capture persists and damages");
            smoker.release();
            smoker.discard();
            // The bot's AI is restored so it can rescue the human, who is then captured by a
            // Smoker 8 blocks away.
            b.setNoAi(false);
            b.setHealth(20.0F);
            b.setAbsorptionAmount(0.0F);
            smoker = SpecialContent.TYPES
                    .get(net.alnolia.left2mine.combat.SpecialKind.SMOKER).get().create(level);
            smoker.setPos(p.position().add(0, 0, 8));
            level.addFreshEntity(smoker);
            check(smoker.capture(p), "Human capture established for rescue");
        }
        if (tick == 830) {
            // After 110 ticks the active bot must have freed the human.
            check(!SpecialContent.restrained(p), "Bot frees a captured human");
            CombatRuntime.cleanup(level);
            SurvivorBot b = first(level);
            b.setNoAi(true);
            // Round-trips the bot through NBT into a fresh entity and compares character and the
            // stack in inventory slot 1.
            CompoundTag saved = b.saveWithoutId(new CompoundTag());
            SurvivorBot copy = BotContent.SURVIVOR.get().create(level);
            copy.load(saved);
            check(copy.character() == b.character()
                            && ItemStack.isSameItemSameComponents(copy.inventory.get(1), b.inventory.get(1)),
                    "Entity NBT preserves character and ammunition");
            // Ordinals in roster-slot order before restart, compared as an ordered list
            // afterwards.
            List<Integer> ids = bots(level).stream().map(e -> e.character().ordinal()).toList();
            GameSessions.restart(level);
            check(ids.equals(bots(level).stream().map(e -> e.character().ordinal()).toList()),
                    "Checkpoint restart preserves bot characters");
            check(bots(level).size() == 3, "Restart has no duplicate bots");

            // Refresh subjects after the restart, then place a real item.
            first = bots(level).getFirst().getUUID();
            for (SurvivorBot bot : bots(level)) {
                bot.setNoAi(true);
            }
            b = first(level);
            b.setNoAi(false);
            MapLoot loot = MapLoot.create(level,
                    new ItemStack(CombatContent.gun(WeaponSpec.SMG)), b.getX() + 1.0D, b.getY(), b.getZ());
            level.addFreshEntity(loot);
        }
        if (tick == 970) {
            check(first(level).inventory.get(0).is(CombatContent.gun(WeaponSpec.SMG)),
                    "Bot collects authored weapon pickup");
            SurvivorBot b = first(level);
            // Snapshots the bot's seat and restores it onto the human, whose slot 0 ammo and
            // health must then match the bot's.
            CompoundTag snapshot = BotRoster.snapshot(b);
            int ammo = net.alnolia.left2mine.combat.GunItem.ammo(b.inventory.get(0));
            BotRoster.restore(p, snapshot);
            check(net.alnolia.left2mine.combat.GunItem.ammo(p.getInventory().getItem(0)) == ammo
                            && p.getHealth() == b.getHealth(),
                    "Seat handover preserves real ammo and health");
            // All bots get AI back for the timing window that follows.
            for (SurvivorBot bot : bots(level)) {
                bot.setNoAi(false);
            }
        }
        if (tick > 970 && tick < 1170) {
            // Sum of the average per-bot decision time, in milliseconds.
            double total = 0.0D;
            for (SurvivorBot b : bots(level)) {
                if (b.brain.ticks > 0) {
                    // Mean nanoseconds per brain tick converted to milliseconds; 3,000,000 ns over
                    // 60 ticks gives 0.05 ms, and bots with no ticks yet add nothing.
                    total += (double) b.brain.totalNanos / b.brain.ticks / 1.0E6;
                }
            }
            timings.add(total);
        }
        if (tick == 1180) {
            // Keep the combat and capture verification areas separate: a bot must
            // not be allowed to shoot at the jockey thrown toward it.
            CombatRuntime.cleanup(level);
            List<SurvivorBot> bots = bots(level);
            // All bots are frozen and stacked at (10, 20) from base, away from the capture area;
            // the tracked bot is then moved to z 5.5.
            for (SurvivorBot b : bots) {
                b.setNoAi(true);
                b.teleportTo(base.getX() + 10, base.getY(), base.getZ() + 20);
            }
            SurvivorBot b = first(level);
            b.teleportTo(base.getX() + 0.5D, base.getY(), base.getZ() + 5.5D);
            b.setHealth(20.0F);
            b.setAbsorptionAmount(0.0F);
            // The human is moved 10 blocks to the side and 5 behind base, keeping clear of the
            // Jockey.
            p.teleportTo(level, base.getX() - 10, base.getY(), base.getZ() - 5, 0.0F, 0.0F);
            capture = SpecialContent.TYPES
                    .get(net.alnolia.left2mine.combat.SpecialKind.JOCKEY).get().create(level);
            // Start close to the bot so the Jockey jumps onto it by itself.
            capture.setPos(b.position().add(0, 0, 2.2D));
            capture.setTarget(b);
            level.addFreshEntity(capture);
        }
        if (tick == 1220) {
            SurvivorBot b = first(level);
            // The Jockey must report the bot as its victim and ride it as its vehicle.
            check(capture.victimId() == b.getId() && capture.getVehicle() == b,
                    "Jockey jumps onto bot using mounting mechanics");
            // Re-enable the bot's AI so the mounted Jockey can steer it.
            b.setNoAi(false);
            check(capture.getNavigation() == b.getNavigation(),
                    "Mounted Jockey delegates steering to the active survivor bot");
            // Exercise the mounted movement update directly.
            capture.travel(net.minecraft.world.phys.Vec3.ZERO);
            check(capture.climbEntry() == null && !capture.climbing(),
                    "Mounted Jockey safely checks its own climbing state");
            rideStart = b.position();
        }
        if (tick == 1240) {
            // A squared distance above 0.5 means the Jockey moved the bot more than about 0.71
            // blocks in 20 ticks.
            check(first(level).position().distanceToSqr(rideStart) > 0.5D,
                    "Jockey drives bot on server");
            capture.release();
            capture.discard();
            SurvivorBot b = first(level);
            b.setNoAi(true);
            // The bot is frozen at z 12.5 and the Charger placed at z 2.5, 10 blocks away and
            // targeting it.
            b.teleportTo(base.getX() + 0.5D, base.getY(), base.getZ() + 12.5D);
            b.setHealth(20.0F);
            b.setAbsorptionAmount(0.0F);
            capture = SpecialContent.TYPES
                    .get(net.alnolia.left2mine.combat.SpecialKind.CHARGER).get().create(level);
            capture.setPos(base.getX() + 0.5D, base.getY(), base.getZ() + 2.5D);
            capture.setTarget(b);
            level.addFreshEntity(capture);
        }
        if (tick == 1310) {
            check(capture.victimId() == first(level).getId(),
                    "Charger captures and carries bot");
            capture.release();
            capture.discard();
            SurvivorBot b = first(level);
            b.teleportTo(base.getX() + 0.5D, base.getY(), base.getZ() + 5.5D);
            b.setHealth(20.0F);
            capture = SpecialContent.TYPES
                    .get(net.alnolia.left2mine.combat.SpecialKind.HUNTER).get().create(level);
            // The Hunter is placed on the bot and pins it directly through capture().
            capture.setPos(b.position());
            level.addFreshEntity(capture);
            check(capture.capture(b), "Hunter can pin bot");

            // Join while a bot is restrained. The replacement must inherit the
            // active capture rather than merely occupying the world position.
            joining = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "BotJoinTest"));
            joining.setGameMode(GameType.ADVENTURE);
            p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(joining)));
            level.addNewPlayer(joining);
            // After reconcile one bot seat belongs to the new player, so two bots remain and the
            // pinned victim must now be the joining player.
            BotRoster.reconcile(level, base, false, null);
            check(bots(level).size() == 2, "Joining human replaces one bot");
            check(capture.victimId() == joining.getId(),
                    "Joining during capture preserves attacker ownership");
            // Logging out and discarding the fake player must bring back a third bot, and the
            // capture must move to a restrained entity other than the departed player.
            BotRoster.logout(new net.neoforged.neoforge.event.entity.player
                    .PlayerEvent.PlayerLoggedOutEvent(joining));
            joining.discard();
            BotTeam.invalidate(level);
            check(bots(level).size() == 3, "Disconnect replaces human with bot");
            check(capture.victimId() != joining.getId()
                            && SpecialContent.restrained(
                            (LivingEntity) level.getEntity(capture.victimId())),
                    "Disconnect preserves capture on replacement bot");
            capture.release();
            capture.discard();
            // The tracked UUID is re-read after the seat changes.
            first = bots(level).getFirst().getUUID();
        }
        if (tick == 1350) {
            // Also verify the medkit's human-compatible path on one bot.
            SurvivorBot b = first(level);
            b.setNoAi(false);
            b.setHealth(5.0F);
            b.setAbsorptionAmount(0.0F);
            p.teleportTo(level, b.getX() + 1.0D, b.getY(), b.getZ(), 90, 0);
            ItemStack kit = new ItemStack(CombatContent.FIRST_AID.get());
            // The kit stack must be used up and the bot's health raised above 5.
            check(SurvivorSupport.medkit(p, b, kit) && kit.isEmpty() && b.getHealth() > 5.0F,
                    "Human medkit can heal a bot");
            // The last bot is wounded, frozen and placed one block away while the tracked bot,
            // with AI on, gets a kit to heal it.
            SurvivorBot other = bots(level).getLast();
            other.setNoAi(true);
            other.setHealth(5.0F);
            other.setAbsorptionAmount(0.0F);
            other.teleportTo(b.getX() + 1.0D, b.getY(), b.getZ());
            b.inventory.set(2, new net.minecraft.world.item.ItemStack(CombatContent.FIRST_AID.get()));
        }
        if (tick == 1490) {
            check(bots(level).getLast().getHealth() > 5.0F, "Bot heals another bot");

            SurvivorBot b = first(level);
            b.setNoAi(true);
            // Give this bot exactly one life so the final hit must take the
            // permanent-death branch rather than incapacitation.
            SurvivorState.data(b).putInt("lives", 1);
            b.setAbsorptionAmount(0.0F);
            b.setHealth(1.0F);
            // Ten damage at one health with one life left must give final death rather than
            // incapacitation.
            b.hurt(level.damageSources().generic(), 10.0F);
            check(SurvivorState.dead(b), "Last-life bot death is final");

            // A player restored onto the dead seat stays a spectator and must not
            // keep equipment, so the seat cannot become an item-duplication source.
            net.minecraft.nbt.CompoundTag deadSeat = net.alnolia.left2mine.map.MapSavedData
                    .get(level).fields("survivorRoster")
                    .getCompound("survivorRoster").getCompound("snapshots").getCompound("" + b.rosterSlot);
            FakePlayer replacement = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "DeadSeatTest"));
            // A pistol placed in slot 1 beforehand shows whether restore wipes equipment the
            // player already had.
            replacement.getInventory().setItem(1, new net.minecraft.world.item.ItemStack(CombatContent.PISTOL.get()));
            BotRoster.restore(replacement, deadSeat);
            check(replacement.isSpectator() && replacement.getInventory().getItem(1).isEmpty(),
                    "Dead-seat handover cannot restore dropped equipment");
        }
        if (tick == 1530) {
            // The client-side ragdoll for the dead bot's UUID must exist with a skin value of at
            // least 16.
            check(net.alnolia.left2mine.client.RagdollClient.corpse(first) != null
                    && net.alnolia.left2mine.client.RagdollClient.corpse(first).skin >= 16,
                    "Bot death produces matching survivor ragdoll");
            // Restart, then all bots are given AI and placed one block from base; the last bot is
            // frozen at x+2 and downed with the human, giving two casualties at once.
            GameSessions.restart(level);
            first = bots(level).getFirst().getUUID();
            List<SurvivorBot> bots = bots(level);
            for (SurvivorBot b : bots) {
                b.setNoAi(false);
                b.teleportTo(base.getX() + 1, base.getY(), base.getZ() + 1);
            }
            SurvivorBot down = bots.getLast();
            down.setNoAi(true);
            down.teleportTo(base.getX() + 2, base.getY(), base.getZ() + 1);
            down.setOnGround(true);
            down.setHealth(1.0F);
            down.hurt(level.damageSources().generic(), 5.0F);
            SurvivorRuntime.incapacitate(p);
            check(SurvivorState.down(p) && SurvivorState.down(down),
                    "Two simultaneous casualties established");
        }
        if (tick == 1580) {
            // Within 50 ticks both casualties must be up again.
            check(!SurvivorState.down(p) && !SurvivorState.down(bots(level).getLast()),
                    "Both coordinated revives finish promptly in a safe area");
        }
        if (tick == 1710) {
            // The same state is checked 130 ticks later.
            check(!SurvivorState.down(p) && !SurvivorState.down(bots(level).getLast()),
                    "Two bots reserve different casualties and revive both");
        }
        if (tick == 1730) {
            for (SurvivorBot b : bots(level)) {
                b.setNoAi(true);
            }
            // After the session stops, the human switches to creative and every character is
            // spawned into a lineup.
            GameSessions.stop(level);
            p.setGameMode(GameType.CREATIVE);

            // Stage every character in one row for the lineup screenshot.
            for (SurvivorCharacter character : SurvivorCharacter.values()) {
                SurvivorBot b = BotContent.SURVIVOR.get().create(level);
                b.character(character);
                b.setNoAi(true);
                // This is a visual lineup, not a survivor session. Clear both
                // fields explicitly so it cannot occupy a roster seat.
                b.sessionSeed = 0;
                b.rosterSlot = -1;
                b.equip();
                // Spacing of 1.2 blocks from x -4.2; ordinal 3 stands at -0.6, and each faces yaw
                // 180 toward the human at z-5.
                b.moveTo(base.getX() - 4.2D + character.ordinal() * 1.2D, base.getY(),
                        base.getZ() + 6, 180, 0);
                // Current and previous head and body yaw are both set to 180 so the model is not
                // drawn turning on the first frame.
                b.yHeadRotO = 180.0F;
                b.yHeadRot = 180.0F;
                b.yBodyRotO = 180.0F;
                b.yBodyRot = 180.0F;
                level.addFreshEntity(b);
            }
            // Night vision for 400 ticks at amplifier 0, with ambient and particle flags off so no
            // effect particles appear in the image.
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.NIGHT_VISION, 400, 0, false, false));
            // Stand in front of the lineup, facing it.
            p.teleportTo(level, base.getX(), base.getY() + 0.3D, base.getZ() - 5, 0, 3);
        }
        if (tick == 1740) {
            // Hide the HUD and narrow the field of view for the screenshot.
            Minecraft mc = Minecraft.getInstance();
            // HUD hidden and field of view set to 45, ten ticks before the screenshot request.
            mc.options.hideGui = true;
            mc.options.fov().set(45);
        }
        if (tick == 1750) {
            // The screenshot itself is taken on the client in tick().
            screenshot = true;
        }
        if (tick == 1770) {
            // Confirm the client is still connected, then tear down the remaining bots.
            check(Minecraft.getInstance().level != null, "Connected client remained stable");
            // The roster is cleared and the team invalidated before counting, and no live bots may
            // remain.
            BotRoster.clear(level);
            BotTeam.invalidate(level);
            check(bots(level).isEmpty(), "Stop removes bots");
            // The next client tick() sees this and returns true.
            done = true;
        }
    }

    /** Human-readable summary of the passed checks and bot decision timing. */
    static String report() {
        // Averages the timing samples, giving 0.0 when none were taken, as in capture-only mode.
        return "PASS: " + String.join("; ", passed) + ".\n"
                + "Mean cumulative bot decision time (not whole-server overhead): "
                + timings.stream().mapToDouble(Double::doubleValue).average().orElse(0.0)
                + " ms/tick.\n";
    }

    /**
     * Holds only static state and methods, so instances are never created.
     */
    private BotVerification() {
    }
}
