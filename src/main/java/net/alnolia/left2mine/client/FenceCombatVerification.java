/*
 * Runs a client-side test driven by tick(age), which fires fixed steps at ages 1, 10, 20, 23, 30
 * and 35. Ages 1 and 10 queue work on the integrated server through server(): age 1 builds a fence
 * beside a wall, ray-tests it and checks shoves, and age 10 sends two real bullet impacts. Later
 * ages build blood decals and blood bursts on the client and count the results. Shared static
 * fields carry state between steps: positions from age 1, a flag set when the server checks
 * finish, a pending screenshot name that frame() consumes, and a screenshot counter. A failed
 * check on the server thread is stored in failure and rethrown on the next client tick; tick
 * returns true only at age 35.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.combat.BulletImpact;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;

/** Client check for exact fence hits, decals and blood particle counts. */
final class FenceCombatVerification {
    /**
     * Written on the server thread and read by the client thread, hence volatile; once set, every
     * later tick call throws with this text.
     */
    private static volatile String failure;
    /**
     * Set only as the last statement of the age-1 task, so it stays false if any check there
     * threw.
     */
    private static volatile boolean mechanics;
    /**
     * Chosen on the server thread at age 1 and read by the client at ages 10 to 30.
     */
    private static BlockPos fence;
    private static BlockPos wall;
    /**
     * Name of the next screenshot; frame() takes it and clears it.
     */
    private static String capture;
    /**
     * Age 35 expects 2: one request at age 20 and one at age 23.
     */
    private static int frames;

