/*
 * Runs a scripted server-side check of how a survivor bot catches up with its player, using two
 * entry points that share static state. The client calls the no-argument tick to record its
 * player's UUID, start the run and poll for completion, and it rethrows any recorded failure. The
 * level-tick handler then advances a phase counter once per overworld tick. Before each scenario
 * it rebuilds a stone arena with setup, then times the bot in ticks. Every passed check is
 * appended to checks, which report prints and which is attached to the failure text when a check
 * throws.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Hidden-client test for bot regrouping only, enabled by the
 * {@code left2mine.botRegroupOnly} system property.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotRegroupVerification {
    /**
     * Set by the client poll; the server handler does nothing until it is true, so playerId is
     * always assigned before it is read.
     */
    private static boolean started;
    /**
     * done and failure are volatile because the server tick thread writes them and the client poll
     * reads them.
     */
    private static volatile boolean done;
    private static volatile String failure;
    private static UUID playerId;
    /**
     * Arena origin, fixed by the first setup call at height 180 in the player's column and reused
     * by every later scenario, so block offsets stay comparable.
     */
    private static BlockPos base;
    private static SurvivorBot bot;
    private static SpecialInfected smoker;
    /**
     * 0 builds the ladder arena, 1 times the ladder climb, 2 the rescue of a captured player, 3
     * the crossing of a sealed wall and 4 plain walking, after which the guard checks run.
     */
    private static int phase;
    private static int elapsed;
    /**
     * Elapsed tick at which the bot first reached the upper floor in phase 2; zero means it has
     * not arrived yet.
     */
    private static int arrivedAt;
    private static Vec3 previous;
    private static final List<String> checks = new ArrayList<>();

    /**
     * The first call captures the local player's UUID, which the server handler needs to find the
     * matching ServerPlayer; a failure recorded by the handler surfaces here as an exception.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (!started) {
            playerId = Minecraft.getInstance().player.getUUID();
            started = true;
        }
        return done;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Acting only on the server's overworld keeps the phases from advancing more than once per
        // server tick.
        if (!Boolean.getBoolean("left2mine.botRegroupOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld())
            return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null) return;
        try {
            if (phase == 0) {
                setup(player, true);
                phase = 1;
                elapsed = 0;
                return;
            }
            elapsed++;
            if (phase == 1) {
                // The player stands at base.y + 6 on the ladder platform, so a bot above y + 5.5
                // has reached that floor.
                if (bot.getY() > base.getY() + 5.5) {
                    // At 20 ticks per second, 60 ticks is the three-second limit; 36.0 in the next
                    // line is six blocks squared.
                    check(elapsed <= 60, "Ladder catch-up within three seconds: " + elapsed + " ticks");
                    check(bot.distanceToSqr(player) < 36.0, "Ladder catch-up lands near stationary player");
                    behindPlayer(player, "Ladder catch-up");
                    check(!bot.brain.legs.danger(bot.position()), "Catch-up landing avoids hazards");
                    // Rebuilding puts the bot back at the foot of the ladder, so the rescue starts
                    // from the same place as the climb.
                    setup(player, true);
                    capture(player);
                    phase = 2;
                    elapsed = 0;
                    arrivedAt = 0;
                } else check(elapsed < 80, "Bot stuck below six-block ladder: " + bot.brain.diagnostics());
            } else if (phase == 2) {
                if (arrivedAt == 0 && bot.getY() > base.getY() + 5.5) {
                    arrivedAt = elapsed;
                    behindPlayer(player, "Captured player catch-up");
                }
                // This phase ends when the player is no longer restrained; by then the bot must
                // have arrived within 60 ticks and freed the player 20 to 120 ticks after capture.
                if (!SpecialContent.restrained(player)) {
                    check(arrivedAt > 0 && arrivedAt <= 60,
                            "Bot regroups to already captured player in " + arrivedAt + " ticks");
                    check(elapsed >= 20 && elapsed <= 120,
                            "Actual rescue releases captured player after " + elapsed + " ticks");
                    setup(player, false);
                    // A stone wall four blocks high runs along z + 2 from x -8 to 8. With the
                    // arena walls at x ±9, it seals the bot's side off from the player at z + 5.5,
                    // so only a regroup can cross it.
                    for (int x = -8; x <= 8; x++) for (int y = 0; y < 4; y++)
                        level.setBlock(base.offset(x, y, 2), Blocks.STONE.defaultBlockState(), 3);
                    player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 5.5, 0, 0);
                    phase = 3;
                    elapsed = 0;
                } else check(elapsed < 120, "Ladder rescue failed: " + bot.brain.diagnostics()
                        + "; bot=" + bot.position() + "; player=" + player.position());
            } else if (phase == 3) {
                if (bot.getZ() > base.getZ() + 2) {
                    check(elapsed <= 60, "Nearby unreachable teammate reached after " + elapsed + " ticks");
                    behindPlayer(player, "Blocked corridor catch-up");
                    setup(player, false);
                    // The player now faces north, yaw 180. This is the opposite facing from
                    // earlier phases, so the behind-player check runs in both directions.
                    player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 6.5, 180, 0);
                    previous = bot.position();
                    phase = 4;
                    elapsed = 0;
                } else check(elapsed < 80, "Bot remained separated by nearby wall");
            } else if (phase == 4) {
                // A step of under 1.5 blocks per tick (1.5 squared is 2.25) shows the bot walked
                // rather than jumped on this open route.
                check(bot.position().distanceToSqr(previous) < 2.25, "Reachable route uses walking");
                previous = bot.position();
                // After 60 walking ticks the live scenarios end, and the synchronous guard checks
                // run within this same tick.
                if (elapsed == 60) {
                    check(bot.distanceToSqr(player) < 36.0, "Working route brings bot back into formation");
                    guards(player);
                    visibilityGuards(player);
                    GameSessions.stop(level);
                    done = true;
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed check, ends the run; the passed checks are kept so
            // the message shows how far it got.
            failure = e + "\n" + String.join("\n", checks);
        }
    }

    /**
     * Resets shared state and builds a 19 by 19 arena around base, with a floor one block down and
     * walls at x or z of ±9 up to y 10. With ladder true, a stone layer at y 5 forms an upper
     * floor. A ladder on a stone column at z 0 fills the hole at (0, 5, 0), so the bot can climb
     * up. The player stands above the bot at z − 1.5 facing yaw 0, and the bot spawns on the
     * ground with a fixed random seed.
     */
    private static void setup(ServerPlayer player, boolean ladder) {
        ServerLevel level = player.serverLevel();
        // A smoker left from an earlier capture is released and removed first, so it cannot keep
        // holding the player.
        if (smoker != null) {
            smoker.release();
            smoker.discard();
            smoker = null;
        }
        // Stopping any running session before clearing bots and combat state, then setting inGame
        // again below, gives each scenario a fresh session.
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        SurvivorRuntime.reset(player);
        if (base == null) base = player.blockPosition().atY(180);
        for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) {
            // Flag 2 sends the bulk fill to clients without neighbor updates; the ladder below
            // uses flag 3, so its placement also updates neighbors.
            level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y <= 10; y++) level.setBlock(base.offset(x, y, z),
                    Math.abs(x) == 9 || Math.abs(z) == 9 || ladder && y == 5 ? Blocks.STONE.defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), 2);
        }
        // Because it is placed after the fill, the ladder at y 5 replaces that floor's stone and
        // opens the climbing hole.
        if (ladder) for (int y = 0; y < 6; y++) {
            level.setBlock(base.offset(0, y, 1), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(base.offset(0, y, 0),
                    Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH), 3);
        }
        player.setGameMode(GameType.ADVENTURE);
        player.setInvulnerable(true);
        player.teleportTo(level, base.getX() + 0.5, base.getY() + (ladder ? 6 : 0), base.getZ() - 1.5, 0, 0);
        MapSavedData.get(level).edit(tag -> {
            tag.putBoolean("inGame", true);
            tag.putInt("difficulty", 2);
        });
        bot = BotContent.SURVIVOR.get().create(level);
        bot.character(SurvivorCharacter.ELLIS);
        bot.equip();
        bot.rosterSlot = 0;
        bot.setInvulnerable(true);
        bot.moveTo(base.getX() + 0.5, base.getY(), base.getZ() - 1.5, 0, 0);
        bot.getRandom().setSeed(123L);
        level.addFreshEntity(bot);
        BotTeam.invalidate(level);
    }

    /**
     * Spawns an AI-less, invulnerable smoker eight blocks in front of the player, facing back at
     * them, and requires its capture call to succeed.
     */
    private static void capture(ServerPlayer player) {
        smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(player.serverLevel());
        smoker.setNoAi(true);
        smoker.setInvulnerable(true);
        smoker.moveTo(player.getX(), player.getY(), player.getZ() + 8, 180, 0);
        player.serverLevel().addFreshEntity(smoker);
        check(smoker.capture(player), "Established real capture before bot climbs");
        BotTeam.invalidate(player.serverLevel());
    }

    /**
     * Calls regroup directly on an AI-less bot, so only regroup's own rules can move it. It must
     * refuse while the bot is downed, pinned or recently injured, when the player is boxed in
     * glass, and when the player faces it from seven blocks. Each state is undone before the next
     * case, so one refusal cannot mask another.
     */
    private static void guards(ServerPlayer player) {
        setup(player, true);
        bot.setNoAi(true);
        Vec3 original = bot.position();
        SurvivorState.data(bot).putBoolean("down", true);
        check(!bot.brain.legs.regroup(player) && bot.position().equals(original), "Downed bot cannot teleport");
        SurvivorState.clear(bot);
        bot.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100));
        check(!bot.brain.legs.regroup(player) && bot.position().equals(original), "Pinned bot cannot teleport");
        bot.removeEffect(SpecialContent.PINNED);
        bot.lastInjured = player.level().getGameTime();
        check(!bot.brain.legs.regroup(player), "Recently injured bot cannot escape by teleporting");
        bot.lastInjured = -1000;
        ServerLevel level = player.serverLevel();
        // upper is the player's block on the ladder platform at z − 2; the glass rings it three
        // blocks high.
        BlockPos upper = base.above(6).offset(0, 0, -2);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 3; y++)
            if (Math.abs(x) == 1 || Math.abs(z) == 1)
                level.setBlock(upper.offset(x, y, z), Blocks.GLASS.defaultBlockState(), 3);
        check(!bot.brain.legs.regroup(player), "Regroup does not place bot across glass enclosing the player");
        setup(player, false);
        bot.setNoAi(true);
        player.teleportTo(level, bot.getX(), bot.getY(), bot.getZ() + 7, 180, 0);
        check(!bot.brain.legs.regroup(player), "Visible bot does not disappear while watched");
    }

    /**
     * The flattened bot offset is dotted with the player's look direction at pitch 0, and −0.49
     * requires roughly 120 degrees or more from the facing. A bot directly behind gives −1 and
     * passes; one straight to the side gives 0 and fails.
     */
    private static void behindPlayer(ServerPlayer player, String context) {
        Vec3 offset = bot.position().subtract(player.position()).multiply(1, 0, 1).normalize();
        check(Vec3.directionFromRotation(0, player.getYRot()).dot(offset) <= -0.49,
                context + " lands behind the player: " + offset);
    }

    /**
     * Over 12 yaw and pitch pairs, each successful regroup must land behind the player. A refusal
     * is allowed only while the player looks down (positive pitch), and it must clear once pitch
     * returns to 0.
     */
    private static void visibilityGuards(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (float yaw : new float[] {0, 90, 180, 270}) for (float pitch : new float[] {0, -60, 60}) {
            setup(player, true);
            bot.setNoAi(true);
            player.setYRot(yaw);
            player.setXRot(pitch);
            Vec3 original = bot.position();
            if (bot.brain.legs.regroup(player)) behindPlayer(player,
                    "Rotated view yaw=" + yaw + ", pitch=" + pitch);
            else {
                check(pitch > 0 && bot.position().equals(original),
                        "Looking down waits when rear landings could be visible, yaw=" + yaw);
                player.setXRot(0);
                check(bot.brain.legs.regroup(player), "Looking up again allows hidden catch-up, yaw=" + yaw);
                behindPlayer(player, "Resumed catch-up");
            }
        }

        setup(player, true);
        bot.setNoAi(true);
        // Yaw 0 faces +z, so stone at z −8 to −3 on the upper floor removes every rear landing;
        // the bot must stay put rather than land at the side or in front.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= -3; z++) for (int y = 6; y <= 9; y++)
            level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        Vec3 original = bot.position();
        check(!bot.brain.legs.regroup(player) && bot.position().equals(original),
                "Blocked rear landing waits instead of falling back to the side or front");

        setup(player, false);
        bot.setNoAi(true);
        // Six blocks east of a player facing south puts the bot off to the side, inside the view.
        bot.moveTo(player.getX() + 6, player.getY(), player.getZ() + 0.5, 0, 0);
        check(!bot.brain.legs.regroup(player), "Bot in peripheral view cannot disappear");

        setup(player, false);
        bot.setNoAi(true);
        // A low wall hides the bot's upper body while its legs stay visible.
        bot.moveTo(player.getX(), player.getY(), player.getZ() + 6, 0, 0);
        for (int x = -2; x <= 2; x++)
            level.setBlock(base.offset(x, 1, 1), Blocks.STONE.defaultBlockState(), 3);
        check(!bot.brain.legs.regroup(player),
                "Visible legs prevent teleport even when the bot's head is hidden");

        setup(player, true);
        bot.setNoAi(true);
        // The observer is removed in finally, so no stray player remains in the level for later
        // checks.
        FakePlayer observer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CatchupObserver"));
        observer.setGameMode(GameType.ADVENTURE);
        observer.moveTo(player.getX(), player.getY(), player.getZ() - 6.5, 0, 0);
        // A second player stands behind the landing area facing south toward it. Turning them to
        // yaw 180 makes them look away.
        level.addNewPlayer(observer);
        try {
            check(!bot.brain.legs.regroup(player), "Second player watching the rear landing prevents teleport");
            observer.setYRot(180);
            check(bot.brain.legs.regroup(player), "Catch-up resumes when the second player looks away");
            behindPlayer(player, "Multiplayer catch-up");
        } finally {
            level.removePlayerImmediately(observer, Entity.RemovalReason.DISCARDED);
            BotTeam.invalidate(level);
        }
    }

    /**
     * Throws with the message on failure; only passed checks are recorded, in order.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    static String report() {
        return "PASS: Bot catch-up and ladder rescue\n" + String.join("\n", checks) + "\n";
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private BotRegroupVerification() {
    }
}
