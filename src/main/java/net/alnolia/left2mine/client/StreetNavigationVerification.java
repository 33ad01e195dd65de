/*
 * Runs six attacker-navigation scenarios on a disposable Street save, driven from server level
 * ticks once the client's tick() has set started and only while the left2mine.streetNavigationOnly
 * property is true. Each scenario spans 300 calls of run(): the first call clears the world and
 * spawns a common infected (even scenarios) or a Tank (odd scenarios). Later calls pin the first
 * player at a fixed spot, heal them, and count damage as hits when the attacker is nearby. A
 * render hook takes one screenshot per scenario, and movement traces and PASS/FAIL lines are
 * written beside the report file. tick() rethrows any stored failure and returns done.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Server-side navigation regression on a disposable Street save. Each scenario
 * spawns an attacker against a pinned player, records movement traces and
 * screenshots, and checks that the attacker keeps landing hits.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class StreetNavigationVerification {
    /**
     * Set only by the client's tick(); server work waits for it.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * Calls of run() in the current scenario; 0 triggers setup and 300 ends the scenario.
     */
    private static int age;
    private static int scenario;
    private static int hits;
    /**
     * Hit count at age 200, used to require further hits in the last 100 ticks.
     */
    private static int hitsAt200;
    private static Mob attacker;
    /**
     * Fixed player position; attackers spawn at y -59, four blocks lower.
     */
    private static final Vec3 target = new Vec3(7.216350548923721D, -55.0D, -35.173958658668700D);
    /**
     * Index of the last scenario screenshotted; -1 lets scenario 0 get one.
     */
    private static int shot = -1;
    private static final StringBuilder checks = new StringBuilder();
    private static final StringBuilder trace = new StringBuilder();

    static boolean tick() {
        // Keeps the game from pausing when the window loses focus, which would stall the server
        // ticks the run depends on.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return done;
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.streetNavigationOnly")
                || attacker == null || age < 200 || shot == scenario) {
            return;
        }
        shot = scenario;
        Minecraft mc = Minecraft.getInstance();
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(folder().resolve("scene-" + scenario + ".png"));
        } catch (Exception ex) {
            failure = ex.toString();
        }
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.streetNavigationOnly") || !started
                || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level.players().isEmpty()) {
            return;
        }
        try {
            // Only the first player in the level is used.
            run(level, level.players().getFirst());
        } catch (Exception ex) {
            failure = ex.toString();
        }
    }

    private static void run(ServerLevel level, ServerPlayer p) throws Exception {
        // Post-increment: setup runs when age was 0, and age is 1 afterwards.
        if (age++ == 0) {
            // Setup discards every living entity except the player and rewrites map flags, so it
            // refuses any save whose path lacks this name.
            if (!level.getServer().getWorldPath(LevelResource.ROOT).toString()
                    .contains("combat-client-smoke-street")) {
                throw new IllegalStateException("Disposable Street save required");
            }
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            // Entities are gathered first and discarded afterwards, so the entity collection is
            // not changed while it is being iterated.
            ArrayList<Entity> old = new ArrayList<>();
            level.getAllEntities().forEach(e -> {
                if (e instanceof LivingEntity && e != p) old.add(e);
            });
            old.forEach(Entity::discard);
            SurvivorState.clear(p);
            MapSavedData.get(level).edit(t -> {
                t.putBoolean("inGame", false);
                t.putBoolean("survivalInGame", false);
                t.putBoolean("survivalStarted", false);
                t.putBoolean("inPanicEvent", true);
            });
            p.setGameMode(GameType.ADVENTURE);
            p.getAbilities().invulnerable = false;
            p.onUpdateAbilities();
            p.setHealth(20.0F);
            p.setAbsorptionAmount(0.0F);
            p.invulnerableTime = 0;
            attacker = scenario % 2 == 1
                    ? (Mob) SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level)
                    : new CommonInfected(CombatContent.COMMON.get(), level);
            // Spawn points: scenarios 0–1 at x 5.5, z -31.5; 2–3 at x 12.5, z -31.5; 4–5 at x
            // 13.5, z -33.5.
            attacker.setPos(scenario < 2 ? 5.5D : scenario < 4 ? 12.5D : 13.5D, -59.0D, scenario < 4 ? -31.5D : -33.5D);
            attacker.setOnGround(true);
            attacker.setTarget(p);
            level.addFreshEntity(attacker);
            InfectedPaths.clear(level);
            hitsAt200 = 0;
            hits = 0;
            trace.append("Scenario ").append(scenario).append(" target=").append(target)
                    .append(" goal=").append(InfectedPaths.targetPosition(p)).append('\n');
            // A failed check is only recorded, so the scenario still runs.
            check(CommonClimbing.clear(level, attacker, attacker.position(), attacker.position())
                    , "Case " + scenario + " starts in clear space");
        }

        // Re-teleporting each tick undoes knockback so the target never moves.
        p.teleportTo(level, target.x, target.y, target.z, -6.363617F, 30.0F);
        p.setDeltaMovement(Vec3.ZERO);
        p.setOnGround(true);
        // Damage counts as a hit only if the attacker is within √3 (about 1.73) blocks
        // horizontally, for example 1.28 and 0.17 blocks off gives a squared distance of 1.67.
        // Healing to full each tick means each damaging tick counts once.
        if (p.getHealth() < 20.0F) {
            if (attacker.position().subtract(target).horizontalDistanceSqr() < 3.0D) {
                hits++;
            }
            p.setHealth(20.0F);
        }
        if (age == 200) hitsAt200 = hits;

        if (age % 10 == 0) {
            Path path = attacker.getNavigation().getPath();
            boolean climbing = attacker instanceof CommonInfected common
                    ? common.climbing() : ((SpecialInfected)attacker).climbing();
            trace.append(scenario).append(" tick=").append(age).append(" pos=")
                    .append(attacker.position()).append(" ground=").append(attacker.onGround())
                    .append(" collision=").append(attacker.horizontalCollision)
                    .append(" climb=").append(climbing)
                    .append(" hits=").append(hits).append(" path=");
            if (path == null) trace.append("null");
            else {
                trace.append(path.canReach()).append(" [").append(path.getNextNodeIndex())
                        .append('/').append(path.getNodeCount()).append("] ");
                // Starts one node before the next node, so the node just reached also appears in
                // the trace.
                for (int i = Math.max(0, path.getNextNodeIndex() - 1); i < path.getNodeCount(); i++) {
                    trace.append(path.getNodePos(i)).append(' ');
                }
            }
            trace.append('\n');
            if (age == 200) {
                BlockPos b = attacker.blockPosition();
                // Dumps the 3×4×3 block states around the attacker, from one block below its feet
                // to two above.
                for (BlockPos pos : BlockPos.betweenClosed(b.offset(-1, -1, -1), b.offset(1, 2, 1))) {
                    trace.append(pos).append(' ').append(level.getBlockState(pos)).append('\n');
                }
            }
        }

        if (age == 300) {
            // Needs at least two hits in total, and more hits after age 200 than before.
            check(hits >= 2, "Case " + scenario + " reaches and repeatedly attacks the saved player: hits="
                    + hits + ", final=" + attacker.position());
            check(hits > hitsAt200, "Case " + scenario + " keeps pursuing after being pushed off the narrow railing: later hits=" + (hits - hitsAt200));
            CombatRuntime.cleanup(level);
            // Resetting age makes the next call set up the following scenario; the sixth
            // completion sets done.
            age = 0;
            if (++scenario == 6) done = true;
        }
        // An age of 0 after a reset is also a multiple of 20, so the files are rewritten at each
        // scenario's end.
        if (age % 20 == 0 || done) {
            Files.writeString(folder().resolve("movement.txt"), trace);
            Files.writeString(folder().resolve("checks.txt"), checks);
        }
    }

    private static java.nio.file.Path folder() {
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    private static void check(boolean ok, String label) {
        // Never throws, so failures appear only in report() and checks.txt.
        checks.append(ok ? "PASS: " : "FAIL: ").append(label).append('\n');
    }

    static String report() {
        return checks.toString();
    }

    private StreetNavigationVerification() {
    }
}
