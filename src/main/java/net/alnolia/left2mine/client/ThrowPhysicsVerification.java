/*
 * Runs a scripted client and integrated-server test of thrown carryables and grenades that tumble,
 * bounce, ignite, settle and persist. tick is called once per client tick and counts t from -19.
 * At fixed values of t it queues tasks on the server thread through server; these build a walled
 * test area, spawn projectiles and check their state. Client-side steps compare entity sync and
 * rotations and request screenshots, which frame writes after the next rendered frame. Each passed
 * check message is kept for report and for the text of a later failure.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.Carryables;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GrenadeKind;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.TumblingProjectile;
import net.alnolia.left2mine.session.MapRuntime;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ThrowPhysicsVerification {
    /**
     * Passed check messages, each stored once, in the order they first passed.
     */
    private static final List<String> checks = new ArrayList<>();
    /**
     * Reference rotation per tracked projectile; its keys are the set monitored every tick, and
     * ceilingJar is not among them.
     */
    private static final Map<TumblingProjectile, Quaternionf> initial = new LinkedHashMap<>();
    /**
     * Projectiles whose rotation moved well away from their reference.
     */
    private static final Set<TumblingProjectile> rotated = new HashSet<>();
    private static final Set<TumblingProjectile> bounced = new HashSet<>();
    /**
     * A projectile stays in here after its first ground contact, so rebound tracking continues
     * through later airborne ticks.
     */
    private static final Set<TumblingProjectile> touched = new HashSet<>();
    /**
     * Highest vertical speed seen after first ground contact, reported in the rebound failure
     * message.
     */
    private static final Map<TumblingProjectile, Double> rebound = new HashMap<>();
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * ticks counts calls made while no task is pending; captures counts screenshots written by
     * frame.
     */
    private static int ticks, captures;
    /**
     * Base name of a requested screenshot; frame clears it after one attempt.
     */
    private static String capture;
    /**
     * Block at the player's x and z at y 180; every layout block and spawn position is offset from
     * it.
     */
    private static BlockPos base;
    private static CarryableEntity propane, gas, wall, step, saved;
    private static ThrownWeapon pipe, molotov, bile, ceilingJar;
    private static CommonInfected target;
    private static Vec3 restingPosition;
    private static Quaternionf restingRotation;
    /**
     * Entity ids of propane, gas, pipe, molotov and bile in that order, written on the server
     * thread and read by client checks.
     */
    private static volatile int[] ids;
    private static final Set<Integer> seenOnClient = new HashSet<>();
    /**
     * Settled propane and gas rotations taken on the server at t = 165 for the client comparison
     * at t = 175.
     */
    private static volatile Quaternionf[] serverRotations;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Does nothing unless the left2mine.throwPhysicsOnly system property is true and a capture
        // was requested.
        if (!Boolean.getBoolean("left2mine.throwPhysicsOnly") || capture == null) return;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // Screenshots go into the directory that holds the report file.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(capture + ".png"));
            captures++;
        } catch (Exception e) {
            // The error is stored and rethrown by the next tick instead of escaping the render
            // event.
            failure = e.toString();
        } finally {
            // Cleared even on failure, so each request gets at most one attempt.
            capture = null;
        }
    }

    /**
     * Returns true once t passes 223. While a server task is pending it returns false without
     * advancing ticks, so each scheduled step runs only after the previous server task has
     * finished.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        Minecraft mc = Minecraft.getInstance();
        // The offset makes the first call give t = -19, leaving a run of ticks between building
        // the layout and spawning.
        int t = ++ticks - 20;

        if (t == -19) server(p -> {
            ServerLevel level = p.serverLevel();
            CombatRuntime.cleanup(level); BotRoster.clear(level);
            base = p.blockPosition().atY(180);
            level.setDayTime(6000L);
            level.setWeatherParameters(10000, 0, false, false);
            // Clears a 23 by 34 area nine blocks high above a stone floor at y 179; the player is
            // then placed 3.5 blocks before the base, facing +z, with night vision for the
            // captures.
            for (int x = -11; x <= 11; x++) for (int z = -6; z <= 27; z++) for (int y = -1; y < 9; y++)
                level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            p.teleportTo(level, base.getX() + 0.5D, 180.0D, base.getZ() - 3.5D, 0.0F, 0.0F);
            p.getInventory().clearContent(); p.inventoryMenu.broadcastChanges();
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0, false, false));
            // Glass pane barrier, a slab-to-block step, and a ceiling block above the upward jar.
            for (int x = -10; x <= -6; x++) for (int y = 0; y < 7; y++)
                level.setBlock(base.offset(x, y, 8), Blocks.GLASS_PANE.defaultBlockState(), 2);
            // Slabs cover z 12 to 14 and full blocks cover z 15 to 18 across x 5 to 8, in the path
            // of the step gas can thrown from z 10.
            for (int z = 12; z < 19; z++) for (int x = 5; x < 9; x++)
                level.setBlock(base.offset(x, 0, z), (z < 15 ? Blocks.STONE_SLAB : Blocks.STONE).defaultBlockState(), 2);
            // Sits two blocks above the ceiling jar's spawn height at x 9, z 3.
            level.setBlock(base.offset(9, 4, 3), Blocks.STONE.defaultBlockState(), 2);
        });

        if (t == 1) server(p -> {
            ServerLevel level = p.serverLevel();
            // at offsets from the base's bottom centre: at(-3, 3, 2) is (base.x - 2.5, base.y + 3,
            // base.z + 2.5). Velocities are in blocks per tick.
            propane = carry(p, CarryableKind.PROPANE, at(-3.0D, 3.0D, 2.0D), new Vec3(0.04D, 0.28D, 0.50D));
            gas = carry(p, CarryableKind.GAS_CAN, at(0.0D, 3.0D, 2.0D), new Vec3(0.02D, 0.28D, 0.50D));
            // Thrown at 1.4 along z from z 2.5 toward the glass pane row at z 8.
            wall = carry(p, CarryableKind.PROPANE, at(-8.0D, 2.0D, 2.0D), new Vec3(0.0D, 0.10D, 1.40D));
            step = carry(p, CarryableKind.GAS_CAN, at(7.0D, 2.0D, 10.0D), new Vec3(0.0D, 0.08D, 0.38D));
            pipe = throwable(p, GrenadeKind.PIPE_BOMB, at(-2.0D, 3.0D, 19.0D), new Vec3(0.0D, 0.35D, 0.25D));
            molotov = throwable(p, GrenadeKind.MOLOTOV, at(-3.0D, 3.0D, 20.0D), new Vec3(0.0D, 0.0D, 0.20D));
            target = CombatContent.COMMON.get().create(level);
            target.setNoAi(true); target.setPos(at(3.0D, 0.0D, 22.0D));
            level.addFreshEntity(target);
            bile = throwable(p, GrenadeKind.BILE_BOMB, at(3.0D, 2.0D, 16.0D), new Vec3(0.0D, 0.15D, 1.00D));
            // Launched straight up under the stone block at y + 4.
            ceilingJar = throwable(p, GrenadeKind.BILE_BOMB, at(9.0D, 2.0D, 3.0D), new Vec3(0.0D, 0.90D, 0.0D));
            // Reference rotations: a half turn about Y for thrown weapons and identity for
            // carryables.
            for (TumblingProjectile object : List.of(propane, gas, wall, step, pipe, molotov, bile))
                initial.put(object, new Quaternionf().rotationY(object instanceof ThrownWeapon ? (float) Math.PI : 0.0F));
            // The order must match the names list at t = 35 and the two indices used at t = 175.
            ids = new int[] {propane.getId(), gas.getId(), pipe.getId(), molotov.getId(), bile.getId()};
        });

        // Queues one server task per tick through t = 116.
        if (t > 1 && t < 117) server(p -> {
            // Only validate entities that are still alive.
            for (TumblingProjectile projectile : initial.keySet()) if (!projectile.isRemoved()) {
                Quaternionf q = projectile.bodyRotation(1.0F);
                checkFinite(projectile, q);
                // The absolute dot is used because q and -q are the same rotation; below 0.97
                // means a turn of more than about 28 degrees (2·acos 0.97).
                if (Math.abs(q.dot(initial.get(projectile))) < 0.97D) rotated.add(projectile);
                if (projectile.onGround()) touched.add(projectile);
                if (touched.contains(projectile)) {
                    // Track the peak upward velocity after the first ground contact.
                    rebound.merge(projectile, projectile.getDeltaMovement().y, Math::max);
                    // Any upward speed above 0.025 after landing counts as a rebound.
                    if (projectile.getDeltaMovement().y > 0.025D) bounced.add(projectile);
                }
                // The pane row starts at z 8, so the box may reach at most 0.65 into that block.
                if (projectile == wall) check(projectile.getBoundingBox().maxZ <= base.getZ() + 8.65D,
                        "Thin pane contains the thrown tank");
            }
        });

        // frame takes the screenshot after the next rendered frame.
        if (t == 5 || t == 12 || t == 25 || t == 65 || t == 105) capture = "throw-physics-" + t;
        // Records each id that the client level has resolved as a tumbling projectile at least
        // once.
        if (t > 1 && ids != null) for (int id : ids) if (mc.level.getEntity(id) instanceof TumblingProjectile) seenOnClient.add(id);

        // Client-side check; it throws directly from tick rather than through failure.
        if (t == 35) for (int i = 0; i < ids.length; i++)
            check(seenOnClient.contains(ids[i]), "Tumbling object synchronizes to client: "
                + List.of("propane", "gas", "pipe", "molotov", "bile").get(i));

        if (t == 35) server(p -> {
            check(rotated.containsAll(List.of(propane, gas, pipe, molotov, bile)), "All five kinds tumble in flight");
            check(bounced.contains(propane) && bounced.contains(gas),
                "Both carryables rebound off terrain: propane=" + rebound.get(propane)
                    + ", gas=" + rebound.get(gas));
            // Fire must lie within 3 blocks horizontally and 2 vertically of where the molotov
            // ended.
            check(molotov.isRemoved() && fireNear(p, molotov.blockPosition()), "Molotov still ignites on floor impact");
            check(bile.isRemoved() && target.hasEffect(SpecialContent.INFECTED_BILE), "Tumbling bile jar still coats a directly hit infected");
            // Being removed within its first 8 ticks while still above y + 2 means it broke on the
            // ceiling and not on the floor.
            check(ceilingJar.isRemoved() && ceilingJar.tickCount < 8 && ceilingJar.getY() > base.getY() + 2.0D,
                "Bile jar shatters on ceiling contact before falling back down");
            check(!wall.armed() && wall.position().z < base.getZ() + 8.0D,
                "Wall impact leaves propane intact on the near side");
        });
        // If the pipe is already removed, it must have gone at exactly age 116; otherwise its age
        // must still be below 116.
        if (t == 114) server(p -> check(pipe.isRemoved() ? pipe.tickCount == 116 : pipe.tickCount < 116,
            "Pipe bomb retains its fuse while bouncing: server age=" + pipe.tickCount + ", removed=" + pipe.isRemoved()));
        if (t == 118) server(p -> check(pipe.isRemoved() && pipe.tickCount == 116, "Pipe bomb detonates exactly on tick 116"));

        if (t == 165) server(p -> {
            for (CarryableEntity carryable : List.of(propane, gas, wall, step))
                check(carryable.settled() && !carryable.armed(), "Carryable settles without ignition: "
                    + carryable.kind() + " " + carryable.position() + " velocity=" + carryable.getDeltaMovement());
            // A slab top is half a block up, so a height of at least 0.48 above the base puts the
            // can on the step.
            check(step.getY() >= base.getY() + 0.48D, "Gas can settles on raised slab/step support");
            // Reference pose for the jitter and save/load checks.
            restingPosition = gas.position();
            restingRotation = gas.bodyRotation(1.0F);
            serverRotations = new Quaternionf[] {propane.bodyRotation(1.0F), gas.bodyRotation(1.0F)};
        });
        // Client check on propane and gas, ids[0] and ids[1], against the server poses from t =
        // 165.
        if (t == 175) for (int i = 0; i < 2; i++) {
            TumblingProjectile e = (TumblingProjectile) mc.level.getEntity(ids[i]);
            check(e != null && Math.abs(e.bodyRotation(1.0F).dot(serverRotations[i])) > 0.999D,
                "Client and server agree on settled rotation");
        }
        if (t == 190) server(p -> {
            // A squared distance under 1e-10 allows at most 1e-5 blocks of drift.
            check(gas.position().distanceToSqr(restingPosition) < 1.0E-10D
                && Math.abs(gas.bodyRotation(1.0F).dot(restingRotation)) > 0.99999D,
                "Resting gas can stays still without jitter");
            // Round-trips the gas can through NBT into a new entity; saved replaces gas from here
            // on.
            CompoundTag tag = new CompoundTag(); gas.saveWithoutId(tag); gas.discard();
            saved = CombatContent.CARRYABLE_ENTITY.get().create(p.level());
            saved.load(tag); p.serverLevel().addFreshEntity(saved);
        });
        if (t == 205) server(p -> {
            check(saved.kind() == CarryableKind.GAS_CAN && saved.position().distanceTo(restingPosition) < 0.03D
                && Math.abs(saved.bodyRotation(1.0F).dot(restingRotation)) > 0.999D,
                "Save/load preserves the resting gas can pose");
            // Stands 1.4 blocks toward -z from the can, facing +z, before trying the pickup.
            p.teleportTo(p.serverLevel(), saved.getX(), saved.getY(), saved.getZ() - 1.4D, 0.0F, 0.0F);
            check(Carryables.pickup(p, saved), "Sideways resting gas can remains pickable");
            Carryables.release(p, false);
            // Remove the floor under the resting propane so losing support must wake it.
            AABB bounds = propane.getBoundingBox();
            // Clears the floor blocks at y - 1 under the propane box, widened by 0.1 on each side.
            for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX - 0.1D, base.getY() - 1, bounds.minZ - 0.1D),
                BlockPos.containing(bounds.maxX + 0.1D, base.getY() - 1, bounds.maxZ + 0.1D)))
                p.serverLevel().removeBlock(pos, false);
        });
        if (t == 220) server(p -> {
            // Falling below y - 0.2 shows that the propane dropped into the hole.
            check(propane.getY() < base.getY() - 0.2D, "Removing support wakes a sleeping carryable");
            CombatRuntime.cleanup(p.serverLevel());
            check(captures >= 5, "Flight and landing frames captured on the real client");
            p.removeAllEffects();
        });
        // Ends at t = 224, after the t = 220 server task has run.
        return t > 223;
    }

    private static void checkFinite(TumblingProjectile e, Quaternionf q) {
        // Summing the squared lengths makes any NaN or infinite component give a non-finite total.
        if (!q.isFinite() || !Double.isFinite(e.position().lengthSqr() + e.getDeltaMovement().lengthSqr()))
            throw new IllegalStateException("Non-finite body state");
    }

    private static boolean fireNear(ServerPlayer p, BlockPos center) {
        // Searches a 7 by 5 by 7 box around center.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-3, -2, -3), center.offset(3, 2, 3)))
            if (MapRuntime.is(p.level().getBlockState(pos), "molotovfire")) return true;
        return false;
    }

    private static CarryableEntity carry(ServerPlayer p, CarryableKind kind, Vec3 pos, Vec3 velocity) {
        // Spawns with the given owner and velocity, and returns the entity for later checks.
        CarryableEntity e = CarryableEntity.create(p.serverLevel(), kind.item().getDefaultInstance(), pos);
        e.setOwner(p); e.setDeltaMovement(velocity); p.serverLevel().addFreshEntity(e); return e;
    }

    private static ThrownWeapon throwable(ServerPlayer p, GrenadeKind kind, Vec3 pos, Vec3 velocity) {
        ThrownWeapon e = kind.entity().create(p.level()); e.setOwner(p); e.setPos(pos); e.setDeltaMovement(velocity);
        p.serverLevel().addFreshEntity(e); return e;
    }

    private static Vec3 at(double x, double y, double z) {
        return Vec3.atBottomCenterOf(base).add(x, y, z);
    }

    private static void server(Consumer<ServerPlayer> action) {
        // pending keeps tick waiting until the task ends.
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                // The failure text lists every check passed so far and is shown when tick rethrows
                // it.
                failure = e + "\n" + String.join("\n", checks);
            } finally { pending = false; }
        });
    }

    private static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException(text);
        // Only passing checks reach here; repeats from per-tick checks are skipped.
        if (!checks.contains(text)) checks.add(text);
    }

    /**
     * Lists the passed checks in the order they first passed.
     */
    static String report() {
        return "PASS: Connected throwable physics\n" + String.join("\n", checks) + "\n";
    }

    private ThrowPhysicsVerification() {}
}
