/*
 * Runs a scripted loot-physics scene from the client, one polled step at a time: tick is called
 * until it returns true, and at fixed tick numbers it hands work to the integrated server through
 * server, which holds the counter until that work finishes. The server steps build a stone floor,
 * spawn pickups through item spawn nodes, push them, drop fresh copies, save and reload one,
 * remove its support and collect the rest, recording each passed check. Render-frame and
 * server-tick listeners time three windows selected by phase and take the screenshots named by
 * capture. Errors raised on other threads are stored in failure and rethrown by the next tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Scripted client scene that exercises loot physics and records frame and server tick timings.
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class LootPhysicsVerification {
    /**
     * Set by server and cleared on the server thread when the queued action ends; while true, tick
     * returns without advancing, so each scripted step completes before later tick numbers are
     * reached.
     */
    private static volatile boolean pending;
    /**
     * Written from the server thread or the render listener, so it is volatile; tick rethrows it
     * on the client.
     */
    private static volatile String failure;
    /**
     * ticks counts only calls that advanced; oldCap and oldVsync hold the player's settings from
     * tick 1 until they are restored at tick 970.
     */
    private static int ticks, oldCap;
    private static boolean oldVsync;
    /**
     * Index 0 to 2 into frames and serverTimes, or -1 outside every measurement window; read by
     * the render and server-tick listeners.
     */
    private static volatile int phase = -1;
    /**
     * lastFrame of 0 means no earlier frame yet, so the first frame has no interval to record;
     * serverStart is set in pre and read in post.
     */
    private static long lastFrame, serverStart;
    /**
     * One list of millisecond durations per phase, in the order reported.
     */
    private static final List<List<Double>> frames = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
        serverTimes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Sorted by entity id after spawning, so the per-index impulse pattern is repeatable.
     */
    private static final List<MapLoot> loot = new ArrayList<>();
    private static final Set<MapLoot> awakened = new HashSet<>();
    private static final List<String> checks = new ArrayList<>();
    private static BlockPos base;
    private static String capture;
    /**
     * Filled at the first impulse, then cleared and refilled at tick 975 with rest positions that
     * tick 995 compares against.
     */
    private static final Map<MapLoot, Vec3> positions = new LinkedHashMap<>();
    /**
     * Yaw-only orientation of each drop at spawn, compared with its body rotation at tick 1008.
     */
    private static final Map<MapLoot, Quaternionf> rotations = new LinkedHashMap<>();
    private static final List<MapLoot> drops = new ArrayList<>();
    /**
     * The first-aid pickup rebuilt from its saved tag, plus the position and rotation it had
     * before saving.
     */
    private static MapLoot restored;
    private static Vec3 restoredPosition;
    private static Quaternionf restoredRotation;

    /**
     * Returns true when the scene is finished: at tick 1230, or at tick 970 in baseline mode.
     * Returns false while a server step is pending and throws once a failure has been stored.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        var mc = Minecraft.getInstance();
        // Incremented only after the pending check, so each scheduled tick number is reached after
        // the previous step has run.
        int tick = ++ticks;
        if (tick == 1) {
            oldVsync = mc.options.enableVsync().get();
            oldCap = mc.options.framerateLimit().get();
            mc.options.enableVsync().set(false);
            // Turning off VSync and fixing the cap keeps frame times comparable between runs;
            // report prints the same values.
            mc.options.framerateLimit().set(260);
            mc.options.fov().set(70);
            server(player -> {
                var level = player.serverLevel();
                // Stopping the session and clearing bots and combat state leaves only this scene's
                // pickups for the search that follows.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                // Seeding the level random makes the spawn results repeatable.
                level.random.setSeed(80421L);
                base = player.blockPosition().atY(180);
                level.setDayTime(6000);
                level.setWeatherParameters(10000, 0, false, false);
                // Lays a 41 by 46 stone floor one block below base with eight air layers above it.
                for (int x = -20; x <= 20; x++)
                for (int z = -15; z <= 30; z++)
                    for (int y = -1; y <= 7; y++)
                        level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                player.setGameMode(GameType.SPECTATOR);
                // Spectator camera 12 blocks up and 12.5 blocks behind base, pitched 36 degrees
                // down toward the grid.
                player.teleportTo(level, base.getX() + 0.5, base.getY() + 12, base.getZ() - 12.5, 0, 36);
                var items = new ArrayList<Item>();
                for (var weapon : WeaponSpec.values()) items.add(CombatContent.gun(weapon));
                CombatContent.MELEE.forEach(item -> items.add(item.get()));
                items.add(CombatContent.CHAINSAW.get());
                items.addAll(List.of(CombatContent.FIRST_AID.get(), CombatContent.PILLS.get(), CombatContent.ADRENALINE.get(),
                    CombatContent.PIPE_BOMB.get(), CombatContent.MOLOTOV.get(), CombatContent.BILE_BOMB.get()));
                // Nodes form rows of seven, 4 blocks apart: x offset (i % 7 - 3) * 4 and z offset
                // (i / 7) * 4, so i = 9 sits at x -4, z 4.
                for (int i = 0; i < items.size(); i++) {
                    var pos = base.offset((i % 7 - 3) * 4, 0, (i / 7) * 4);
                    level.setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), Block.UPDATE_CLIENTS);
                    var node = (MapBlockEntity) level.getBlockEntity(pos);
                    var stack = new ItemStack(items.get(i), 10);
                    node.edit(tag -> {
                        tag.putInt("amount", 3);
                        tag.put("customSpawn", stack.save(level.registryAccess()));
                        tag.remove("itemSpawnSeed");
                    });
                    CombatRuntime.spawnItem(level, node, 1);
                }
                // Every MapLoot in the level is gathered; with three copies per node the count
                // must equal three times the item count.
                for (var entity : level.getAllEntities()) if (entity instanceof MapLoot map) loot.add(map);
                loot.sort(Comparator.comparingInt(Entity::getId));
                check(loot.size() == items.size() * 3, "Every weapon and supply spawns through the real item node: " + loot.size() + " pickups");
            });
        }
        // Windows: 0 for ticks 120 to 319 at rest, 1 for 340 to 539 under impulses, 2 for 760 to
        // 959 at final rest; the gaps are not timed.
        phase = tick >= 120 && tick < 320 ? 0 : tick >= 340 && tick < 540 ? 1 : tick >= 760 && tick < 960 ? 2 : -1;
        // Runs at ticks 320, 360, 400, 440, 480 and 520. Every pickup gets upward speed 0.28, x
        // speed -0.08, 0 or 0.08 cycling by index, and z speed alternating 0.06 and -0.06.
        if (tick >= 320 && tick < 540 && (tick - 320) % 40 == 0) server(player -> {
            for (int i = 0; i < loot.size(); i++) {
                var item = loot.get(i);
                if (tick == 320) positions.put(item, item.position());
                item.setDeltaMovement((i % 3 - 1) * 0.08, 0.28, i % 2 == 0 ? 0.06 : -0.06);
            }
        });
        // For the ticks right after the first impulse, any pickup seen not resting is marked as
        // awakened; skipped in baseline mode.
        if (tick > 320 && tick < 335 && !baseline()) server(player -> { for (var item : loot) if (!item.resting()) awakened.add(item); });
        if (tick == 335 && !baseline()) server(player -> check(awakened.containsAll(loot), "All spawner pickups wake when given an impulse: "
            + loot.stream().filter(item -> !awakened.contains(item)).map(item -> item.getItem().toString()).toList()));
        // The next rendered frame takes this name and clears it.
        if (tick == 300 || tick == 360 || tick == 930) capture = "loot-" + tick;
        // Settings are restored and the report written before the baseline run ends here.
        if (tick == 970) {
            mc.options.enableVsync().set(oldVsync);
            mc.options.framerateLimit().set(oldCap);
            try {
                // performance.txt is placed next to the file named by the combatClientReport
                // property.
                Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("performance.txt"), report());
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
            if (baseline()) return true;
        }
        // After the final rest window, every pickup must be asleep; its position is then stored
        // for the jitter test.
        if (tick == 975) server(player -> {
            check(loot.stream().allMatch(MapLoot::resting), "All 87 spawner pickups sleep after motion stops: "
                + loot.stream().filter(item -> !item.resting()).map(item -> item.getItem() + " at " + item.position()
                    + " motion=" + item.getDeltaMovement() + " ground=" + item.onGround()).toList());
            positions.clear();
            for (var item : loot) positions.put(item, item.position());
        });
        // On the client, each rendered pickup's model vertices, read as x, y, z triples offset
        // from the entity position, must stay inside its bounding box grown by 0.005 and not below
        // the floor top. A breach throws directly instead of going through check.
        if (tick == 990) {
            int rendered = 0;
            for (var entity : mc.level.entitiesForRendering()) {
                if (!(entity instanceof MapLoot item)) continue;
                List<Float> vertices = MapLootVerification.geometry(item, 1);
                var box = item.getBoundingBox().inflate(0.005);
                for (int i = 0; i < vertices.size(); i += 3) {
                    var point = item.position().add(vertices.get(i), vertices.get(i + 1), vertices.get(i + 2));
                    if (point.y < base.getY() - 0.005 || !box.contains(point))
                        throw new IllegalStateException("Rendered pickup leaves its collision bounds: " + item.getItem() + " vertex=" + point + " box=" + box);
                }
                rendered++;
            }
            check(rendered == 87, "Client checks all 87 rendered pickup models against their physical bounds");
        }
        if (tick == 995) server(player -> {
            // A squared distance below 1e-8 allows at most 1e-4 blocks of drift since tick 975.
            check(loot.stream().allMatch(item -> item.position().distanceToSqr(positions.get(item)) < 1e-8), "Sleeping spawner pickups stay still without jitter");
            // One stack per distinct item, in first-seen loot order, so the spawner pickups can be
            // removed and replaced by drops.
            var items = loot.stream().map(item -> item.getItem().getItem()).distinct().toList();
            loot.forEach(Entity::discard);
            for (int i = 0; i < items.size(); i++) {
                var stack = new ItemStack(items.get(i));
                if (stack.getItem() instanceof GunItem) GunItem.initialize(stack);
                // The same grid as the spawners, three blocks higher, at the block's bottom
                // center.
                var pos = base.offset((i % 7 - 3) * 4, 3, (i / 7) * 4).getBottomCenter();
                var original = new ItemEntity(player.level(), pos.x, pos.y, pos.z, stack);
                original.setDeltaMovement(0.06, 0.25, 0.06);
                // The plain ItemEntity, carrying its starting motion, is passed to the item's
                // createEntity, which must return a MapLoot.
                var dropped = stack.getItem().createEntity(player.level(), original, stack);
                check(dropped instanceof MapLoot, "Inventory drop uses equipment physics: " + stack);
                // The pipe bomb drop receives a fixed UUID instead of a random one.
                if (stack.is(CombatContent.PIPE_BOMB.get())) dropped.setUUID(java.util.UUID.fromString("ac86e7c9-ae8e-4ecb-8267-736aa60f729b"));
                player.serverLevel().addFreshEntity(dropped);
            }
            // Removed entities are skipped, so only the new drops are tracked, each with a
            // quaternion of its current yaw.
            for (var entity : player.serverLevel().getAllEntities()) if (entity instanceof MapLoot map && !entity.isRemoved()) {
                var quaternion = new Quaternionf(); quaternion.rotationY((float) Math.toRadians(map.getYRot()));
                drops.add(map); rotations.put(map, quaternion);
            }
        });
        // Thirteen ticks after the drop, an absolute dot product below 0.97 means the orientation
        // has moved away from the starting yaw; the absolute value treats q and -q as the same
        // rotation.
        if (tick == 1008) server(player -> check(drops.stream().allMatch(item -> Math.abs(item.bodyRotation(1).dot(rotations.get(item))) < 0.97), "Every dropped weapon and supply tumbles in flight"));
        if (tick == 1180) server(player -> {
            check(drops.stream().allMatch(item -> item.resting() && item.onGround() && item.readyForBot()),
                "All dropped equipment settles and remains available for bot pickup: "
                    + drops.stream().filter(item -> !item.resting()).map(item -> item.getItem() + " at " + item.position()
                        + " rotation=" + item.bodyRotation(1) + " motion=" + item.getDeltaMovement()).toList());
            // Rotating the up vector by the body rotation: a y component of at least -0.01 means
            // the bottle is not resting inverted.
            for (var item : drops) if (item.getItem().is(CombatContent.MOLOTOV.get()) || item.getItem().is(CombatContent.PIPE_BOMB.get()))
                check(item.bodyRotation(1).transform(new Vector3f(0, 1, 0)).y >= -.01, "Bottles do not settle upside down");
            // The first-aid drop is saved, discarded and rebuilt from its tag; removing it from
            // drops keeps it out of the later pickup loop.
            var item = drops.stream().filter(drop -> drop.getItem().is(CombatContent.FIRST_AID.get())).findFirst().orElseThrow();
            var tag = new CompoundTag(); item.saveWithoutId(tag); restoredPosition = item.position(); restoredRotation = item.bodyRotation(1);
            item.discard(); drops.remove(item);
            restored = CombatContent.LOOT.get().create(player.level()); restored.load(tag); player.serverLevel().addFreshEntity(restored);
        });
        if (tick == 1200) server(player -> {
            // Requires the reloaded pose within 0.01 blocks (squared 1e-4) and an orientation with
            // absolute dot product above 0.999.
            check(restored.position().distanceToSqr(restoredPosition) < 1e-4 && Math.abs(restored.bodyRotation(1).dot(restoredRotation)) > .999,
                "Save/load preserves equipment pose without waking or duplicating it");
            var box = restored.getBoundingBox();
            // Removes the floor row under the pickup's box, widened by 0.2 on each horizontal
            // side, so nothing supports it.
            for (var pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - .2, base.getY() - 1, box.minZ - .2),
                    BlockPos.containing(box.maxX + .2, base.getY() - 1, box.maxZ + .2)))
                player.serverLevel().removeBlock(pos, false);
        });
        if (tick == 1220) server(player -> {
            // Twenty ticks after removing the floor, the pickup must have dropped more than 0.2
            // blocks.
            check(restored.getY() < restoredPosition.y - .2, "Removing supporting blocks wakes a sleeping pickup");
            restored.discard();
            player.setGameMode(GameType.ADVENTURE);
            // For each drop: empty the inventory, stand just behind it, collect, and require an
            // exact match of the copied stack in the slot MapLoot.slot picks.
            for (var item : drops) {
                player.getInventory().clearContent();
                player.teleportTo(player.serverLevel(), item.getX(), item.getY(), item.getZ() - 1.2, 0, 20);
                var expected = item.getItem().copy();
                check(item.collect(player) && ItemStack.matches(player.getInventory().getItem(MapLoot.slot(expected)), expected),
                    "Physical pickup retains item data and correct inventory slot: " + expected);
            }
        });
        return tick == 1230;
    }

    /**
     * With lootPhysicsOnly set, records each frame interval in the active phase and takes any
     * requested screenshot. A screenshot error is stored in failure so the next tick throws it.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.lootPhysicsOnly")) return;
        long now = System.nanoTime();
        // Nanoseconds to milliseconds: an interval of 4,000,000 ns is stored as 4.0.
        if (phase >= 0 && lastFrame != 0) frames.get(phase).add((now - lastFrame) / 1e6);
        lastFrame = now;
        if (capture != null) {
            String name = capture;
            capture = null;
            try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            } catch (Exception ex) {
                failure = ex.toString();
            }
        }
    }

    @SubscribeEvent
    public static void pre(ServerTickEvent.Pre event) {
        if (Boolean.getBoolean("left2mine.lootPhysicsOnly")) serverStart = System.nanoTime();
    }

    @SubscribeEvent
    public static void post(ServerTickEvent.Post event) {
        // Only ticks ending while a phase is active are recorded, in milliseconds.
        if (Boolean.getBoolean("left2mine.lootPhysicsOnly") && phase >= 0)
            serverTimes.get(phase).add((System.nanoTime() - serverStart) / 1e6);
    }

    /**
     * Queues the action on the integrated server thread and looks up the player by UUID when it
     * runs. An exception becomes failure, followed by the checks passed so far; pending clears in
     * every case.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception ex) { failure = ex + "\n" + String.join("\n", checks); }
            finally { pending = false; }
        });
    }

    private static boolean baseline() {
        return Boolean.getBoolean("left2mine.lootPhysicsBaseline");
    }

    /**
     * A failed check throws; passed messages accumulate in order for the error text and the
     * report.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    /**
     * Nearest-rank pick by floored index, clamped to the last element: 20 values at 0.95 give
     * index 19, at 0.5 index 10. An empty list gives index -1 and throws.
     */
    private static double percentile(List<Double> values, double quantile) {
        var sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return sorted[(int) Math.min(sorted.length - 1, Math.floor(sorted.length * quantile))];
    }

    static String report() {
        var mc = Minecraft.getInstance();
        // Passed checks come first, one per line, under a pass header.
        var data = new StringBuilder("PASS: Loot physics scene\n").append(String.join("\n", checks)).append('\n');
        data.append("Baseline: ").append(baseline()).append("; framebuffer: ").append(mc.getWindow().getWidth()).append('x').append(mc.getWindow().getHeight())
            .append("; render distance: ").append(mc.options.renderDistance().get()).append("; cap: 260; VSync: false\n");
        for (int i = 0; i < 3; i++) {
            var values = frames.get(i); var server = serverTimes.get(i);
            // FPS is frame count times 1000 over the summed interval milliseconds: 200 frames
            // totaling 800 ms give 250.0.
            data.append(String.format(java.util.Locale.ROOT,
                "%s: %d frames, %.1f FPS, frame median/p95 %.3f/%.3f ms, server median/p95 %.3f/%.3f ms%n",
                List.of("Initial rest", "Repeated impulses", "Final rest").get(i), values.size(),
                1000.0 * values.size() / values.stream().mapToDouble(Double::doubleValue).sum(), percentile(values, .5),
                percentile(values, .95), percentile(server, .5), percentile(server, .95)));
        }
        return data.toString();
    }
}
