/*
 * Runs a scripted client-side check, one step per call to tick(), of horde warning and scream
 * sounds and of smoker tongue drags. The first part builds a flat arena and checks the cumulative
 * warning and scream counts. It does this across an ordinary warning, an immediate panic, a
 * delayed panic and Survival waves. The second part has a smoker drag a downed bot and then the
 * downed player, checking tongue geometry, a bullet cut and screenshots. Server work goes through
 * server(), which queues it on the integrated server and sets pending so tick() waits. Exceptions
 * from that thread or from director() are kept in failure and rethrown on the next tick.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.TongueGeometry;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.session.SurvivalMode;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Both handlers are static and registered on the client side; they act only while the
 * left2mine.panicDragOnly system property is true.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class PanicDragVerification {
    /**
     * Arena origin; the .5 on x and z puts the player in the middle of a block, while
     * BlockPos.containing floors it to the block corner for building.
     */
    private static final Vec3 BASE = new Vec3(1800.5, 200.0, -960.5);
    /**
     * Appended from both the client thread and the server thread, because check runs inside
     * server() lambdas, so it is guarded by synchronized.
     */
    private static final StringBuilder results = new StringBuilder();
    /**
     * Set on the client before a server task is queued and cleared in that task's finally block,
     * so it is volatile.
     */
    private static volatile boolean pending;
    /**
     * Holds the text of the latest server-side exception; tick() turns it into an
     * IllegalStateException.
     */
    private static volatile String failure;
    /**
     * True from the end of arena setup until the drag part begins, so the common director runs
     * only during the sound checks.
     */
    private static volatile boolean auditDirector;
    private static int ticks;
    /**
     * Cumulative counters; the checks compare totals, for example warnings must be 1 after the
     * first warn and 2 after the second.
     */
    private static int warnings;
    private static int screams;
    /**
     * Entity ids let client code look up the client copies, while smoker and bot hold the server
     * entities for use inside server lambdas.
     */
    private static int smokerId;
    private static int botId;
    private static SpecialInfected smoker;
    private static SurvivorBot bot;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // The sound may be null, so it is tested before its location is read.
        if (!Boolean.getBoolean("left2mine.panicDragOnly") || event.getSound() == null) return;
        var id = event.getSound().getLocation();
        if (id.equals(CombatContent.HORDE_WARNING.get().getLocation())) warnings++;
        if (id.equals(CombatContent.HORDE_SOUND.get().getLocation())) screams++;
    }

    /** Ticks the common director on the overworld while the audit is active. */
    @SubscribeEvent
    public static void director(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.panicDragOnly") || !auditDirector) return;
        // LevelTickEvent also fires for client levels; the ServerLevel pattern and the overworld
        // comparison keep the director to one server tick per game tick.
        if (event.getLevel() instanceof ServerLevel level && level == level.getServer().overworld()) {
            try {
                CommonDirector.tick(level, CombatRuntime.participants(level));
            } catch (Exception exception) {
                // The exception is stored rather than thrown so that tick() reports it on the
                // client thread.
                failure = exception.toString();
            }
        }
    }

    /**
     * Returns true once the count reaches 125, and false before that.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        // The counter does not advance while a server task is queued, so the step numbers count
        // only ticks after the previous server work has finished.
        if (pending) return false;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        if (t == 1) {
            // Music is stopped first so that hordePlaying() can only see a warning started by this
            // script.
            GameMusic.stop();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                var level = p.serverLevel();
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                CombatRuntime.cleanup(level);
                BotRoster.clear(level);
                SurvivorRuntime.reset(p);
                var base = BlockPos.containing(BASE);
                var node = base.offset(8, 0, 18);
                // Clears a 33 by 37 block area with a smooth stone floor at y-1 and five air
                // layers above it; flag 2 sends the changes to clients without neighbour updates.
                for (int x = -12; x <= 20; x++) {
                    for (int z = -8; z <= 28; z++) {
                        for (int y = -1; y < 5; y++) {
                            level.setBlock(base.offset(x, y, z),
                                    (y == -1 ? Blocks.SMOOTH_STONE : Blocks.AIR).defaultBlockState(), 2);
                        }
                    }
                }
                // Builds a stone wall 11 blocks wide and 4 high, six blocks in +z from the player,
                // who faces +z at yaw 0.
                for (int x = -5; x <= 5; x++) for (int y = 0; y < 4; y++) {
                    level.setBlock(base.offset(x, y, 6), Blocks.STONE.defaultBlockState(), 2);
                }
                // Flag 3 also triggers a block update for the horde spawn marker.
                level.setBlock(node, net.alnolia.left2mine.map.MapBlocks.BY_NAME.get("hordespawn")
                        .get().defaultBlockState(), 3);
                p.teleportTo(level, BASE.x, BASE.y, BASE.z, 0.0f, 0.0f);
                p.setGameMode(GameType.ADVENTURE);
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                p.setHealth(20.0f);
                level.setDayTime(6000L);
                level.setWeatherParameters(6000, 0, false, false);
                // The director starts disabled with the panic timers zeroed, and the node is the
                // only horde position.
                MapSavedData.get(level).edit(tag -> {
                    tag.putBoolean("inGame", true);
                    tag.putInt("difficulty", 2);
                    tag.putBoolean("directorEnabled", false);
                    tag.putBoolean("survivalInGame", false);
                    tag.putBoolean("survivalStarted", false);
                    tag.putBoolean("inPanicEvent", false);
                    tag.putBoolean("readyToPanic", false);
                    tag.remove("disabledDirectorFeatures");
                    tag.putLong("panicDelay", 0L);
                    tag.putLong("panicWarnTime", 0L);
                    tag.putLong("hordeMusicUntil", 0L);
                    tag.putLong("panicScreamTime", 0L);
                    tag.putInt("lurkingCount", 0);
                    MapSavedData.putPositions(tag, "hordeList", java.util.List.of(node));
                    MapSavedData.putPositions(tag, "activeList", java.util.List.of());
                    MapSavedData.putPositions(tag, "bossList", java.util.List.of());
                    tag.putBoolean("readyToSpecial", false);
                    tag.putBoolean("readyToBoss", false);
                    tag.remove("lurkingSpecialList");
                    SpecialDirector.clearBurst(tag);
                });
                auditDirector = true;
            });
        }
        // Five ticks after setup, an ordinary warning is started directly.
        if (t == 5) server(p -> CommonDirector.warn(p.serverLevel()));
        if (t == 10) {
            check(warnings == 1 && hordePlaying(), "ordinary horde warning plays");
            server(p -> {
                // Per the following check, these arguments start an immediate panic; nextWave then
                // readies the next wave.
                CommonDirector.panic(p.serverLevel(), 0, 0, p.blockPosition());
                nextWave(p);
            });
        }
        if (t == 25) {
            // The warning count stays at 1 and its sound must have stopped, so the panic cancelled
            // the sting.
            check(warnings == 1 && !hordePlaying() && screams > 0,
                    "immediate panic cancels the incoming warning sting and plays screams");
            server(PanicDragVerification::nextWave);
        }
        if (t == 40) {
            check(warnings == 1 && screams >= 2 && !hordePlaying(),
                    "later panic wave screams without restarting the warning sting");
            server(p -> {
                // Stopping the panic before warning again shows that the warning path recovers;
                // the t == 45 check expects the count to be 2.
                CommonDirector.panicStop(p.serverLevel());
                CommonDirector.warn(p.serverLevel());
            });
        }
        if (t == 45) {
            check(warnings == 2 && hordePlaying(), "ordinary horde warning works again after panic");
            server(p -> {
                // The second argument 8 differs from the immediate call above; the t == 65 check
                // calls this a delayed panic.
                CommonDirector.panic(p.serverLevel(), 0, 8, p.blockPosition());
                nextWave(p);
            });
        }
        if (t == 65) {
            check(warnings == 2 && !hordePlaying() && screams >= 3,
                    "delayed panic and its waves retain screams without warning stings");
            server(p -> {
                CommonDirector.panicStop(p.serverLevel());
                MapSavedData.get(p.serverLevel()).edit(tag -> {
                    // Survival flags are set before SurvivalMode.begin, which runs on the same map
                    // data.
                    tag.putBoolean("survivalInGame", true);
                    tag.putBoolean("survivalStarted", false);
                });
                SurvivalMode.begin(p.serverLevel());
                nextWave(p);
            });
        }
        if (t == 80) {
            check(warnings == 2 && !hordePlaying() && screams >= 4,
                    "Survival panic waves retain screams without warning stings");
            server(p -> {
                // Director ticking ends here so that no new waves spawn during the drag tests.
                auditDirector = false;
                var level = p.serverLevel();
                CommonDirector.panicStop(level);
                MapSavedData.get(level).edit(tag -> {
                    tag.putBoolean("survivalInGame", false);
                    tag.putBoolean("directorEnabled", false);
                    tag.putInt("lurkingCount", 0);
                    MapSavedData.putPositions(tag, "hordeList", java.util.List.of());
                });
                SurvivalMode.sync(level);
                for (var e : level.getEntitiesOfClass(
                        net.alnolia.left2mine.combat.CommonInfected.class,
                        p.getBoundingBox().inflate(60.0))) {
                    e.discard();
                }
                // The bot has no AI until after capture, so nothing moves it between placement and
                // the capture check.
                bot = BotContent.SURVIVOR.get().create(level);
                bot.setNoAi(true);
                bot.setPos(BASE.add(-3.0, 0.0, 3.0));
                level.addFreshEntity(bot);
                botId = bot.getId();
                check(SurvivorRuntime.incapacitate(bot), "bot genuinely incapacitated");
                smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
                // The smoker stands 8 blocks in +x from the bot, facing it at yaw 90, so a drag
                // moves the victim toward +x.
                smoker.setPos(BASE.add(5.0, 0.0, 3.0));
                smoker.setYRot(90.0f);
                smoker.yHeadRot = 90.0f;
                level.addFreshEntity(smoker);
                smokerId = smoker.getId();
                // A downed victim must be captured without the grace period given to upright
                // victims.
                check(smoker.capture(bot) && !smoker.smokeGrace(),
                        "downed bot captured without upright grace");
                bot.setNoAi(false);
                // Moves the player back 4 blocks with a slight downward pitch, to frame the drag
                // for the screenshot.
                p.teleportTo(level, BASE.x, BASE.y, BASE.z - 4.0, 0.0f, 12.0f);
            });
        }
        if (t == 95) {
            // Uses the client copy of the bot, so the attachment checks the synced state.
            var victim = (net.minecraft.world.entity.LivingEntity) mc.level.getEntity(botId);
            checkAttachment(victim);
            frame("bot-drag");
            server(p -> {
                // The bot started at BASE.x - 3, so it passes only if it has moved more than 0.2
                // blocks toward the smoker.
                check(bot.getX() > BASE.x - 3.0 + 0.2, "incapacitated bot actually dragged: "
                        + bot.position());
                var end = TongueGeometry.attachment(smoker, bot, 1.0f);
                // Aims at a point 65% of the way from the smoker's eye to the tongue end; the
                // trace starts 3 blocks in -z and runs 6 blocks in +z, so it crosses that point.
                var point = smoker.getEyePosition().lerp(end, 0.65);
                var shot = Hitscan.trace(p, WeaponSpec.PISTOL,
                        point.add(0.0, 0.0, -3.0), new Vec3(0.0, 0.0, 6.0));
                check(shot.tongue() && smoker.victimId() < 0,
                        "human bullet cuts the visible lowered tongue");
                // Reviving the bot leaves the player as the smoker's only downed target.
                SurvivorState.clear(bot);
                SurvivorActor.pose(bot, Pose.STANDING);
                bot.setHealth(20.0f);
                bot.syncState();
                // The player takes the bot's starting spot, so the same +x drag threshold applies
                // at t == 120.
                p.teleportTo(p.serverLevel(), BASE.x - 3.0, BASE.y, BASE.z + 3.0, 0.0f, 15.0f);
                check(SurvivorRuntime.incapacitate(p), "human genuinely incapacitated");
                check(smoker.capture(p), "downed human captured");
            });
        }
        if (t == 112) {
            checkAttachment(mc.player);
            // Setting yRotO and xRotO as well keeps the screenshot at t == 115 from blending in
            // the old rotation.
            mc.player.setYRot(-25.0f);
            mc.player.yRotO = -25.0f;
            mc.player.setXRot(20.0f);
            mc.player.xRotO = 20.0f;
        }
        if (t == 115) frame("player-drag");
        if (t == 120) {
            server(p -> {
                // The player started at BASE.x - 3, so more than 0.2 blocks of +x movement shows
                // the drag.
                check(p.getX() > BASE.x - 3.0 + 0.2, "incapacitated human actually dragged");
                smoker.release();
                smoker.discard();
                bot.discard();
                SurvivorRuntime.reset(p);
                net.alnolia.left2mine.session.GameSessions.stop(p.serverLevel());
            });
        }
        // Steps after 120 only wait for the cleanup before the script reports that it is done.
        return t == 125;
    }

    /**
     * Discards common infected within 60 blocks and zeroes the wave counters and timers, with
     * readyToPanic set, so the director can start a new wave.
     */
    private static void nextWave(net.minecraft.server.level.ServerPlayer p) {
        var level = p.serverLevel();
        for (var e : level.getEntitiesOfClass(net.alnolia.left2mine.combat.CommonInfected.class,
                p.getBoundingBox().inflate(60.0))) {
            e.discard();
        }
        MapSavedData.get(level).edit(tag -> {
            tag.putBoolean("readyToPanic", true);
            tag.putLong("hordeMusicUntil", 0L);
            tag.putLong("panicScreamTime", 0L);
            tag.putInt("hordeCount", 0);
            tag.putInt("lurkingCount", 0);
        });
        InfectedPaths.clear(level);
    }

    /**
     * True only while the current GameMusic warning instance exists and the sound manager still
     * plays it.
     */
    private static boolean hordePlaying() {
        return GameMusic.warning() != null && Minecraft.getInstance()
                .getSoundManager().isActive(GameMusic.warning());
    }

    /**
     * Reads the smoker from the client level, so it checks capture data that arrived by sync and
     * not the server objects.
     */
    private static void checkAttachment(net.minecraft.world.entity.LivingEntity victim) {
        var captor = (SpecialInfected) Minecraft.getInstance().level.getEntity(smokerId);
        check(victim != null && captor != null && captor.victimId() == victim.getId()
                        && net.alnolia.left2mine.survival.SurvivorState.down(victim),
                "tracked downed capture arrives");
        var end = TongueGeometry.attachment(captor, victim, 1.0f);
        // Tongue height above the victim's feet; it must lie between 0 and 0.2 blocks, which is
        // torso height when lying face up.
        double height = end.y - victim.getY();
        check(height > 0.0 && height < 0.2,
                "tongue meets the face-up torso instead of the swimming hitbox height");
        // The endpoint difference between partial ticks 0 and 1 must equal the victim's own
        // interpolated movement within 1e-6, so the tongue end moves with the body.
        var motion = victim.getPosition(1.0f).subtract(victim.getPosition(0.0f));
        check(end.subtract(TongueGeometry.attachment(captor, victim, 0.0f)).distanceTo(motion) < 1.0e-6,
                "tongue endpoint follows interpolated dragging");
    }

    /**
     * Writes name.png next to the report file; the left2mine.combatClientReport property must be
     * set, or Path.of throws on null.
     */
    private static void frame(String name) throws Exception {
        try (var screenshot = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            screenshot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
        }
    }

    /**
     * Does not wait for the task; tick() instead waits on pending, and the player is looked up by
     * UUID when the task runs on the server thread.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> action) {
        pending = true;
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * A failed check throws; on the server thread server() catches it and stores it in failure.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
        synchronized (results) {
            results.append("PASS: ").append(message).append('\n');
        }
    }

    /**
     * Gives the PASS lines collected so far, one per line.
     */
    static String report() {
        return results.toString();
    }
}
