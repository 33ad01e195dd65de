/*
 * Once the client tick sets started, each server level tick calls run. run loads a tank mob by a
 * fixed UUID, can swap it for a common infected, and sends nearby infected toward the player along
 * freshly searched routes. It then watches the tank for up to 160 ticks. Each tick the player is
 * pinned in place, and the tank's lowest Y and first landing tick are tracked. A movement trace is
 * written next to the report path every 20 ticks and again at the end, and the verdicts are placed
 * in result. The client and server threads share only the volatile flags and the final strings.
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialInfected;

/** Loads the saved Chamber copy and checks that its tank dismounts the ladder onto the upper walkway. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SavedChamberVerification {
    private static volatile boolean started, done;
    private static volatile String failure;
    /**
     * age counts observed ticks after setup, loading counts ticks spent waiting for the tank to
     * load, and landedAt stays 0 until the landing condition first holds.
     */
    private static int age, loading, landedAt;
    private static Mob tank;
    /**
     * Starts at positive infinity so the first Math.min takes the tank's actual Y.
     */
    private static double lowest = Double.POSITIVE_INFINITY;
    private static final StringBuilder trace = new StringBuilder();
    private static String result = "";

    static boolean tick() {
        // Reapplied every call, and started lets the server-side handler begin work.
        Minecraft.getInstance().options.pauseOnLostFocus = false; started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Does nothing unless the savedChamberOnly property is set, the client has started, the
        // run is unfinished with no failure, and the level is a server level with a player.
        if (!Boolean.getBoolean("left2mine.savedChamberOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        // Exceptions are stored instead of propagated, so the server tick carries on and the
        // client tick reports the failure.
        try { run(level, level.players().getFirst()); } catch (Exception ex) { failure = ex.toString(); }
    }

    private static void run(ServerLevel level, ServerPlayer player) throws Exception {
        // The setup branch repeats each tick until the tank is found, because age only increases
        // after it. The tank gets 99 ticks of waiting; on the 100th miss the run fails.
        if (age == 0) {
            // Refuses to run unless the world folder path contains the marker name, since the run
            // discards and modifies saved entities.
            if (!level.getServer().getWorldPath(LevelResource.ROOT)
                    .toString().contains("combat-client-smoke-chamber-saved")) throw new IllegalStateException("Disposable saved Chamber copy required");
            tank = (Mob) level.getEntity(UUID.fromString("a1be0702-381f-4249-9dd2-f05a543a6cde"));
            if (tank == null) {
                if (++loading < 100) return;
                throw new IllegalStateException("Saved Tank missing after entity loading");
            }
            trace.append("Saved Tank ").append(tank.getUUID()).append(" pos=").append(tank.position()).append('\n');
            if (Boolean.getBoolean("left2mine.savedChamberCommon")) {
                CommonInfected common = new CommonInfected(CombatContent.COMMON.get(), level);
                common.setPos(tank.position()); common.setYRot(tank.getYRot()); common.setPanic(true);
                // Max health is raised before the tank's health is copied, so a value above the
                // common's default maximum is not clamped.
                common.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2000); common.setHealth(tank.getHealth());
                tank.discard(); level.addFreshEntity(common); tank = common;
                trace.append("Common substituted at the same position: ").append(common.getUUID()).append('\n');
            }
            player.getAbilities().invulnerable = true; player.onUpdateAbilities();
            for (Mob actor : level.getEntitiesOfClass(Mob.class, new AABB(-486, -34, 164, -483, -19, 167))) {
                if (!(actor instanceof CommonInfected) && !(actor instanceof SpecialInfected)) continue;
                // Clears InfectedPaths before each search so every resumed actor gets its own
                // route to the player.
                actor.setTarget(player); InfectedPaths.clear(level);
                InfectedPaths.Result route = InfectedPaths.findCommon(level, actor.blockPosition(), player);
                trace.append("Resumed ").append(actor.getUUID()).append(" searched=").append(route.searched())
                        .append(" reaches=").append(route.reaches()).append('\n');
                actor.getNavigation().moveTo(route.path(), 1.0D);
            }
        }
        age++; lowest = Math.min(lowest, tank.getY());
        // Landing is the first tick the tank is off the ladder, on the ground, within 0.05 of Y
        // −22, and more than √0.5 ≈ 0.71 blocks horizontally from the fixed reference point.
        if (landedAt == 0 && !tank.onClimbable() && tank.onGround() && Math.abs(tank.getY() + 22) < .05
                && tank.position().subtract(new Vec3(-484.4725, -22, 165.5)).horizontalDistanceSqr() > .5) landedAt = age;
        // Pin the player at a fixed spot so the infected chase a stationary target.
        player.teleportTo(level, -473.7749328187781, -22, 160.96652120688444, 80.30267f, 1.85019f);
        player.setDeltaMovement(Vec3.ZERO);
        // Traces age 1 and then every even age, halving the log size while still recording the
        // first observed tick.
        if (age % 2 == 0 || age == 1) {
            trace.append("t=").append(age).append('\n');
            for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(-487, -34, 163, -482, -18, 168))) {
                PathNavigation nav = mob.getNavigation(); Path path = nav.getPath();
                trace.append(mob.getUUID()).append(' ').append(mob.getType()).append(" pos=").append(mob.position())
                        .append(" velocity=").append(mob.getDeltaMovement()).append(" hp=").append(mob.getHealth())
                        .append(" ground=").append(mob.onGround()).append(" ladder=").append(mob.onClimbable())
                        .append(" action=").append(mob instanceof SpecialInfected s ? s.action() : 0);
                if (mob.getTarget() != null) trace.append(" target=").append(mob.getTarget().getUUID()).append('@').append(mob.getTarget().position());
                trace.append(" next=").append(path == null ? -1 : path.getNextNodeIndex());
                if (path != null) for (int i = 0; i < path.getNodeCount(); i++) trace.append(" -> ").append(path.getNodePos(i));
                // Private navigation fields are read by reflection, only for the class named
                // InfectedNavigation; if a field is absent, getDeclaredField throws and the run
                // records a failure.
                if (nav.getClass().getSimpleName().equals("InfectedNavigation")) for (String name : List.of("climb", "approachTicks", "waitingTicks", "waitingOnClimb", "mantleTicks")) {
                    Field f = nav.getClass().getDeclaredField(name); f.setAccessible(true); trace.append(' ').append(name).append('=').append(f.get(nav));
                }
                trace.append('\n');
            }
        }
        // Periodic snapshot, so the trace is still on disk if the run stops before finishing.
        if (age % 20 == 0) Files.writeString(folder().resolve("movement.txt"), trace);
        // Ends at tick 160 or when the tank dies. Escape requires more than 2 blocks horizontally
        // from the reference point (squared distance over 4) and a Y within 0.15 of −22. Tick 40
        // is two seconds at 20 ticks per second.
        if (age == 160 || !tank.isAlive()) {
            boolean escaped = tank.position().subtract(new Vec3(-484.4725, -22, 165.5)).horizontalDistanceSqr() > 4
                    && Math.abs(tank.getY() + 22) < .15;
            result = (escaped ? "PASS: " : "FAIL: ") + "Saved ladder leader leaves for upper walkway: "
                    + tank.position() + " hp=" + tank.getHealth() + " ticks=" + age + "\n"
                    + ((landedAt > 0 && landedAt <= 40) ? "PASS: " : "FAIL: ")
                    + "Dismounts within two seconds: landed at tick " + landedAt + "\n"
                    + (lowest >= -22.05 ? "PASS: " : "FAIL: ")
                    + "Does not drop down the shaft while dismounting: lowest=" + lowest + "\n";
            Files.writeString(folder().resolve("movement.txt"), trace); done = true;
        }
    }

    private static java.nio.file.Path folder() {
        // Writes go to the folder that holds the report file named by the
        // left2mine.combatClientReport property.
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    /**
     * Empty until the run has finished and done is set.
     */
    static String report() { return result; }

    private SavedChamberVerification() {}
}
