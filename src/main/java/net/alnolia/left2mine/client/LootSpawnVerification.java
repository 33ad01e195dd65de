/*
 * Runs end-to-end loot-spawner checks in an overworld whose path must carry the disposable
 * smoke-world marker. The first pre-tick stops any game and clears combat entities. After tick()
 * sets started and 60 post-ticks pass, each loaded itemspawn node fires four seeded rounds, one
 * per tick, with checks on counts, placement and terrain overlap. Phase 1 then lets four SMGs
 * settle at a fixed map node for 200 ticks, and phase 2 builds a stone fixture for enclosed,
 * rearmed, repeated and 64-item spawns. A failed check is stored in failure and rethrown by
 * tick(); passes accumulate in a .checks file.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ThrownBox;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;

/**
 * Disposable-world end-to-end proof that all original spawner types spawn settled, pickable items without
 * embedding them in authored terrain.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class LootSpawnVerification {

    /**
     * Set on the first qualifying pre-tick, so the environment reset happens once.
     */
    private static boolean initialized;
    private static boolean started;
    private static boolean done;
    /**
     * Volatile because the server thread writes it and tick() reads it from the client side.
     */
    private static volatile String failure;
    /**
     * Counts post-ticks since start, and restarts at 0 when a boundary phase begins.
     */
    private static int age;
    /**
     * index / 4 selects the node in sorted order and index % 4 the round, so index 9 is round 1 of
     * the third node.
     */
    private static int index;
    /**
     * 0 sweeps the map spawners, 1 watches the fixed-node SMGs settle, and 2 runs the fixture
     * checks.
     */
    private static int phase;
    private static List<MapLoot> settling;
    private static BlockPos fixture;

    /**
     * Null until the first sweep tick loads the itemspawn nodes.
     */
    private static List<MapBlockEntity> nodes;
    /**
     * Holds every PASS line, and is rewritten in full to the .checks file after each check.
     */
    private static final StringBuilder checks = new StringBuilder();

    @SubscribeEvent
    public static void before(LevelTickEvent.Pre event) {
        // Only the overworld is handled, and only when lootSpawnOnly is set.
        if (!Boolean.getBoolean("left2mine.lootSpawnOnly") || initialized
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return;
        // Refuses any world whose root path lacks the disposable marker, since the checks
        // overwrite blocks and entities.
        if (!level.getServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-")) {
            throw new IllegalStateException("Disposable smoke world required");
        }
        initialized = true;
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        CombatRuntime.cleanup(level);
    }

    static boolean tick() {
        // Keeps the game running when the window loses focus, so server ticks continue during the
        // run.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void after(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.lootSpawnOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return;
        // Waits 60 post-ticks before loading nodes; in phases 1 and 2 nodes is already set, so age
        // counts from its reset without waiting.
        if (++age < 60 && nodes == null) return;
        // Later phases delegate to boundaries; a failure there is recorded with phase and age, and
        // combat entities are cleared.
        if (phase > 0) {
            try {
                boundaries(level);
            } catch (Exception exception) {
                failure = "phase=" + phase + " age=" + age + ": " + exception;
                CombatRuntime.cleanup(level);
            }
            return;
        }
        if (nodes == null) {
            nodes = new ArrayList<>(MapRuntime.loadedNodes(level, "itemspawn"));
            // Sorting by packed block position makes the node order, and so each seeded round,
            // repeatable.
            nodes.sort(Comparator.comparingLong(node -> node.getBlockPos().asLong()));
            check(!nodes.isEmpty(), "Loaded original map spawners: " + nodes.size());
        }
        // Node n uses indices 4n..4n+3, and reaching 4 × nodes starts phase 1; an empty list has
        // already failed at the check above.
        if (index >= nodes.size() * 4) {
            check(true, "All " + nodes.size() + " original spawners completed four rounds");
            phase = 1;
            age = 0;
            return;
        }
        MapBlockEntity node = nodes.get(index / 4);
        int round = index % 4;
        try {
            CombatRuntime.cleanup(level);
            // Drops any stored spawn seed and rearms the node, so each round spawns afresh.
            node.edit(tag -> {
                tag.remove("itemSpawnSeed");
                tag.putBoolean("active", true);
            });
            // Round r seeds the level random with 4104 + r, so a given node and round repeat the
            // same draw.
            level.random.setSeed(4104L + round);
            CombatRuntime.spawnItem(level, node, 4);
            check(!node.flag("active"), "Map spawner completes at " + node.getBlockPos() + " round " + round);
            CompoundTag definition = node.configuration().getCompound("customSpawn");
            // Only nodes without a custom item are count-checked: amount 0 means 4 and values
            // above 64 are capped, so 100 expects 64; types below 2 allow extra items, and other
            // types need the exact number.
            if (definition.getString("id").equals("minecraft:air") || definition.getString("id").isEmpty()) {
                int amount = node.number("amount") == 0 ? 4 : (int) Math.min(64, node.number("amount"));
                int count = count(level);
                check(node.number("type") < 2L ? count >= amount : count == amount,
                    "Original spawner preserves requested item count: " + count);
            }
            // Each live pickup must have finished placement, have a finite position and stay clear
            // of terrain.
            for (Entity entity : level.getAllEntities()) if (entity instanceof MapLoot loot && !loot.isRemoved()) {
                check(loot.placed(), "Pickup placement completes: " + loot.getItem());
                check(Double.isFinite(loot.position().lengthSqr()), "Finite pickup position");
                clearTerrain(level, loot);
            }
            // index advances only on success; after a failure the guard halts the sweep.
            index++;
        } catch (Exception exception) {
            // Records the node configuration, the round and the collision boxes within 3 blocks of
            // the node.
            failure = "Spawner " + node.getBlockPos() + " config=" + node.configuration()
                + " round=" + round + ": " + exception
                + "\nTerrain=" + RagdollCollisions.in(level)
                    .boxes(new AABB(node.getBlockPos()).inflate(3));
            return;
        } finally {
            // Runs on every path, including the early return after a failure, so no loot carries
            // into the next tick.
            CombatRuntime.cleanup(level);
        }
    }

    /**
     * Phase 1 runs across ticks keyed on age; phase 2 completes within one call and sets done.
     */
    private static void boundaries(ServerLevel level) {
        if (phase == 1) {
            if (age == 1) {
                BlockPos piste = new BlockPos(300, 66, -1385);
                // Loads the chunk before reading the block entity, which the cast expects to be a
                // MapBlockEntity.
                level.getChunkAt(piste);
                MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(piste);
                configure(level, node, WeaponSpec.SILENCED_SMG, 4);
                CombatRuntime.spawnItem(level, node, 4);
                settling = new ArrayList<>();
                // Earlier rounds were cleaned up, so the live pickups here are the ones just
                // spawned.
                for (Entity entity : level.getAllEntities()) if (entity instanceof MapLoot loot && !loot.isRemoved()) settling.add(loot);
                check(settling.size() == 4, "Four silenced SMGs spawn at the previously failing Snow Fall node");
                var p = level.players().getFirst();
                p.setGameMode(GameType.SPECTATOR);
                // The camera 3 blocks south of the node, facing north (yaw 180), frames the
                // settling pickups.
                p.teleportTo(level, 300.5, 67.2, -1381.5, 180f, 28f);
            }
            // Terrain overlap is checked on every tick up to 200, not only at the end.
            for (MapLoot loot : settling) clearTerrain(level, loot);
            if (age == 200) {
                check(settling.stream().allMatch(e -> !e.isRemoved() && e.placed() && e.onGround() && e.pickupReady()),
                    "Four SMGs settle on solid surfaces and become pickable in the actual map");
                // A squared distance under 16 keeps each pickup within 4 blocks of the node's
                // centre at floor height.
                check(settling.stream().allMatch(e -> e.position().distanceToSqr(new Vec3(300.5, 66, -1384.5)) < 16),
                    "Recovered pickups stay near their authored spawner");
                CombatRuntime.cleanup(level);
                phase = 2;
                age = 0;
            }
        } else if (phase == 2) {
            // A solid 9x9x9 stone cube (y -3..5) around a point at Y 200 under the player encloses
            // the spawner.
            fixture = level.players().getFirst().blockPosition().atY(200);
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -3; y <= 5; y++)
                level.setBlock(fixture.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
            // The spawner replaces the centre block, so stone surrounds it on every side.
            level.setBlock(fixture, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 2);
            MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(fixture);
            configure(level, node, WeaponSpec.COMBAT_SHOTGUN, 1);
            CombatRuntime.spawnItem(level, node, 4);
            // Spawning into the sealed cube must produce nothing and still clear active.
            check(count(level) == 0 && !node.flag("active"), "Impossible enclosed spawner finishes once without embedded items or a server crash");
            // Clears layers 0..5 except the spawner block, keeping the stone floor at y -3..-1,
            // before rearming.
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = 0; y <= 5; y++)
                if (x != 0 || y != 0 || z != 0)
                    level.setBlock(fixture.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            configure(level, node, WeaponSpec.COMBAT_SHOTGUN, 1);
            CombatRuntime.spawnItem(level, node, 4);
            check(count(level) == 1, "Cleared and rearmed spawner can supply its weapon normally");
            // Called again without rearming, so the count must stay at one.
            CombatRuntime.spawnItem(level, node, 4);
            check(count(level) == 1, "Completed spawner does not duplicate its pickup on the next call");
            // Clears the single shotgun so the 64-item count covers only the next spawn.
            CombatRuntime.cleanup(level);
            configure(level, node, WeaponSpec.SILENCED_SMG, 64);
            CombatRuntime.spawnItem(level, node, 4);
            check(count(level) == 64, "Maximum 64-item crowded spawner retains every pickup without failing");
            for (Entity entity : level.getAllEntities()) if (entity instanceof MapLoot loot && !loot.isRemoved()) {
                check(loot.placed(), "Crowded item leaves placement stage");
                clearTerrain(level, loot);
            }
            CombatRuntime.cleanup(level);
            done = true;
        }
    }

    /**
     * Rearms a node with a custom stack of ten of the gun and the given amount, and removes the
     * seed so the next spawn draws fresh.
     */
    private static void configure(ServerLevel level, MapBlockEntity node, WeaponSpec spec, int amount) {
        ItemStack stack = new ItemStack(CombatContent.gun(spec), 10);
        node.edit(tag -> {
            tag.putInt("amount", amount);
            tag.put("customSpawn", stack.save(level.registryAccess()));
            tag.remove("itemSpawnSeed");
            tag.putBoolean("active", true);
        });
    }

    /**
     * Counts live MapLoot and CarryableEntity, so carryables also count toward amount checks.
     */
    private static int count(ServerLevel level) {
        int count = 0;
        for (Entity entity : level.getAllEntities()) if (!entity.isRemoved()
                && (entity instanceof MapLoot || entity instanceof CarryableEntity)) count++;
        return count;
    }

    /**
     * Rebuilds the pickup's oriented box, centred bodyHeight above its position with the profile's
     * half extents, and tests it against every terrain box touching its bounding box.
     */
    private static void clearTerrain(ServerLevel level, MapLoot loot) {
        ThrownBox shape = new ThrownBox(loot.position().add(0, loot.bodyHeight(1f), 0),
            loot.bodyProfile().half(), loot.bodyRotation(1f));
        for (var bounds : RagdollCollisions.in(level).boxes(loot.getBoundingBox())) {
            Vec3 push = shape.penetration(new ThrownBox(bounds));
            // Pushes of up to 0.005 count as resting contact; anything larger is embedding.
            if (push != null && push.length() > 0.005) {
                throw new IllegalStateException("Pickup penetrates terrain: " + loot.getItem() + " at "
                    + loot.position() + " correction=" + push);
            }
        }
    }

    /**
     * A failed check throws; a passed one appends a PASS line and rewrites the whole file, so it
     * always holds every pass so far.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
        checks.append("PASS: ").append(message).append('\n');
        try {
            Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport") + ".checks"), checks);
        } catch (Exception exception) {
            // A write error also fails the run.
            throw new IllegalStateException(exception);
        }
    }

    static String report() { return checks.toString(); }
}
