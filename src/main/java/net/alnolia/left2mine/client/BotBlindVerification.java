/*
 * Drives a staged check on the integrated server that a survivor bot under the bile effect stops
 * ranged fire, shoves nearby specials, drops a queued SCAR burst, and lands fewer SMG hits on
 * specials while they leap or charge. Each call to tick hands at most one step to the server
 * thread through server, which keeps pending set until that step has run. The phase and started
 * fields choose and time the step, and static fields carry the bot, enemy and counters between
 * steps. check records passing messages for report, and a failing check becomes failure text that
 * the next tick rethrows.
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/**
 * Verifies on the real server that a biled bot stops distant fire, shoves close enemies,
 * cancels queued SCAR bursts, and hits leaping or charging specials less often with an SMG.
 */
final class BotBlindVerification {
    /**
     * Specials cycled through by phases 9 and 10, indexed by kindIndex, so this order is also the
     * order of their lines in report.
     */
    private static final SpecialKind[] kinds = {
            SpecialKind.HUNTER, SpecialKind.CHARGER, SpecialKind.JOCKEY
    };

    /**
     * These three are volatile because the server thread writes them and tick reads them on the
     * client thread.
     */
    private static volatile boolean pending;
    private static volatile boolean finished;
    private static volatile String failure;
    /**
     * Runs 0 to 8, with 20 slotted between 2 and 3, then 9 and 10; next only increments, so phases
     * 2 and 20 set their successor by hand.
     */
    private static int phase;
    /**
     * Counts tick calls made while a step is still pending; more than 600 of them in a row is
     * reported as a timeout.
     */
    private static int waiting;
    /**
     * Holds the bot's shot total at the last snapshot, except in phases 7 and 8, where it holds
     * the gun's ammo count instead.
     */
    private static int shots;
    private static int shoves;
    private static int kindIndex;
    private static int shotCount;
    private static int hitCount;
    /**
     * Hit count from phase 9, against which phase 10 is judged.
     */
    private static int baselineHits;
    /**
     * Game time when the current phase began; each step measures its wait from here.
     */
    private static long started;
    /**
     * Enemy health at the previous step, so a drop shows that the last shots hit.
     */
    private static float health;
    /**
     * Arena centre at Y 180; bot, enemies and player are all placed relative to it.
     */
    private static Vec3 base;
    private static SurvivorBot bot;
    private static SpecialInfected enemy;
    private static final List<String> checks = new ArrayList<>();