    /**
     * age is the caller's counter and must pass through 1, 10, 20, 23, 30 and 35 in that order;
     * each branch relies on state from earlier ones.
     */
    static boolean tick(final int age) {
        if (failure != null) throw new IllegalStateException(failure);
        final Minecraft mc = Minecraft.getInstance();
        if (age == 1) server(p -> {
            final ServerLevel level = p.serverLevel();
            final BlockPos base = p.blockPosition();
            // Fence four blocks along +z from the player, with a stone-brick wall directly east,
            // so the EAST connection gives a rail that touches the wall.
            fence = base.offset(0, 0, 4);
            wall = fence.east();
            level.setBlock(wall, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(fence, Blocks.OAK_FENCE.defaultBlockState().setValue(FenceBlock.EAST, true), Block.UPDATE_ALL);
            level.setBlock(base.offset(0, 4, 2), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Block.UPDATE_ALL);
            final Vec3 origin = Vec3.atLowerCornerOf(fence);
            // The ray runs along +z at x 0.85, through the east rail only; it must stop at the
            // rail's north face, z = fence z + 7/16, and not on a larger collision box.
            final BlockHitResult rail = CombatSight.clip(level,
                    origin.add(0.85, 0.8, -1), origin.add(0.85, 0.8, 1), p, true);
            check(rail.getType() == HitResult.Type.BLOCK && rail.getBlockPos().equals(fence)
                    && Math.abs(rail.getLocation().z - (fence.getZ() + 7.0 / 16.0)) < 1.0e-6,
                    "Shot hits visible rail, not movement barrier");
            // y 0.65 lies between the lower rail (0.375–9/16) and the top rail (0.75–15/16), so
            // the ray must miss.
            final BlockHitResult gap = CombatSight.clip(level,
                    origin.add(0.85, 0.65, -1), origin.add(0.85, 0.65, 1), p, true);
            check(gap.getType() == HitResult.Type.MISS, "Shot passes rail gap");
            // y 1.25 is above every rail and post band checked here, so no hit may register.
            final BlockHitResult top = CombatSight.clip(level,
                    origin.add(0.5, 1.25, -1), origin.add(0.5, 1.25, 1), p, true);
            check(top.getType() == HitResult.Type.MISS, "No phantom hit above fence");
            final BlockHitResult post = CombatSight.clip(level,
                    origin.add(0.5, 0.5, -1), origin.add(0.5, 0.5, 1), p, true);
            check(post.getBlockPos().equals(fence), "Shot hits post");
            // A shove pushes horizontally and keeps the body's vertical motion,
            // both on the ground and while falling.
            final CommonInfected body = CombatContent.COMMON.get().create(level);
            body.setNoAi(true);
            level.addFreshEntity(body);
            // Two passes: grounded with no vertical speed, then airborne with vy -0.2; each time
            // vy must be unchanged within 1e-9 and horizontal speed must exceed 0.5.
            for (final double vy : new double[]{0.0, -0.2}) {
                body.moveTo(p.position().add(0.0, 0.0, 1.0));
                body.setOnGround(vy == 0.0);
                body.setDeltaMovement(0.0, vy, 0.0);
                // Clears the held item's cooldown so the second shove is not refused by the first
                // one's cooldown.
                p.getCooldowns().removeCooldown(p.getMainHandItem().getItem());
                check(GunItem.handle(p, new GunAction(p.getInventory().selected, 2)), "Shove accepted");
                check(Math.abs(body.getDeltaMovement().y - vy) < 1.0e-9
                        && body.getDeltaMovement().horizontalDistance() > 0.5, "Shove slides without upward launch and preserves falling");
            }
            body.discard();
            mechanics = true;
        });
        if (age == 10) server(p -> {
            final Vec3 origin = Vec3.atLowerCornerOf(fence);
            // Real shot packets: one through the post and one through the rail.
            for (final Vec3 point : new Vec3[]{origin.add(0.5, 0.5, -1), origin.add(0.85, 0.8, -1)}) {
                BulletImpact.send(p.serverLevel(), CombatSight.clip(p.serverLevel(), point, point.add(0, 0, 2), p, true), false);
            }
        });
        if (age == 20) {
            check(mechanics, "Mechanics checks finished");
            final Vec3 root = Vec3.atLowerCornerOf(fence);
            // x = fence x + 1 is the wall's west face; y 0.65 falls in the gap between the rails,
            // where the wall is exposed.
            final Vec3 point = root.add(1.0, 0.65, 0.5);
            final BloodDecal attached = new BloodDecal(mc.level, point, Direction.WEST);
            // At least one face must lie on the wall, face WEST and span the point in y and z.
            check(attached.faces.stream().anyMatch(f -> f.block().equals(wall)
                    && f.normal() == Direction.WEST && f.a().y <= point.y && f.c().y >= point.y
                    && Math.min(f.a().z, f.c().z) <= point.z && Math.max(f.a().z, f.c().z) >= point.z),
                    "Exposed wall between touching fence rails accepts decal");
            final BloodDecal rail = new BloodDecal(mc.level, root.add(0.85, 0.8, 7.0 / 16.0), Direction.NORTH);
            // Every face must stay on the fence, inside either the top-rail band (0.75 to 15/16)
            // or the lower-rail band (0.375 to 9/16).
            check(!rail.faces.isEmpty() && rail.faces.stream().allMatch(f -> f.block().equals(fence)
                    && ((f.a().y >= fence.getY() + 0.75 && f.c().y <= fence.getY() + 15.0 / 16.0)
                    || (f.a().y >= fence.getY() + 0.375 && f.c().y <= fence.getY() + 9.0 / 16.0))),
                    "Rail decal stays on rail geometry");
            // Adds a local mark at the wall point; with the two packets from age 10, this gives
            // the three decals required.
            BulletImpactClient.receive(new BulletImpact.Received(new BulletImpact(
                    mc.level.dimension().location(), point, Direction.WEST, false)));
            check(BulletImpactClient.DECALS.size() >= 3, "Actual impact packets and attachment mark received");
            capture = "fence-decals";
            BloodClient.clear();
            // With AMOUNT at 3, the hit burst must yield 7 or 8 particles.
            BloodSettings.AMOUNT.set(3);
            final BloodNetwork.Burst hit = new BloodNetwork.Burst(mc.level.dimension().location(),
                    mc.player.position().add(0, 0, 2), Vec3.ZERO, 1.6F, false, false, false, 1L);
            BloodClient.receive(new BloodNetwork.Received(hit));
            check(BloodClient.particleCount() >= 7 && BloodClient.particleCount() <= 8,
                    "Hit particle count reduced from ten to seven/eight");
        }
        // Screenshot of the hit burst taken a few frames after it spawns.
        if (age == 23) capture = "dark-blood-hit";
        if (age == 30) {
            // Cleared first so the count at this age covers only the second burst, the one created
            // with the first flag set.
            BloodClient.clear();
            BloodClient.receive(new BloodNetwork.Received(new BloodNetwork.Burst(mc.level.dimension().location(),
                    mc.player.position().add(0, 0, 2), Vec3.ZERO, 1.6F, true, false, false, 2L)));
            check(BloodClient.particleCount() == 75, "Death particle burst reduced by 25 percent");
        }
        // Final step: both screenshots must exist, and returning true ends the test.
        if (age == 35) { check(frames == 2, "Screenshots captured"); return true; }
        return false;
    }

    @FunctionalInterface private interface Checked { void run(ServerPlayer player) throws Exception; }
    /**
     * Queues the task on the integrated server; the player is looked up there by UUID, and any
     * exception, including a failed check, becomes failure.
     */
    private static void server(final Checked task) {
        final Minecraft mc = Minecraft.getInstance();
        final UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                task.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (final Exception ex) { failure = ex.toString(); }
        });
    }

    /**
     * Called each frame and does nothing until a capture is pending; the PNG goes in the folder of
     * the file named by left2mine.combatClientReport.
     */
    static void frame() throws IOException {
        if (capture == null) return;
        final Path path = Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(capture + ".png");
        // Cleared before writing, so each request yields at most one screenshot even if writing
        // fails.
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(path);
        }
        frames++;
    }
    private static void check(final boolean ok, final String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    /**
     * Fixed summary, returned only after tick has passed every check.
     */
    static String report() {
        return "PASS: Fence post/rail hits, rail gaps and above-fence misses, attached wall decal clipping, actual impact packets, grounded/falling horizontal shoves, 7–8 hit particles and 75 death particles. Two screenshots.\n";
    }
}
