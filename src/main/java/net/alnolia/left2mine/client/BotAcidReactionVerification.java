/*
 * Drives a live test that three survivor bots notice one acid pool on different server ticks and
 * each walks out of it. Each call to tick() schedules one callback on the integrated server thread
 * through server(). The first callback builds the arena, bots and pool (phase 0 to 1). Later ones
 * measure ticks since the pool appeared, record each bot's first danger tick, enable its AI at
 * that moment and note when it enters the escape action. pending blocks new callbacks until the
 * last one finishes, and finished makes tick() return true after cleanup.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpitterRules;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class BotAcidReactionVerification {
    private static volatile boolean pending;
    private static volatile boolean finished;
    private static volatile String failure;
    private static int phase;
    private static int waiting;
    private static int finishedAt;
    /**
     * Game time when the pool was created; every elapsed value is measured from it.
     */
    private static long landedAt;
    private static Vec3 base;
    private static AcidPool acid;
    private static final List<SurvivorBot> bots = new ArrayList<>();
    /**
     * Maps roster slot to the first elapsed tick on which that bot sensed danger; TreeMap keeps
     * the report in slot order.
     */
    private static final Map<Integer, Integer> reactions = new TreeMap<>();
    private static final Set<Integer> escaping = new HashSet<>();

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // Counts client ticks spent waiting on one callback and fails after 600.
            if (++waiting > 600) throw new IllegalStateException("Bot acid server callback timed out");
            return false;
        }
        waiting = 0;
        if (finished) return true;
        // Gives the client player 80 ticks in the world before anything starts.
        if (Minecraft.getInstance().player.tickCount < 80) return false;
        server(p -> {
            if (phase == 0) { setup(p); phase = 1; return; }
            final int elapsed = (int) (p.serverLevel().getGameTime() - landedAt);
            for (final SurvivorBot bot : bots) {
                final boolean danger = bot.brain.legs.danger(bot.position());
                if (elapsed < SpitterRules.BOT_REACTION_MINIMUM && danger) fail("Bot reacted before the one-second minimum: slot=" + bot.rosterSlot + ", elapsed=" + elapsed);
                // putIfAbsent returns null only on a bot's first detection, so AI is switched on
                // once, exactly when that bot notices the pool; until then the bot cannot move.
                if (danger && reactions.putIfAbsent(bot.rosterSlot, elapsed) == null) bot.setNoAi(false);
                if (bot.action().equals("escape")) escaping.add(bot.rosterSlot);
            }
            // No reaction may be recorded within the first 19 elapsed ticks.
            if (elapsed == 19 && !reactions.isEmpty()) fail("A bot reacted during the first 19 ticks");
            // By 40 ticks all three bots must have reacted.
            if (elapsed >= 40 && reactions.size() != bots.size()) fail("Not every bot reacted within two seconds: " + reactions);
            // Staggering is required: if all recorded ticks are the same value, for example {1=25,
            // 2=25, 3=25}, the test fails.
            if (reactions.size() == bots.size() && new HashSet<>(reactions.values()).size() == 1)
                fail("All bots reacted on the same tick: " + reactions);
            // Passes only when all bots have reacted, have all been seen escaping and none is
            // still in danger; otherwise it fails after 120 ticks.
            if (reactions.size() == bots.size() && escaping.size() == bots.size() && bots.stream().noneMatch(b -> b.brain.legs.danger(b.position()))) {
                finishedAt = elapsed; cleanup(p); finished = true;
            } else if (elapsed > 120) fail("Bots did not all escape the live acid pool; reactions=" + reactions
                    + ", escaping=" + escaping + ", positions=" + bots.stream()
                    .map(b -> b.rosterSlot + ":" + b.position().subtract(base)).toList());
        });
        return false;
    }

    private static void setup(final ServerPlayer p) {
        final ServerLevel level = p.serverLevel();
        // Any running session is stopped first so the test starts from a clean state.
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level); CombatRuntime.cleanup(level); BotTeam.clear(level); SurvivorRuntime.reset(p); bots.clear(); reactions.clear(); escaping.clear();
        // Base is the bottom centre of the player's column at y=200; a 25 by 25 stone floor sits
        // under it with five blocks of air cleared above.
        base = p.blockPosition().atY(200).getBottomCenter();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
            final BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        p.setGameMode(GameType.ADVENTURE); p.setInvulnerable(true);
        // Puts the player 6 blocks along +z from the pool at yaw 180.
        p.teleportTo(level, base.x, base.y, base.z + 6.0, 180.0F, 0.0F);
        // Marks the map as in game at difficulty 2, with the survivor wipe scheduled 3000 ticks
        // ahead.
        MapSavedData.get(level).edit(t -> { t.putBoolean("inGame", true); t.putInt("difficulty", 2); t.putLong("survivorWipeAt", level.getGameTime() + 3000L); });
        // Slots 1 to 3 take characters 1 to 3; all three spawn on the pool centre, invulnerable
        // and without AI.
        for (int slot = 1; slot <= 3; slot++) {
            final SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
            bot.character(SurvivorCharacter.values()[slot]); bot.rosterSlot = slot; bot.equip();
            bot.setInvulnerable(true); bot.setNoAi(true); bot.moveTo(base.x, base.y, base.z, 0.0F, 0.0F); level.addFreshEntity(bot); bots.add(bot);
        }
        // The pool sits 0.1 above the floor at the centre; null is reported as a failure.
        acid = AcidPool.create(level, base.add(0.0, 0.1, 0.0), false, p);
        if (acid == null) fail("Could not create the real acid pool");
        landedAt = level.getGameTime(); BotTeam.clear(level);
    }

    private static void cleanup(final ServerPlayer p) {
        if (acid != null) acid.discard(); bots.forEach(Entity::discard); SurvivorRuntime.reset(p); GameSessions.stop(p.serverLevel()); p.setInvulnerable(false);
    }

    private static void fail(final String message) { throw new IllegalStateException(message); }

    private static void server(final Consumer<ServerPlayer> work) {
        // Sets pending before scheduling, so tick() waits; the finally clause always clears it.
        pending = true; final Minecraft mc = Minecraft.getInstance(); final UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            final ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            // On an exception the player loses invulnerability and the error is stored for tick()
            // to rethrow.
            try { work.accept(p); } catch (final Exception e) { if (p != null) p.setInvulnerable(false); failure = e.toString(); } finally { pending = false; }
        });
    }

    static String report() { return "PASS: Three real bots noticed one live acid pool on staggered server ticks " + reactions
            + ", entered their escape state individually, and all left the pool by tick " + finishedAt + ".\n"; }
    private BotAcidReactionVerification() {}
}