    /**
     * Returns true only once every phase has passed, and false while a step is pending or another
     * step was just queued. It throws if a server step failed or timed out.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Blind bot server timeout");
            return false;
        }
        waiting = 0;
        if (finished) return true;
        // Gives the local player 80 ticks in the world before the first step is queued.
        if (Minecraft.getInstance().player.tickCount < 80) return false;

        server(p -> {
            // Server ticks since the current phase started.
            long time = p.level().getGameTime() - started;
            switch (phase) {
                case 0 -> {
                    setup(p);
                    freshBot(p, WeaponSpec.SMG);
                    enemy(p, SpecialKind.HUNTER, 8.0D);
                    next(p);
                }
                case 1 -> {
                    if (time < 100) return;
                    // Baseline: an unbiled bot should fire more than 8 shots within 100 ticks at a
                    // Hunter 8 blocks ahead.
                    check(bot.brain.shots() > 8, "Ordinary bot fires at an eight-block enemy");
                    shots = bot.brain.shots();
                    bile();
                    // Moves the Hunter to the bot's side, 8 blocks along +X, while the bot still
                    // faces -Z.
                    enemy.setPos(base.add(8.0D, 0.0D, 0.0D));
                    next(p);
                }
                case 2 -> {
                    if (time < 100) return;
                    check(bot.brain.shots() == shots,
                            "Applying bile immediately stops distant shots");
                    // A yaw of -90 faces +X, where the Hunter now stands, so a wrapped difference
                    // over 45 degrees means the bot did not turn toward it.
                    check(Math.abs(Mth.wrapDegrees(bot.getYRot() + 90.0F)) > 45.0F
                            && !bot.brain.diagnostics().contains("#" + enemy.getId()),
                            "Blind bot drops its old enemy instead of tracking it sideways");
                    enemy.discard();
                    enemy(p, SpecialKind.TANK, 8.0D);
                    // Round-trips the Tank's save data to set its Attacking flag, which puts it in
                    // the angry state this phase needs.
                    CompoundTag state = new CompoundTag();
                    enemy.addAdditionalSaveData(state);
                    state.putBoolean("Attacking", true);
                    enemy.readAdditionalSaveData(state);
                    // Set directly because next would give 3 and skip the Tank check.
                    phase = 20;
                    started = p.level().getGameTime();
                }
                case 20 -> {
                    if (time < 60) return;
                    check(bot.brain.shots() == shots
                                    && !bot.action().equals("retreat")
                                    && !bot.brain.diagnostics().contains("#" + enemy.getId()),
                            "An angry distant Tank cannot bypass blinded perception through the retreat branch");
                    enemy.discard();
                    enemy(p, SpecialKind.HUNTER, 2.6D);
                    phase = 3;
                    started = p.level().getGameTime();
                }
                case 3 -> {
                    if (time < 100) return;
                    check(bot.brain.shots() == shots,
                            "A visible enemy at 2.6 blocks still cannot be shot while biled");
                    // Puts the Hunter 1.4 blocks ahead, within shove reach, and records the shove
                    // penalty so later rises can be counted as shoves.
                    enemy.setPos(base.add(0.0D, 0.0D, -1.4D));
                    shoves = ShoveRules.penalty(bot);
                    next(p);
                }
                case 4 -> {
                    // Each rise in the penalty counts as one shove; the Hunter is stopped and put
                    // back so the next shove has the same target at the same range.
                    if (ShoveRules.penalty(bot) > shoves) {
                        shoves = ShoveRules.penalty(bot);
                        enemy.setDeltaMovement(Vec3.ZERO);
                        enemy.setPos(base.add(0.0D, 0.0D, -1.4D));
                    }
                    if (time < 100) return;
                    check(shoves >= 3, "Blind bot uses repeated real shoves against a nearby Hunter ("
                            + shoves + ")");
                    // Up to two shots are tolerated during the 100 ticks of shoving.
                    check(bot.brain.shots() - shots <= 2,
                            "Shoves take priority over gunfire while blind");
                    enemy.discard();
                    enemy(p, SpecialKind.CHARGER, 1.8D);
                    shots = bot.brain.shots();
                    next(p);
                }
                case 5 -> {
                    if (time < 240) return;
                    // 240 ticks is 12 seconds at 20 ticks per second; between 1 and 6 shots
                    // passes, so 0 or 7 fails.
                    int closeShots = bot.brain.shots() - shots;
                    check(closeShots > 0 && closeShots <= 6,
                            "Blind bot only attempts occasional point-blank shots at an unshoveable Charger ("
                                    + closeShots + " in 12 seconds)");
                    // Ending bile and moving the Charger 8 blocks away tests that normal ranged
                    // fire comes back.
                    bot.removeEffect(SpecialContent.BILE);
                    enemy.setPos(base.add(0.0D, 0.0D, -8.0D));
                    shots = bot.brain.shots();
                    next(p);
                }
                case 6 -> {
                    if (time < 100) return;
                    check(bot.brain.shots() - shots > 8,
                            "Normal distant gunfire returns when bile ends");
                    enemy.discard();
                    freshBot(p, WeaponSpec.COMBAT_RIFLE);
                    enemy(p, SpecialKind.HUNTER, 8.0D);
                    next(p);
                }
                case 7 -> {
                    // Waits until the SCAR's item state shows queued burst rounds, then records
                    // its ammo and applies bile at that moment.
                    if (GunItem.state(bot.getMainHandItem()).getInt("burstRounds") > 0) {
                        shots = GunItem.ammo(bot.getMainHandItem());
                        bile();
                        next(p);
                    } else if (time > 100) {
                        check(false, "SCAR should start a real queued burst before bile");
                    }
                }
                case 8 -> {
                    if (time < 10) return;
                    // Ten ticks later the ammo must be unchanged and no burst rounds left, meaning
                    // the queued rounds never fired.
                    check(GunItem.ammo(bot.getMainHandItem()) == shots
                                    && GunItem.state(bot.getMainHandItem()).getInt("burstRounds") == 0,
                            "Bile cancels queued accurate SCAR rounds before their next inventory tick");
                    enemy.discard();
                    freshBot(p, WeaponSpec.SMG);
                    enemy(p, kinds[kindIndex], 10.0D);
                    shotCount = 0;
                    hitCount = 0;
                    shots = 0;
                    health = enemy.getHealth();
                    next(p);
                }
                // Phase 9 measures ordinary hits and phase 10 hits during the special's action,
                // both over at least 60 shots at 10 blocks.
                case 9, 10 -> {
                    int fired = bot.brain.shots() - shots;
                    if (fired > 0) {
                        shotCount += fired;
                        // A step counts as at most one hit, however many rounds it fired, so
                        // hitCount counts steps in which the enemy lost health.
                        if (enemy.getHealth() < health) hitCount++;
                    }
                    shots = bot.brain.shots();
                    health = enemy.getHealth();
                    if (shotCount >= 60) {
                        if (phase == 9) {
                            baselineHits = hitCount;
                            // At least 30 hit steps are needed over the shots counted, which is at
                            // least 60.
                            check(baselineHits >= 30, kinds[kindIndex]
                                    + " ordinary-state baseline: " + baselineHits + " hits / "
                                    + shotCount + " shots");
                            // Starts the special's action with argument 2 and restarts the counts
                            // for phase 10.
                            action(enemy, 2);
                            shots = bot.brain.shots();
                            shotCount = 0;
                            hitCount = 0;
                            health = enemy.getHealth();
                            next(p);
                        } else {
                            // For example, a baseline of 40 hits requires fewer than 20 hits in
                            // phase 10.
                            check(hitCount < baselineHits * 0.5D, kinds[kindIndex]
                                    + " active leap/charge: " + hitCount + " hits / "
                                    + shotCount + " shots, less than half its ordinary hit rate");
                            enemy.discard();
                            // Moves to the next special with a fresh SMG bot, or, after the last
                            // one, removes the bot, ends the session and clears the player's
                            // invulnerability.
                            if (++kindIndex < kinds.length) {
                                freshBot(p, WeaponSpec.SMG);
                                enemy(p, kinds[kindIndex], 10.0D);
                                shots = 0;
                                shotCount = 0;
                                hitCount = 0;
                                health = enemy.getHealth();
                                phase = 9;
                                started = p.level().getGameTime();
                            } else {
                                bot.discard();
                                GameSessions.stop(p.serverLevel());
                                p.setInvulnerable(false);
                                finished = true;
                            }
                        }
                    } else if (time > 1000) {
                        // If 60 shots are not reached within 1000 ticks, the check fails with the
                        // bot's diagnostics.
                        check(false, "Expected 60 actual shots: " + bot.brain.diagnostics());
                    }
                }
                default -> throw new IllegalStateException("Unknown blind bot phase " + phase);
            }
        });
        return false;
    }

    /**
     * Ends any running session, clears bots, combat state and team, resets the player, and builds
     * the arena. Must run before freshBot and enemy, which place entities relative to base.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        BotTeam.clear(level);
        SurvivorRuntime.reset(p);
        // getBottomCenter puts base at the centre of the block at Y 180.
        base = p.blockPosition().atY(180).getBottomCenter();
        // Lays a 29 by 29 stone floor one block below base with five blocks of air above it; flag
        // 2 sends the changes to clients without neighbour updates.
        for (int x = -14; x <= 14; x++) for (int z = -14; z <= 14; z++) {
            BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        p.setGameMode(GameType.ADVENTURE);
        p.setHealth(20.0F);
        p.setInvulnerable(true);
        p.teleportTo(level, base.x - 6.0D, base.y, base.z, 90.0F, 0.0F);
        level.setDayTime(6000L);
        level.setWeatherParameters(6000, 0, false, false);
        // Marks the map as in game at difficulty 2.
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true);
            t.putInt("difficulty", 2);
        });
    }

    /**
     * Replaces any previous bot with a new Bill in roster slot 0, holding the given gun in
     * inventory slot 0.
     */
    private static void freshBot(ServerPlayer p, WeaponSpec gun) {
        if (bot != null) bot.discard();
        bot = BotContent.SURVIVOR.get().create(p.serverLevel());
        bot.character(SurvivorCharacter.BILL);
        bot.rosterSlot = 0;
        bot.equip();
        bot.inventory.set(0, new ItemStack(CombatContent.gun(gun)));
        // A fixed seed makes the bot's random choices repeat between runs.
        bot.getRandom().setSeed(42L);
        bot.setInvulnerable(true);
        // Zero speed keeps the bot on base, and yaw 180 faces -Z, where enemy places targets.
        bot.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0D);
        bot.moveTo(base.x, base.y, base.z, 180.0F, 0.0F);
        bot.setOnGround(true);
        p.serverLevel().addFreshEntity(bot);
        BotTeam.clear(p.serverLevel());
    }

    /**
     * Spawns a special of the given kind at the given distance along -Z, directly ahead of the
     * bot.
     */
    private static void enemy(ServerPlayer p, SpecialKind kind, double distance) {
        enemy = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
        // NoAI keeps the special where it is placed, and 10000 health lets the counted shots
        // damage it without killing it.
        enemy.setNoAi(true);
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000.0D);
        enemy.setHealth(10000.0F);
        enemy.setPos(base.add(0.0D, 0.0D, -distance));
        enemy.setOnGround(true);
        p.serverLevel().addFreshEntity(enemy);
        BotTeam.clear(p.serverLevel());
    }
    private static void bile() {
        // Lasts 1200 ticks, longer than the 600 ticks that phases 2 to 5 spend under bile; the
        // effect is ambient and shows no particles.
        bot.addEffect(new MobEffectInstance(SpecialContent.BILE, 1200, 0, true, false));
    }

    /**
     * Calls SpecialInfected's declared action(int) method through reflection; any reflection
     * failure is rethrown and ends up as the run's failure text.
     */
    private static void action(SpecialInfected mob, int action) {
        try {
            Method method = SpecialInfected.class.getDeclaredMethod("action", int.class);
            method.setAccessible(true);
            method.invoke(mob, action);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Moves to the next phase and restarts its timer.
     */
    private static void next(ServerPlayer p) { phase++; started = p.level().getGameTime(); }
    private static void check(boolean ok, String message) {
        // The failure message carries the bot's diagnostics; a passing message is recorded for
        // report and printed.
        if (!ok) throw new IllegalStateException(message + "\n" + bot.brain.diagnostics());
        checks.add(message);
        System.out.println("[Bot blind verification] " + message);
    }

    /**
     * pending is set before the work is queued so tick submits nothing more until the finally
     * block clears it. The player is looked up on the server thread by the client player's UUID.
     * An exception is turned into failure text listing the checks completed so far.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            try { work.accept(p); }
            catch (Exception ex) { failure = ex + "\nCompleted checks:\n" + String.join("\n", checks); }
            finally { pending = false; }
        });
    }

    /**
     * Gives a fixed pass header followed by every recorded check message in the order it passed.
     */
    static String report() {
        return "PASS: Biled bot close defence and evasive special aim\n"
                + "Setup: Adventure, Advanced campaign, fixed seed 42, stationary bot, SMG and SCAR, "
                + "real server ticks/shoves/firearm damage. Special action phases held with NoAI to "
                + "measure aim separately from travel.\n"
                + String.join("\n", checks) + "\n";
    }

    private BotBlindVerification() {}
}
