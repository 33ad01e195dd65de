/*
 * Runs a scripted series of survivor-bot scenarios on the server overworld, where each scenario
 * starts and is checked at a fixed tick number. It begins only after the client polls tick() and
 * only when the left2mine.botReliabilityOnly system property is true. The client side records the
 * local player's UUID and watches rendered bots for crouching. The server handler advances a
 * shared counter and passes it to run(), and the phases reuse static fields such as bot, enemy and
 * shotsAtStart. Each check appends a PASS or FAIL line to results, and report() folds them into
 * one verdict; a server exception is stored and rethrown by the next client poll.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.TongueGeometry;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Client automation for bot reliability scenarios: sustained firing across
 * magazines, firing while moving, shooting around teammates, pistol fallback,
 * restraint and incapacitation recovery, tongue rescue, shove recovery and
 * crouching/tap-fire behaviour.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotReliabilityVerification {
    /**
     * Set only by the client's tick(); the server handler does nothing until then, so the player
     * UUID is known before any lookup.
     */
    private static boolean started;
    /**
     * done and failure are written by the server tick handler and read by the client's tick(),
     * hence volatile.
     */
    private static volatile boolean done;
    private static volatile String failure;
    private static UUID player;
    /**
     * ticks counts only handler calls that reach run(), not game time, so a tick with no player
     * does not advance the script; reloads counts rising edges of the reload timer.
     */
    private static int ticks, shotsAtStart, reloads, lastReload;
    /**
     * Centre of the block at y 160 in the player's column; every bot, enemy and player position
     * below is an offset from it.
     */
    private static Vec3 base;
    private static SurvivorBot bot, blocker;
    private static CommonInfected enemy;
    private static SpecialInfected smoker;
    private static final List<SurvivorBot> shoveTeam = new ArrayList<>();
    /**
     * Per-teammate baselines: shots at the moment of the shove, plus the last shot count and the
     * tick of the last observed shot, used for pacing.
     */
    private static final Map<UUID, Integer> shoveShots = new HashMap<>();
    private static final Map<UUID, Integer> lastShotTick = new HashMap<>();
    private static final Map<UUID, Integer> lastShots = new HashMap<>();
    /**
     * Stays at Integer.MAX_VALUE if no teammate fires twice in the window, which then fails the
     * pacing check because it is not below 20.
     */
    private static int minimumPistolGap = Integer.MAX_VALUE;
    /**
     * Samples are taken once per teammate per tick, so three teammates add three samples each
     * tick.
     */
    private static int crouchSamples, tapSamples, burstSamples, standingSamples;
    /**
     * crouchSpreadCorrect starts true and is only ANDed with stationary crouched samples, so it
     * stays true if none occur; clientSawCrouch is set on the client thread.
     */
    private static boolean crouchSpreadCorrect = true, clientSawCrouch;
    private static final List<String> results = new ArrayList<>();

    /** Polled from the client; returns true once all scenarios have finished. */
    static boolean tick() {
        // Rethrowing here surfaces a server-side failure to whatever polls tick().
        if (failure != null) throw new IllegalStateException(failure);
        if (!started) {
            player = Minecraft.getInstance().player.getUUID();
            started = true;
        }
        // Any crouching SurvivorBot in the client's render list proves the crouch pose was
        // synchronised to the client.
        for (var entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (entity instanceof SurvivorBot b && b.isCrouching()) clientSawCrouch = true;
        }
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Each guard stops the script: property unset, client not yet started, finished, or
        // already failed.
        if (!Boolean.getBoolean("left2mine.botReliabilityOnly") || !started || done || failure != null) return;
        // Restricting to the overworld's post-tick makes run() advance once per server tick even
        // when several levels tick.
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        var p = level.getServer().getPlayerList().getPlayer(player);
        // If the player is not found, the tick is skipped without incrementing ticks, so the
        // script pauses instead of skipping phases.
        if (p == null) return;
        try {
            // Pre-increment makes the first call t == 1, which is the setup phase.
            run(level, p, ++ticks);
        } catch (Throwable e) {
            // Catching Throwable records assertion errors and runtime errors alike; later ticks
            // then return early because failure is non-null.
            failure = "Reliability tick " + ticks + ": " + e;
            e.printStackTrace();
        }
    }

    private static void check(boolean value, String description) {
        // The main bot's diagnostics are appended even when the check concerns a teammate.
        results.add((value ? "PASS: " : "FAIL: ") + description + " | " + bot.brain.diagnostics());
    }

    private static boolean upright() {
        // Swimming or any other pose counts as not upright; the scenarios use the swimming pose as
        // the restrained crawl.
        return bot.getPose() == Pose.STANDING || bot.getPose() == Pose.CROUCHING;
    }

    private static void place(ServerPlayer p, double x, double z) {
        // Puts the player at base height with yaw and pitch zero, offset x and z from base.
        p.teleportTo(p.serverLevel(), base.x + x, base.y, base.z + z, 0f, 0f);
    }

    private static void resetPosition() {
        bot.teleportTo(base.x, base.y, base.z);
        bot.setDeltaMovement(Vec3.ZERO);
        bot.setYRot(0f);
        bot.setXRot(0f);
        bot.getNavigation().stop();
        // Stops navigation and cancels the brain's current action so a path or action from the
        // previous phase does not carry into the next.
        bot.brain.cancel();
    }

    /**
     * Clears slot 0 first so an old primary does not remain when the spec's slot differs. The
     * edited state tag is stored back as custom data so the ammo and reserve values reach the
     * stack. For example, weapon(SMG, 4, 110) gives a 4-round magazine with 110 in reserve.
     */
    private static void weapon(WeaponSpec type, int ammo, int reserve) {
        bot.inventory.set(0, ItemStack.EMPTY);
        ItemStack stack = new ItemStack(CombatContent.gun(type));
        GunItem.initialize(stack);
        CompoundTag data = GunItem.state(stack);
        data.putInt("ammo", ammo);
        data.putInt("storage", reserve);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        bot.inventory.set(type.slot(), stack);
        SurvivorActor.select(bot, type.slot());
    }

    private static void run(ServerLevel level, ServerPlayer p, int t) {
        if (t == 1) {
            // Ends any running session before rebuilding the arena and roster.
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            base = p.blockPosition().atY(160).getBottomCenter();
            // Builds a 29 by 64 floor (x -14..14, z -18..45): stone one block below base with six
            // blocks of air above; flag 2 sends the changes to clients.
            for (int x = -14; x <= 14; x++) for (int z = -18; z <= 45; z++) {
                var pos = BlockPos.containing(base).offset(x, 0, z);
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 6; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE);
            // An invulnerable adventure-mode player can stand in range without interfering or
            // dying.
            p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
            place(p, 0, -3);
            // Marks the map as in game with difficulty 2 so the bot runs its match behaviour.
            MapSavedData.get(level).edit(tag -> { tag.putBoolean("inGame", true); tag.putInt("difficulty", 2); });
            bot = BotContent.SURVIVOR.get().create(level);
            bot.character(SurvivorCharacter.ELLIS);
            bot.rosterSlot = 0;
            bot.equip();
            bot.setInvulnerable(true);
            bot.setPos(base);
            level.addFreshEntity(bot);
            enemy = new CommonInfected(CombatContent.COMMON.get(), level);
            // A frozen, invulnerable infected serves as a fixed target that later phases only
            // move.
            enemy.setNoAi(true);
            enemy.setInvulnerable(true);
            enemy.setPos(base.add(0, 0, 8));
            level.addFreshEntity(enemy);
            // A 4-round magazine forces a reload almost at once, so the window up to tick 360 can
            // see several reloads.
            weapon(WeaponSpec.SMG, 4, 110);
        }

        if (t < 360) {
            int reload = GunItem.reloadTicks(bot.getMainHandItem());
            // Counts only the transition from zero to a positive reload timer, so one reload
            // lasting many ticks counts once.
            if (reload > 0 && lastReload == 0) reloads++;
            lastReload = reload;
        }
        if (t == 360) {
            check(bot.brain.shots() > 60 && reloads >= 2,
                    "Sustained SMG fire crosses multiple magazines (shots=" + bot.brain.shots() + ", reloads=" + reloads + ")");
        }

        if (t == 400) {
            resetPosition();
            // The player goes 35 blocks ahead and the enemy 10 blocks to the side, so the bot has
            // to follow while aiming off its path.
            place(p, 0, 35);
            enemy.setPos(base.add(10, 0, 8));
            weapon(WeaponSpec.SMG, 50, 100);
            shotsAtStart = bot.brain.shots();
        }
        if (t == 480) {
            // A squared distance above 9.0 means the bot moved more than 3 blocks from base.
            check(bot.brain.shots() > shotsAtStart + 3 && bot.position().distanceToSqr(base) > 9.0,
                    "Can keep firing while following with target off to the side (new shots=" + (bot.brain.shots() - shotsAtStart) + ")");
        }

        if (t == 500) {
            resetPosition();
            place(p, 0, -3);
            enemy.setPos(base.add(0, 0, 12));
            weapon(WeaponSpec.SMG, 50, 100);
            shotsAtStart = bot.brain.shots();
            blocker = BotContent.SURVIVOR.get().create(level);
            blocker.character(SurvivorCharacter.NICK);
            blocker.setNoAi(true);
            // The frozen teammate stands at z 3, directly between the bot at z 0 and the enemy at
            // z 12.
            blocker.setPos(base.add(0, 0, 3));
            level.addFreshEntity(blocker);
        }
        if (t == 620) {
            check(bot.brain.shots() > shotsAtStart + 3, "Finds a clear shot around a stationary teammate (new shots=" + (bot.brain.shots() - shotsAtStart) + ")");
            blocker.discard();
        }

        if (t == 640) {
            resetPosition();
            place(p, 0, -3);
            // An empty SMG with no reserve and a 2-round pistol in slot 1 means more than 6 new
            // shots needs pistol reloads.
            weapon(WeaponSpec.SMG, 0, 0);
            ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
            GunItem.initialize(pistol);
            CompoundTag tag = GunItem.state(pistol);
            tag.putInt("ammo", 2);
            pistol.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            bot.inventory.set(1, pistol);
            shotsAtStart = bot.brain.shots();
        }
        if (t == 760) {
            check(bot.selected == 1 && bot.brain.shots() > shotsAtStart + 6,
                    "Empty primary falls back to a deliberately paced pistol and reloads it (new shots=" + (bot.brain.shots() - shotsAtStart) + ")");
        }

        if (t == 780) {
            resetPosition();
            place(p, 8, -3);
            smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
            smoker.setPos(base.add(0, 0, 7));
            level.addFreshEntity(smoker);
            // The capture is forced directly so the phase does not depend on the Smoker's own
            // targeting.
            if (!smoker.capture(bot)) throw new IllegalStateException("Could not establish Smoker capture");
        }
        if (t == 810) {
            check(SpecialContent.restrained(bot), "A genuine Smoker capture stays owned");
            // The voice_down value must lie in the future relative to the current game time.
            check(bot.getPersistentData().getLong("voice_down") > level.getGameTime(), "Captured bot calls for help");
        }
        if (t == 820) {
            smoker.discard();
            resetPosition();
            place(p, 0, -3);
            shotsAtStart = bot.brain.shots();
        }
        if (t == 850) {
            check(!SpecialContent.restrained(bot) && upright() && bot.brain.shots() > shotsAtStart,
                    "Removing captor restores upright movement and firing");
        }

        if (t == 860) {
            bot.setInvulnerable(false);
            bot.setAbsorptionAmount(0f);
            // One health plus 5 generic damage should incapacitate the bot; invulnerableTime is
            // zeroed so the hit is not dropped by the damage cooldown, and invulnerability is
            // restored afterwards.
            bot.setHealth(1f);
            bot.setOnGround(true);
            bot.invulnerableTime = 0;
            bot.hurt(level.damageSources().generic(), 5f);
            bot.setInvulnerable(true);
        }
        if (t == 870) check(SurvivorState.down(bot), "Genuine incapacitation remains down until revived");

        if (t == 880) {
            place(p, 1, 0);
            // The player is placed one block from the bot before reviving, then moved back.
            if (!SurvivorRuntime.revive(p, bot)) throw new IllegalStateException("Could not revive bot");
            place(p, 0, -3);
            shotsAtStart = bot.brain.shots();
        }
        if (t == 950) {
            check(!SurvivorState.down(bot) && upright() && bot.brain.shots() > shotsAtStart,
                    "Reviving restores upright movement and firing after an outstanding reload completes");
        }

        if (t == 960) {
            // Simulates a save taken mid-capture: swimming pose and a 10-tick SMOKED effect with
            // no Smoker. The bot is saved, discarded and recreated from that tag, and the bot
            // field now points at the new entity for all later phases.
            bot.setPose(Pose.SWIMMING);
            bot.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 10, 0, true, false));
            var saved = bot.saveWithoutId(new CompoundTag());
            bot.discard();
            bot = BotContent.SURVIVOR.get().create(level);
            bot.load(saved);
            level.addFreshEntity(bot);
            shotsAtStart = bot.brain.shots();
        }
        if (t == 1010) {
            check(!SpecialContent.restrained(bot) && upright() && bot.brain.shots() > shotsAtStart,
                    "Reloaded orphan restraint recovers without a permanent crawling pose");
        }

        if (t == 1020) {
            resetPosition();
            place(p, 6, -3);
            smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
            smoker.setPos(base.add(0, 0, 7));
            smoker.setNoAi(true);
            level.addFreshEntity(smoker);
            if (!smoker.capture(bot)) throw new IllegalStateException("Could not establish tongue rescue fixture");
        }
        if (t == 1022) {
            // Midpoint of the tongue, halfway between the Smoker's eye and its attachment point on
            // the bot.
            Vec3 midpoint = smoker.getEyePosition().lerp(TongueGeometry.attachment(smoker, bot, 1f), 0.5);
            SurvivorBot ally = BotContent.SURVIVOR.get().create(level);
            ally.setNoAi(true);
            ally.equip();
            ally.setPos(base.add(4, 0, 0));
            level.addFreshEntity(ally);
            // The ray starts 3 blocks to the -x side of the midpoint and runs 6 blocks along +x,
            // crossing the tongue. Fired by a bot ally, it should report no tongue hit and end
            // beyond the midpoint.
            var botBullet = Hitscan.trace(ally, GunItem.spec(ally.getMainHandItem()), midpoint.add(-3, 0, 0), new Vec3(6, 0, 0));
            check(smoker.victimId() == bot.getId() && !botBullet.tongue() && botBullet.end().x > midpoint.x,
                    "Bot bullet passes through a Smoker tongue without severing the capture");
            ally.discard();

            // The same ray fired by the player must report a tongue hit and leave the Smoker with
            // a negative victim id.
            var bullet = Hitscan.trace(p, GunItem.spec(p.getMainHandItem()), midpoint.add(-3, 0, 0), new Vec3(6, 0, 0));
            check(smoker.victimId() < 0 && !SpecialContent.restrained(bot) && bullet.tongue(),
                    "Human ally can shoot the thin tongue to rescue a bot");
            smoker.discard();
        }
        if (t == 1040) {
            bot.setPose(Pose.SWIMMING);
            // The 200-tick effect far outlasts the 60 ticks until the check, so recovery cannot
            // come from the effect simply expiring.
            bot.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 200, 0, true, false));
            shotsAtStart = bot.brain.shots();
        }
        if (t == 1100) {
            check(!SpecialContent.restrained(bot) && upright() && bot.brain.shots() > shotsAtStart,
                    "Live orphan capture clears its effect and pose without waiting indefinitely");
        }

        if (t == 1110) {
            resetPosition();
            place(p, 0, -3);
            enemy.setPos(base.add(0, 0, 12));
            bot.rosterSlot = 0;
            shoveTeam.add(bot);
            // Teammates take roster slots 1 and 3 and stand at x +3 and x -3, three blocks behind
            // base.
            for (int slot : new int[] {1, 3}) {
                var teammate = BotContent.SURVIVOR.get().create(level);
                teammate.character(slot == 1 ? SurvivorCharacter.NICK : SurvivorCharacter.ROCHELLE);
                teammate.rosterSlot = slot;
                teammate.equip();
                teammate.setInvulnerable(true);
                teammate.setPos(base.add(slot == 1 ? 3 : -3, 0, -3));
                level.addFreshEntity(teammate);
                shoveTeam.add(teammate);
            }
            for (SurvivorBot teammate : shoveTeam) {
                teammate.inventory.set(0, ItemStack.EMPTY);
                ItemStack pistol = new ItemStack(CombatContent.PISTOL.get());
                GunItem.initialize(pistol);
                CompoundTag tag = GunItem.state(pistol);
                tag.putInt("ammo", 3);
                pistol.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                teammate.inventory.set(1, pistol);
                SurvivorActor.select(teammate, 1);
                // Each teammate gets a 3-round pistol and must start a shove; its shot count is
                // recorded as the baseline for the resume check.
                if (!GunItem.act(teammate, GunAction.SHOVE)) throw new IllegalStateException("Could not start shove: " + teammate.brain.diagnostics());
                shoveShots.put(teammate.getUUID(), teammate.brain.shots());
            }
        }
        if (t == 1125) {
            // 15 ticks after the shove starts, no teammate should still be swinging.
            for (SurvivorBot teammate : shoveTeam)
                check(!teammate.swinging, teammate.character() + " finishes a real shove animation: " + teammate.brain.diagnostics());
        }
        if (t > 1110 && t <= 1340) {
            for (SurvivorBot teammate : shoveTeam) {
                int count = teammate.brain.shots();
                UUID id = teammate.getUUID();
                // getOrDefault with the current count makes the first sample register no shot. A
                // gap is measured between ticks where the count rose: shots seen at ticks 1200 and
                // 1208 give a gap of 8.
                if (count > lastShots.getOrDefault(id, count)) {
                    if (lastShotTick.containsKey(id)) minimumPistolGap = Math.min(minimumPistolGap, t - lastShotTick.get(id));
                    lastShotTick.put(id, t);
                }
                lastShots.put(id, count);
            }
        }
        if (t == 1340) {
            for (SurvivorBot teammate : shoveTeam) {
                // More than 15 new shots from 3-round pistols means each teammate also reloaded.
                check(teammate.brain.shots() > shoveShots.get(teammate.getUUID()) + 15,
                        teammate.character() + " resumes sustained fire and reloads after shoving without an AI reset: " + teammate.brain.diagnostics());
            }
            // The minimum gap must lie in [5, 20) ticks.
            check(minimumPistolGap >= 5 && minimumPistolGap < 20,
                    "Pistol trigger gaps respect slower pacing (minimum " + minimumPistolGap + " ticks)");
        }

        if (t == 1350) {
            enemy.setPos(base.add(0, 0, 20));
            for (SurvivorBot teammate : shoveTeam) {
                ItemStack gun = new ItemStack(CombatContent.gun(WeaponSpec.SMG));
                GunItem.initialize(gun);
                teammate.inventory.set(0, gun);
                SurvivorActor.select(teammate, 0);
                // Seeding by roster slot (71, 72 and 74 for slots 0, 1 and 3) makes the crouch and
                // tap-fire choices repeatable.
                teammate.getRandom().setSeed(71L + teammate.rosterSlot);
            }
        }
        if (t > 1350 && t < 1950) {
            for (SurvivorBot teammate : shoveTeam) {
                if (teammate.isCrouching()) {
                    crouchSamples++;
                    // Spread is compared only when on the ground and nearly still (horizontal
                    // speed squared at most 0.0001), so movement does not change the expected duck
                    // spread.
                    if (teammate.onGround() && teammate.getDeltaMovement().horizontalDistanceSqr() <= 0.0001) {
                        crouchSpreadCorrect &= Math.abs(GunItem.targetSpread(teammate)
                                - GunItem.spec(teammate.getMainHandItem()).handling.duckSpread()) < 0.01;
                    }
                } else standingSamples++;
                if (teammate.brain.tapFiring()) tapSamples++;
                else burstSamples++;
            }
        }
        if (t == 1950) {
            check(crouchSamples > 0 && standingSamples > crouchSamples && clientSawCrouch,
                    "Occasional crouching reaches the client; standing remains the usual posture (crouched=" + crouchSamples + ", standing=" + standingSamples + ")");
            check(crouchSpreadCorrect, "Crouching applies the same 0.7 spread multiplier as player weapons");
            check(tapSamples > 0 && burstSamples > tapSamples, "Distant automatic fire mixes tap sequences with ordinary bursts (tap=" + tapSamples + ", burst=" + burstSamples + ")");
            // The main bot stays for the final close-range phase; the other teammates are removed.
            for (SurvivorBot teammate : shoveTeam) if (teammate != bot) teammate.discard();
        }

        if (t == 1960) {
            resetPosition();
            place(p, 0, -3);
            weapon(WeaponSpec.SMG, 50, 100);
            shotsAtStart = bot.brain.shots();
        }
        if (t >= 1960 && t < 2080) {
            // The enemy is re-pinned 1.2 blocks in +z of the bot every tick so it stays within
            // shove range.
            enemy.setPos(bot.position().add(0, 0, 1.2));
            enemy.setDeltaMovement(Vec3.ZERO);
        }
        if (t == 2080) {
            check(!bot.isCrouching() && bot.brain.shots() > shotsAtStart + 5,
                    "Close-range shoves still leave time to shoot; bot stands when threatened");
            // Clears bots and combat state and stops the session before marking the run done.
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            GameSessions.stop(level);
            done = true;
        }
    }

    static String report() {
        // A single FAIL line makes the whole report FAIL; an empty result list reports PASS.
        return (results.stream().anyMatch(s -> s.startsWith("FAIL")) ? "FAIL" : "PASS")
                + " — bot reliability scenarios\n" + String.join("\n", results) + "\n";
    }

    private BotReliabilityVerification() {}
}
