/*
 * Checks, as a client-driven run switched on by the left2mine.dropFireOnly system property, how
 * items are tossed and how Molotov fire is placed, supported and spread. The caller keeps calling
 * tick, which counts steps only while no server task is in flight. At fixed step numbers, tick
 * posts work to the integrated server through server and checks the results on both sides. Passing
 * checks are collected for report, while failures on the server or render thread are stored in
 * failure and rethrown by the next tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GrenadeKind;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class DropFireVerification {
    /**
     * Written from the server or render thread and rethrown at the start of the next tick, so
     * failures off the caller's thread still stop the run.
     */
    private static volatile String failure;
    /**
     * Set only at the end of the step-1 server task; step 20 requires it, which proves that task
     * ran to completion without throwing.
     */
    private static volatile boolean done;
    /**
     * Item velocity seen before any other toss handler has run; compared by after.
     */
    private static Vec3 before;
    /**
     * Incremented once per toss by after; step 1 expects one more per drop and eight in total.
     */
    private static int drops;
    /**
     * Counts only the tick calls made after warm-up with no server task pending; its value picks
     * the step to run.
     */
    private static int elapsed;
    /**
     * Written at step 10 and quoted in that step's failure message.
     */
    private static volatile int visibleLoot;

    /**
     * Highest priority, so the recorded velocity is the one the toss started with, before other
     * handlers adjust it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(ItemTossEvent event) {
        if (Boolean.getBoolean("left2mine.dropFireOnly"))
            before = event.getEntity().getDeltaMovement();
    }

    /**
     * Lowest priority, so it sees the final velocity. A sprinting player tossing an item that
     * MapLoot.slot accepts must end with exactly twice the recorded velocity, and every other toss
     * must end with it unchanged, within 1e-6.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(ItemTossEvent event) {
        if (!Boolean.getBoolean("left2mine.dropFireOnly")) return;
        double factor = event.getPlayer().isSprinting() && MapLoot.slot(event.getEntity().getItem()) >= 0 ? 2.0 : 1.0;
        check(event.getEntity().getDeltaMovement().distanceTo(before.scale(factor)) < 1.0E-6, "Actual toss velocity factor " + factor);
        drops++;
    }

    /**
     * Returns true only once the last step passes. Calls return false without counting while a
     * posted task is pending or before the local player has lived 80 ticks, so the step numbers
     * count idle calls. Step 1 runs the tosses and fire placement, step 10 the server loot count,
     * step 20 the client loot count and field setup, step 60 the server outcomes, step 70 the
     * client flames, and step 85 the screenshot.
     */
    static boolean tick(int ignored) {
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (pending || mc.player.tickCount < 80) return false;
        int tick = ++elapsed;
        if (tick == 1) server(p -> {
            MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", false));
            // Four items, each dropped once walking and once sprinting, give the eight tosses
            // checked below.
            for (Item item : List.of(CombatContent.gun(WeaponSpec.AK47), CombatContent.FIRST_AID.get(), CombatContent.PIPE_BOMB.get(), Items.STICK))
                for (boolean sprint : new boolean[]{false, true}) {
                    p.setSprinting(sprint);
                    p.getInventory().setItem(p.getInventory().selected, item.getDefaultInstance());
                    int previous = drops;
                    // The count check right after requires the toss handlers to have run during
                    // this call.
                    p.drop(false);
                    check(drops == previous + 1, "Player toss event fired");
                }
            check(drops == 8, "Eight actual toss events");
            p.setSprinting(false);
            ServerLevel level = p.serverLevel();
            // A 7×7 test pad five blocks up and five ahead, with a stone floor at y-1 and five air
            // layers above, so terrain near the player doesn't interfere.
            BlockPos floor = p.blockPosition().offset(0, 5, 5);
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++)
                    for (int y = -1; y <= 4; y++)
                        level.setBlock(floor.offset(x, y, z),
                                (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);

            // The impact point is 0.01 above the stone top, inside the empty cell at floor.
            check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.01, 0), 0),
                    "Ordinary floor ignition");
            // A bottom slab with stone directly above leaves no room for fire in the impact
            // column, just over the slab's half-block top at 0.51.
            level.removeBlock(floor, false);
            level.setBlock(floor, Blocks.STONE_SLAB.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(floor.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.51, 0), 0),
                    "Local fallback escapes slab under ceiling");
            // Each fire found in the 3×3 column must be on the floor layer beside the slab. It is
            // removed at once, so the sealed-enclosure check starts with no fire.
            int fires = 0;
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    for (int y = -1; y <= 3; y++)
                        if (isFire(level, floor.offset(x, y, z))) {
                            check(y == 0 && (x != 0 || z != 0),
                                    "Fallback fire stays on adjacent floor, never roof");
                            level.removeBlock(floor.offset(x, y, z), false);
                            fires++;
                        }
            check(fires == 1, "Exactly one local fire source");

            // Enclose the slab with glass on every side so the fallback has nowhere to go.
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    for (int y = 0; y <= 2; y++)
                        if (x != 0 || z != 0)
                            level.setBlock(floor.offset(x, y, z), Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
            // The glass ring and the stone ceiling fill every neighbouring cell the fallback could
            // use.
            check(!MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.51, 0), 0),
                    "Sealed glass enclosure blocks fallback");
            // Water replaces the slab, and the impact point is the centre of the water cell.
            level.setBlock(floor, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            check(!MolotovFire.igniteImpact(level, floor.getCenter(), 0),
                    "Water landing cannot ignite nearby terrain");

            // checkSurfaces relays its own dirt and coverings over the same pad, so it runs after
            // the slab checks.
            checkSurfaces(level, floor);

            // Clears the whole 7×7 pad back to air, including the layers laid by checkSurfaces.
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++)
                    for (int y = -1; y <= 4; y++)
                        level.removeBlock(floor.offset(x, y, z), false);
            done = true;
        });
        // Nine idle steps after the drops, at least six of the eight tossed items must exist as
        // MapLoot within 20 blocks.
        if (tick == 10) server(p -> {
            visibleLoot = p.serverLevel().getEntitiesOfClass(MapLoot.class,
                    p.getBoundingBox().inflate(20.0)).size();
            check(visibleLoot >= 6, "Dropped equipment uses map-loot entities: " + visibleLoot);
        });
        // Confirms the step-1 server task finished before counting the loot the client renders.
        if (tick == 20) {
            check(done, "Server checks complete");
            int count = 0;
            for (Entity entity : mc.level.entitiesForRendering())
                if (entity instanceof MapLoot) count++;
            check(count >= 6, "Dropped equipment synchronized to client");
            server(p -> {
                ServerLevel level = p.serverLevel();
                p.getServer().setDifficulty(Difficulty.NORMAL, true);
                // The two fields are nine blocks apart and each spans three blocks either side.
                // That leaves a two-block gap, so the counting box of one field never overlaps the
                // other.
                snowField = p.blockPosition().offset(0, 0, 8);
                gasField = snowField.east(9);
                field(level, snowField, Blocks.SNOW.defaultBlockState());
                field(level, gasField, Blocks.SNOW.defaultBlockState());
                level.setDayTime(6000L);
                level.setWeatherParameters(12000, 0, false, false);
                // Stands the player 4.5 blocks short of the field centre, facing +z (yaw 0) and
                // pitched 24 degrees down, so the step-70 screenshot looks onto the snow.
                p.teleportTo(level, snowField.getX() + 0.5, snowField.getY() + 1, snowField.getZ() - 4.5, 0.0F, 24.0F);
                p.getInventory().clearContent();
                p.inventoryMenu.broadcastChanges();

                // The Molotov starts two blocks above the field centre and drifts slightly down
                // and sideways until it lands; step 60 expects it removed.
                bottle = ThrownWeapon.thrown(level, p, GrenadeKind.MOLOTOV);
                bottle.setPos(Vec3.atBottomCenterOf(snowField).add(0, 2, 0));
                bottle.setDeltaMovement(new Vec3(0.025, -0.05, 0.025));
                level.addFreshEntity(bottle);

                victim = CombatContent.COMMON.get().create(level);
                // With zero base movement speed, the infected stays on the snow cell one block
                // east of the impact.
                victim.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                victim.setPos(Vec3.atBottomCenterOf(snowField.east()));
                level.addFreshEntity(victim);

                gas = CarryableEntity.create(level, CarryableKind.GAS_CAN.item().getDefaultInstance(),
                        Vec3.atBottomCenterOf(gasField).add(0, 0.02, 0));
                level.addFreshEntity(gas);
                // The step-60 check expects this one point of generic damage to make the can burst
                // and spread fire.
                gas.hurt(level.damageSources().generic(), 1.0F);
            });
        }
        if (tick == 60) server(p -> {
            ServerLevel level = p.serverLevel();
            check(bottle.isRemoved(), "Real thrown Molotov lands and breaks on snow");
            // fires counts a 7×3×7 box from the snow layer up, so nine means at least a 3×3
            // patch's worth of fire.
            check(fires(level, snowField) >= 9, "Thrown Molotov fire spreads across the snow field");
            check(!victim.isRemoved(), "Infected fixture remains in the world: "
                    + victim.getRemovalReason());
            check(victim.getPersistentData().getBoolean("left2mineBurning"),
                    "Infected standing on snow catch fire; position=" + victim.position());
            check(gas.isRemoved() && fires(level, gasField) >= 9,
                    "Damaged gas can ignites and spreads fire across snow");
        });
        if (tick == 70) {
            int count = 0;
            // The scan covers the layer above the snow cover on the client. One snow layer is 1/8
            // block, so the flame surface must sit 0.125 above the snow block's base.
            for (BlockPos pos : BlockPos.betweenClosed(snowField.offset(-3, 1, -3), snowField.offset(3, 1, 3)))
                if (mc.level.getBlockState(pos).is(MapBlocks.BY_NAME.get("molotovfire").get())) {
                    count++;
                    check(Math.abs(MolotovFire.surfaceY(mc.level, pos) - (snowField.getY() + 0.125)) < 1.0E-4,
                            "Client flame surface follows single-layer snow");
                }
            check(count >= 9, "Snow fire reaches the real client");
            // frame takes the shot on the next rendered frame, and step 85 requires it to have
            // succeeded.
            capture = true;
        }
        if (tick == 85) {
            check(captured, "Snow fire screenshot captured");
            return true;
        }
        return false;
    }

    /**
     * Shared by tick and frame: capture asks for one screenshot, and captured records that it was
     * written.
     */
    private static boolean capture, captured;
    /**
     * Fixture state set by the step-20 server task and read at steps 60 and 70.
     */
    private static BlockPos snowField, gasField;
    private static ThrownWeapon bottle;
    private static CarryableEntity gas;
    private static CommonInfected victim;

    /**
     * Acts once per request and clears capture before shooting. The image goes beside the file
     * named by left2mine.combatClientReport as snow-fire.png; any error goes into failure for tick
     * to rethrow.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.dropFireOnly") || !capture) return;
        capture = false;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("snow-fire.png"));
            captured = true;
        } catch (Exception e) {
            failure = e.toString();
        }
    }

    /**
     * Counts fire blocks in a 7×3×7 box centred horizontally on base, from its layer up two
     * blocks.
     */
    private static long fires(ServerLevel level, BlockPos base) {
        return BlockPos.betweenClosedStream(base.offset(-3, 0, -3), base.offset(3, 2, 3))
                .filter(pos -> isFire(level, pos)).count();
    }

    /**
     * For each covering, lays a dirt-backed field, ignites just above its collision top and
     * requires the fire in the cell above with the covering kept. The fire's surface must match
     * the covering's visible height, and it must spread to all four horizontal neighbours in one
     * tick. Support cases follow: a low tank, removed dirt, snow-to-dirt spread both ways, water,
     * waterlogging, mid-air impact and unsupported snow.
     */
    private static void checkSurfaces(ServerLevel level, BlockPos floor) {
        List<BlockState> covers = List.of(Blocks.SNOW.defaultBlockState(), Blocks.SNOW.defaultBlockState()
                        .setValue(SnowLayerBlock.LAYERS, 2), Blocks.SNOW.defaultBlockState()
                        .setValue(SnowLayerBlock.LAYERS, 8), Blocks.SNOW_BLOCK.defaultBlockState(),
                Blocks.RED_CARPET.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
                Blocks.RAIL.defaultBlockState(), Blocks.REDSTONE_WIRE.defaultBlockState());
        for (BlockState cover : covers) {
            field(level, floor, cover);
            String name = cover.toString();
            VoxelShape collision = cover.getCollisionShape(level, floor);
            // An empty collision shape counts as height 0, so the impact lands 0.02 above the
            // cell's base; otherwise it lands 0.02 above the shape's top.
            double height = collision.isEmpty() ? 0.0 : collision.max(Direction.Axis.Y);
            check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor)
                    .add(0, height + 0.02, 0), 1), "Covered floor ignition: " + name);
            check(isFire(level, floor.above()), "Fire remains above the preserved covering: " + name);
            check(level.getBlockState(floor).is(cover.getBlock()), "Covering is not replaced: " + name);
            // Snow shows its layer count over eight (two layers give 0.25), carpet 1/16, a snow
            // block a full block, and grass, rail and wire 0.
            double visibleHeight = cover.is(Blocks.SNOW) ? cover.getValue(SnowLayerBlock.LAYERS) / 8.0
                    : cover.is(Blocks.RED_CARPET) ? 0.0625 : cover.is(Blocks.SNOW_BLOCK) ? 1.0 : 0.0;
            check(Math.abs(MolotovFire.surfaceY(level, floor.above()) - (floor.getY() + visibleHeight)) < 1.0E-4,
                    "Flames follow the actual surface: " + name);
            MolotovFire.tick((MapBlockEntity) level.getBlockEntity(floor.above()));
            for (Direction direction : Direction.Plane.HORIZONTAL)
                check(isFire(level, floor.relative(direction).above()),
                        "Fire spreads across covering " + direction + ": " + name);
        }
        field(level, floor, Blocks.SNOW.defaultBlockState());
        check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.02, 0), 0),
                "Contact fixture ignites");

        CarryableEntity lowTank = CarryableEntity.create(level, CarryableKind.PROPANE.item()
                .getDefaultInstance(), Vec3.atBottomCenterOf(floor));
        level.addFreshEntity(lowTank);
        // The tank must fit inside the snow cell, wholly below the cell holding the fire block.
        check(lowTank.getBoundingBox().maxY <= floor.above().getY(),
                "Tank does not overlap the stored fire block");
        MolotovFire.tick((MapBlockEntity) level.getBlockEntity(floor.above()));
        check(lowTank.armed(), "Ground-level fire ignites a carryable below the stored block");
        lowTank.discard();

        // Taking away the dirt under the snow removes the fire's real support, so the next fire
        // tick must clear it.
        level.setBlock(floor.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        MolotovFire.tick((MapBlockEntity) level.getBlockEntity(floor.above()));
        check(!isFire(level, floor.above()), "Fire disappears when the real supporting floor is removed");

        field(level, floor, Blocks.SNOW.defaultBlockState());
        // With the east cover gone, bare dirt lies one cell lower there, and the fire must step
        // down into floor.east().
        level.setBlock(floor.east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.02, 0), 1),
                "Snow edge ignites");
        MolotovFire.tick((MapBlockEntity) level.getBlockEntity(floor.above()));
        check(isFire(level, floor.east()), "Fire spreads down from snow to bare ground");

        field(level, floor, Blocks.SNOW.defaultBlockState());
        // Mirrors the last case: the fire starts on bare dirt in the floor cell and must climb
        // into the cell above the eastern snow.
        level.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        check(MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.02, 0), 1),
                "Bare ground beside snow ignites");
        MolotovFire.tick((MapBlockEntity) level.getBlockEntity(floor));
        check(isFire(level, floor.east().above()), "Fire spreads up from bare ground to snow");

        field(level, floor, Blocks.WATER.defaultBlockState());
        // ignite targets floor.above() directly rather than working from an impact point.
        check(!MolotovFire.ignite(level, floor.above(), 0), "Fire cannot use the floor under water as support");
        field(level, floor, Blocks.STONE_SLAB.defaultBlockState()
                .setValue(BlockStateProperties.WATERLOGGED, true));
        check(!MolotovFire.ignite(level, floor.above(), 0), "Waterlogged covering cannot support fire");
        field(level, floor, Blocks.AIR.defaultBlockState());
        check(!MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 3.1, 0), 0),
                "Air above the floor cannot become floating fire");
        // Removes the dirt and the coverings around floor, leaving the new snow layer with only
        // air below it.
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, -1, -3), floor.offset(3, 0, 3)))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
        check(!MolotovFire.igniteImpact(level, Vec3.atBottomCenterOf(floor).add(0, 0.02, 0), 0),
                "Unsupported thin layer cannot hold fire");
    }

    /**
     * Writes the 7×7 pad from four layers up down to dirt at one below, with cover at floor's own
     * level.
     */
    private static void field(ServerLevel level, BlockPos floor, BlockState cover) {
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                for (int y = 4; y >= -1; y--)
                    level.setBlock(floor.offset(x, y, z), y == -1 ? Blocks.DIRT.defaultBlockState()
                            : y == 0 ? cover : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Looks up the mod's fire block by its "molotovfire" name in MapBlocks.BY_NAME.
     */
    private static boolean isFire(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(MapBlocks.BY_NAME.get("molotovfire").get());
    }

    /**
     * True from posting a server task until it ends, pass or throw; tick waits while it is set.
     */
    private static volatile boolean pending;

    /**
     * Resolves the local player on the server side by UUID. An exception becomes failure along
     * with the checks passed so far, and pending is cleared in every case so tick can go on and
     * rethrow.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e + "\n" + String.join("\n", checks);
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Checks that pass are kept in order, so report and server failure messages show how far the
     * run got.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    private static final List<String> checks = new ArrayList<>();

    /**
     * The fixed PASS header followed by each passed check on its own line.
     */
    static String report() {
        return "PASS: Player drops and Molotov fire placement/spread on snow, carpet and non-colliding decorations; floor, ceiling, glass, water and unsupported-air safeguards.\n"
                + String.join("\n", checks) + "\n";
    }
}
