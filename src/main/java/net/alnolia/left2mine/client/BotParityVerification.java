/*
 * Runs a staged, in-game check that a human player and a survivor bot follow the same survivor
 * rules, driven one step at a time from a client tick loop. Each step is posted to the integrated
 * server through server(), and pending blocks the next step until that work has run. The static
 * phase field moves through synchronous rule checks, real gravity drops, timer and support checks,
 * and a forced team wipe with its shared recovery. Every passed check is recorded in checks. The
 * first failed check becomes failure, which tick() rethrows on the client, and report() lists the
 * passed checks once the run is finished.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.HealingRules;
import net.alnolia.left2mine.survival.PlayerRules;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class BotParityVerification {
    /**
     * Volatile because the server thread writes these and the client thread reads them in tick().
     */
    private static volatile boolean pending, finished;
    private static volatile String failure;
    /**
     * phase selects the stage, waited counts client ticks spent waiting for queued server work,
     * and drop indexes DROPS for the drop currently running.
     */
    private static int phase, waited, drop;
    /**
     * Game time at which the current drop or wipe started; the landing timeout and the recovery
     * waits are measured from it.
     */
    private static long started;
    /**
     * Floor-level centre of the cleared test area at height 180; every teleport and spawn in this
     * class is placed relative to it.
     */
    private static Vec3 base;
    private static SurvivorBot bot;
    private static final List<String> checks = new ArrayList<>();
    /**
     * Heights in blocks above the floor from which the human and the bot fall under real gravity,
     * one drop per entry.
     */
    private static final double[] DROPS = {3.75, 5.25, 10.25};

    /**
     * Returns true only once the run is finished; it throws when a server step failed or when the
     * server has not run a queued step within 600 client ticks.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waited > 600) throw new IllegalStateException("Bot parity server timeout");
            return false;
        }
        // Reaching this line means the last queued step has completed, so the wait counter starts
        // again from zero.
        waited = 0;
        if (finished) return true;
        // No step is queued until the client player has existed for 80 ticks.
        if (Minecraft.getInstance().player.tickCount < 80) return false;
        server(p -> {
            if (phase == 0) {
                // The synchronous rule checks run inside this single server task, and the first
                // drop is then set up for phase 1 to watch.
                setup(p); rules(p); prepareDrop(p); phase = 1;
            } else if (phase == 1) {
                // Repeated on every landing tick, because a drop can down both the human and the
                // bot.
                SurvivorRuntime.cancelWipe(p.serverLevel());
                long elapsed = p.level().getGameTime() - started;
                if (elapsed > 160L) throw new IllegalStateException("Physical fall did not land: "
                    + "human=" + p.position() + ", bot=" + bot.position());
                // A drop counts as landed only after 20 ticks, and only when each body is on the
                // ground or downed. For example, the 10.25 drop is compared on the first tick
                // after tick 20 at which both conditions hold.
                if (elapsed > 20L && (p.onGround() || SurvivorState.down(p)) && (bot.onGround() || SurvivorState.down(bot))) {
                    same(p, "Actual gravity fall from " + DROPS[drop] + " blocks");
                    if (++drop < DROPS.length) prepareDrop(p);
                    else {
                        // After the last drop, the support checks run and the wipe is forced;
                        // startWipe resets started for phases 2 and 3.
                        timersAndSupport(p); startWipe(p); phase = 2;
                    }
                }
            } else if (phase == 2) {
                List<LivingEntity> team = SurvivorActor.team(p.serverLevel());
                // Recovery is sampled 50 ticks after the wipe, so its timer must have moved down
                // from RECOVERY_TICKS but still be above 100.
                if (p.level().getGameTime() - started < 50L) return;
                check(team.size() == 4, "Wipe recreated a complete mixed survivor team");
                for (LivingEntity survivor : team) {
                    int remaining = SurvivorState.data(survivor).getInt("recoveryTicks");
                    check(remaining > 100 && remaining < SurvivorRuntime.RECOVERY_TICKS,
                        "Recovery ticks advance for " + survivor.getName().getString());
                    // Squared distance from the anchor stored in the survivor's data, so 0.01
                    // allows about 0.1 blocks of drift.
                    double drift = survivor.position().distanceToSqr(new Vec3(
                        SurvivorState.data(survivor).getDouble("anchorX"),
                        SurvivorState.data(survivor).getDouble("anchorY"),
                        SurvivorState.data(survivor).getDouble("anchorZ")));
                    check(drift < 0.01, "Recovery holds " + survivor.getName().getString() + " at the spawn anchor");
                    // hurt must return false, meaning the 4 points of generic damage are refused
                    // while recovering.
                    check(!survivor.hurt(survivor.damageSources().generic(), 4.0F),
                        "Recovery protects " + survivor.getName().getString());
                    if (survivor instanceof SurvivorBot b) check(
                        b.brain.ticks == 0L && b.action().equals("recovering"),
                        "Bot AI stays paused during human recovery");
                }
                check(!SurvivorSupport.eligible(team.get(0), team.get(1)),
                    "Treatment is blocked during recovery");
                phase = 3;
            } else if (phase == 3) {
                // At 215 ticks after the wipe, recovery is expected to have ended for the whole
                // team.
                if (p.level().getGameTime() - started < 215L) return;
                check(SurvivorActor.team(p.serverLevel()).stream().allMatch(
                    s -> SurvivorState.data(s).getInt("recoveryTicks") == 0),
                    "Entire team leaves recovery together");
                check(SurvivorActor.team(p.serverLevel()).stream().filter(s -> s instanceof SurvivorBot)
                    .allMatch(s -> ((SurvivorBot) s).brain.ticks > 0L),
                    "Bot AI resumes after recovery");
                GameSessions.stop(p.serverLevel());
                // Cleared here so that later sessions are not limited to bots by the property
                // startWipe set.
                System.clearProperty("left2mine.botsOnly");
                finished = true;
            }
        });
        return false;
    }

    /**
     * Stops any running session, clears bots and combat state, and builds a 15 by 15 stone floor
     * at y 179 with 26 blocks of air above it, centred on the player's column. Natural
     * regeneration is turned off so that health values change only through the effects under test.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        SurvivorRuntime.reset(p);
        base = p.blockPosition().atY(180).getBottomCenter();
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 26; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.server);
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true); t.putInt("difficulty", 2);
        });
        p.server.setDifficulty(Difficulty.NORMAL, true);
        fresh(p, 0.0);
    }

    /**
     * Discards the previous bot and puts a reset human and a new AI-less bot two blocks apart
     * along x, height blocks above the floor. Ground state is set only when the height is zero,
     * and invulnerableTime is cleared so the next hit is not ignored.
     */
    private static void fresh(ServerPlayer p, double height) {
        if (bot != null) bot.discard();
        SurvivorRuntime.reset(p);
        p.setGameMode(GameType.ADVENTURE);
        p.setHealth(20.0F); p.invulnerableTime = 0;
        p.teleportTo(p.serverLevel(), base.x, base.y + height, base.z, 0.0F, 0.0F);
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0.0F; p.setOnGround(height == 0.0);
        bot = BotContent.SURVIVOR.get().create(p.serverLevel());
        bot.character(SurvivorCharacter.BILL); bot.equip(); bot.setNoAi(true);
        bot.setPos(base.add(2.0, height, 0.0)); bot.setOnGround(height == 0.0);
        p.serverLevel().addFreshEntity(bot);
        SurvivorRuntime.cancelWipe(p.serverLevel());
    }

    /**
     * Compares down and dead flags, and, unless dead, health and absorption within 0.001.
     * Absorption is where temporary health is held.
     */
    private static void same(ServerPlayer p, String label) {
        check(SurvivorState.down(p) == SurvivorState.down(bot) && SurvivorState.dead(p) == SurvivorState.dead(bot), label + " has matching down/dead state");
        if (!SurvivorState.dead(p)) check(Math.abs(p.getHealth() - bot.getHealth()) < 0.001
            && Math.abs(p.getAbsorptionAmount() - bot.getAbsorptionAmount()) < 0.001,
            label + " has matching health: human " + p.getHealth() + "+" + p.getAbsorptionAmount()
                + ", bot " + bot.getHealth() + "+" + bot.getAbsorptionAmount());
    }

    /**
     * Applies identical damage to the human and the bot and compares the results. The fall
     * distances include the 4.0 versus 4.01 boundary; lethal hits are tried at heights of 2 and
     * 20, on a final life, and with explosions on every difficulty. A 4 by 2 by 2 grid of health,
     * temporary health and ground state tests the low-health movement rule.
     */
    private static void rules(ServerPlayer p) {
        for (float distance : new float[] {3.0F, 4.0F, 4.01F, 5.0F, 6.0F, 7.0F, 9.0F, 10.0F, 11.0F, 50.0F}) {
            fresh(p, 0.0);
            p.causeFallDamage(distance, 1.0F, p.damageSources().fall());
            bot.causeFallDamage(distance, 1.0F, bot.damageSources().fall());
            same(p, "Fall damage " + distance);
            if (distance == 4.0F) check(bot.getHealth() == 20.0F, "Four-block fall harmless for bots");
            if (distance == 5.0F) check(bot.getHealth() == 14.0F, "Five-block fall costs six health points for bots");
            if (distance == 10.0F) check(SurvivorState.down(bot) && bot.getHealth() == 1.0F && bot.getAbsorptionAmount() == 3.0F,
                "Ten-block fall downs bot with the same remaining health");
            if (distance == 11.0F) check(SurvivorState.dead(bot), "Very long fall kills bot as it does a human");
        }
        fresh(p, 2.0);
        p.hurt(p.damageSources().generic(), 100.0F); bot.hurt(bot.damageSources().generic(), 100.0F);
        same(p, "Lethal airborne hit above a reachable floor");
        // A lethal hit two blocks up must leave the downed bot at floor height, within 0.001.
        check(SurvivorState.down(bot) && Math.abs(bot.getY() - base.y) < 0.001, "Airborne bot incap anchors onto floor");
        fresh(p, 20.0);
        p.hurt(p.damageSources().generic(), 100.0F); bot.hurt(bot.damageSources().generic(), 100.0F);
        same(p, "Lethal hit without a reachable floor");
        fresh(p, 0.0);
        SurvivorState.data(p).putInt("lives", 1); SurvivorState.data(bot).putInt("lives", 1);
        p.hurt(p.damageSources().generic(), 100.0F); bot.hurt(bot.damageSources().generic(), 100.0F);
        same(p, "Final-life death");
        for (Difficulty difficulty : Difficulty.values()) {
            fresh(p, 0.0); p.server.setDifficulty(difficulty, true);
            p.hurt(p.damageSources().explosion(null, null), 4.0F);
            bot.hurt(bot.damageSources().explosion(null, null), 4.0F);
            same(p, "Explosion on " + difficulty);
        }
        p.server.setDifficulty(Difficulty.NORMAL, true);
        fresh(p, 0.0);
        for (float health : new float[] {4, 5, 9, 10})
            for (float temporary : new float[] {0, 6})
                for (boolean grounded : new boolean[] {true, false}) {
                    for (LivingEntity s : List.of(p, bot)) {
                        s.setHealth(health); SurvivorRuntime.absorption(s, temporary);
                        // Each pass gives both survivors the same starting velocity, so any
                        // difference in the result comes from applyHealthMovement.
                        s.setOnGround(grounded); s.setDeltaMovement(1.0, 0.3, -1.0);
                        PlayerRules.applyHealthMovement(s);
                    }
                    check(p.getDeltaMovement().distanceToSqr(bot.getDeltaMovement()) < 1.0E-9,
                        "Matching low-health movement at " + health + "+" + temporary + ", grounded="
                            + grounded);
                }
        fresh(p, 0.0);
        // In vanilla a 5-block fall deals ceil(5 - 3) = 2 damage, so a 10-health cow is left with
        // 8.
        Cow cow = new Cow(EntityType.COW, p.serverLevel());
        cow.causeFallDamage(5.0F, 1.0F, cow.damageSources().fall());
        check(cow.getHealth() == 8.0F, "Non-survivor mobs retain vanilla fall damage");
    }

    /**
     * Turns AI on so that the bot is moved by its own physics, but sets its base speed to zero so
     * that it falls straight down instead of walking.
     */
    private static void prepareDrop(ServerPlayer p) {
        fresh(p, DROPS[drop]);
        bot.setNoAi(false);
        bot.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        started = p.level().getGameTime();
    }

    /**
     * Uses the map's death block, pills, bleed, capture, checkpoint, medkit, anchors and revives
     * on both survivors and checks identical numbers.
     */
    private static void timersAndSupport(ServerPlayer p) {
        fresh(p, 0.0);
        BlockState hazard = MapBlocks.BY_NAME.get("deathblock").get().defaultBlockState();
        for (LivingEntity s : List.of(p, bot)) {
            hazard.entityInside(p.level(), s.blockPosition(), s);
            check(SurvivorState.down(s), "Death block incapacitates survivor");
            // invulnerableTime is cleared so that the second contact is not ignored as a repeat
            // hit.
            s.invulnerableTime = 0; hazard.entityInside(p.level(), s.blockPosition(), s);
            check(s.getHealth() == 1.0F && s.getAbsorptionAmount() == 59.0F,
                "Repeated death-block contact spares downed survivor");
        }
        fresh(p, 0.0);
        for (LivingEntity s : List.of(p, bot)) {
            SurvivorState.data(s).putInt("lives", 1);
            hazard.entityInside(p.level(), s.blockPosition(), s);
            check(SurvivorState.dead(s), "Death block kills on final life");
        }
        fresh(p, 0.0);
        for (LivingEntity s : List.of(p, bot)) {
            s.setHealth(4.0F); ItemStack pills = new ItemStack(CombatContent.PILLS.get());
            check(SurvivorSupport.pills(s, s, pills), "Survivor can use pills");
            // tickCount 799 sets an arbitrary entity age, so the following check shows that decay
            // timing does not depend on age.
            s.tickCount = 799; SurvivorRuntime.tickSurvivor(s);
            check(s.getAbsorptionAmount() == 10.0F, "Pill decay ignores entity age");
            // Together with the tick above this makes DECAY_TICKS ticks, which costs exactly one
            // point, 10 to 9.
            for (int i = 1; i < HealingRules.DECAY_TICKS; i++) SurvivorRuntime.tickSurvivor(s);
            check(s.getAbsorptionAmount() == 9.0F, "Pills lose one point after a complete decay interval");
            check(SurvivorRuntime.incapacitate(s), "Shared incapacitation succeeds");
            // BLEED_TICKS minus one ticks, so absorption is still the full 59 just before the
            // first bleed.
            for (int i = 1; i < HealingRules.BLEED_TICKS; i++) SurvivorRuntime.tickSurvivor(s);
            check(s.getAbsorptionAmount() == 59.0F, "Full bleed interval starts on incapacitation");
            s.addEffect(new MobEffectInstance(SpecialContent.PINNED, 200, 0, true, false));
            for (int i = 0; i < 60; i++) SurvivorRuntime.tickSurvivor(s);
            check(s.getAbsorptionAmount() == 59.0F && SurvivorState.data(s).getInt("bleedTicks") == 19,
                "Captor pauses bleed timer and damage");
            s.removeEffect(SpecialContent.PINNED); SurvivorRuntime.tickSurvivor(s);
            // One tick after release costs 0.6, so 59 becomes 58.4.
            check(Math.abs(s.getAbsorptionAmount() - 58.4F) < 0.001, "Bleeding resumes after capture release");
            // With only 0.25 temporary health left and the bleed timer reset to 19, the next 0.6
            // bleed takes 0.25 from absorption and 0.35 from health, so 1 becomes 0.65.
            SurvivorRuntime.absorption(s, 0.25F); SurvivorState.data(s).putInt("bleedTicks", 19);
            SurvivorRuntime.tickSurvivor(s);
            check(Math.abs(s.getHealth() - 0.65F) < 0.001 && s.getAbsorptionAmount() == 0.0F,
                "Fractional bleed damages permanent health in the same tick");
            SurvivorRuntime.checkpoint(s);
            check(SurvivorState.lives(s) == 2 && s.getHealth() == 1.0F && s.getAbsorptionAmount() == 19.0F,
                "Checkpoint revive uses the same lives and temporary health");
            ItemStack kit = new ItemStack(CombatContent.FIRST_AID.get());
            check(SurvivorSupport.medkit(s, s, kit), "Survivor can heal itself");
            check(s.getHealth() == 17.0F && s.getAbsorptionAmount() == 3.0F && SurvivorState.lives(s) == 3,
                "Medkit restores the same health and lives");
        }
        fresh(p, 0.0);
        SurvivorRuntime.incapacitate(bot);
        // Removing the anchor keys imitates a downed bot from an older save; the next tick must
        // create an anchor at its current position.
        SurvivorState.data(bot).remove("anchorX"); SurvivorState.data(bot).remove("anchorY");
        SurvivorState.data(bot).remove("anchorZ");
        Vec3 saved = bot.position(); SurvivorRuntime.tickSurvivor(bot);
        check(bot.position().distanceToSqr(saved) < 0.001, "Old downed bot save gets an anchor without teleporting away");
        SurvivorRuntime.checkpoint(bot);
        // The bot is named as attacker of its own hit, and hurt must refuse the damage.
        check(!bot.hurt(p.damageSources().mobAttack(bot), 4.0F), "Bot-to-bot damage remains disabled");
        fresh(p, 0.0); SurvivorRuntime.incapacitate(bot);
        check(SurvivorRuntime.revive(p, bot), "Human revives a bot through shared interaction");
        SurvivorRuntime.incapacitate(p);
        check(SurvivorRuntime.revive(bot, p), "Bot revives a human through the same interaction");
    }

    /**
     * Removes the test bot, places a player spawn block at the base and records it as the respawn,
     * then builds a bots-only roster. It downs every member, marks the wipe as due at the current
     * game time, and fires one post-level tick straight at SurvivorRuntime so that the restart
     * happens now.
     */
    private static void startWipe(ServerPlayer p) {
        fresh(p, 0.0); bot.discard();
        ServerLevel level = p.serverLevel(); BlockPos pos = BlockPos.containing(base);
        // Flag 3 also applies block updates, unlike the flag 2 placements of the floor.
        level.setBlock(pos, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
        MapSavedData.get(level).edit(t -> MapSavedData.putPosition(t, "respawn", pos));
        System.setProperty("left2mine.botsOnly", "true");
        BotRoster.newGame(level); BotRoster.reset(level, pos);
        for (LivingEntity survivor : SurvivorActor.team(level))
            check(SurvivorRuntime.incapacitate(survivor), "Team member downed for actual wipe restart");
        MapSavedData.get(level).edit(t -> t.putLong("survivorWipeAt", level.getGameTime()));
        SurvivorRuntime.level(new LevelTickEvent.Post(() -> true, level));
        started = level.getGameTime();
        check(SurvivorActor.team(level).size() == 4, "Actual wipe restarts with all four survivors");
        for (LivingEntity survivor : SurvivorActor.team(level))
            check(SurvivorState.data(survivor).getInt("recoveryTicks") == SurvivorRuntime.RECOVERY_TICKS,
                "Actual wipe assigns shared recovery to every survivor");
    }

    /**
     * Queues work on the integrated server and finds the player again there by UUID. Any exception
     * becomes failure together with the checks passed so far, and pending is cleared in every case
     * so that tick() can report it.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e + "\nCompleted checks:\n" + String.join("\n", checks);
            } finally { pending = false; }
        });
    }

    /**
     * Throwing on failure ends the current server step at once, so checks holds only the checks
     * passed before it.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    /**
     * Meant to be read after tick() has returned true; it lists every recorded check in the order
     * it passed.
     */
    static String report() {
        return "PASS: Human/bot survivor parity\n" + String.join("\n", checks) + "\n";
    }

    private BotParityVerification() {}
}
