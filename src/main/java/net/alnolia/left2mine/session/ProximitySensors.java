/*
 * Every other server tick, rebuilds sensor state from scratch. Loaded proximitysensor nodes are
 * paired, each pair is tested for a player standing between its ends, and the result spreads over
 * groups joined by face contact or pairing. Each sensor then gets its pair coordinates and its
 * primary, init and isRemote flags written back, but only when changed, and its triggered state
 * set. Nothing carries over between runs except what the sensors store.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.map.MapBlockEntity;

/**
 * Pairs facing proximity sensors and triggers connected sensor groups together.
 */
@EventBusSubscriber(modid = "left2mine")
public final class ProximitySensors {
    private ProximitySensors() {
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs on even game ticks only; setting the freezeRuntime system property turns it off.
        if ((level.getGameTime() & 1L) != 0 || Boolean.getBoolean("left2mine.verification.freezeRuntime")) return;
        update(level);
    }

    public static void update(ServerLevel level) {
        // Sorted by BlockPos so pairing is decided in the same order every run.
        TreeMap<BlockPos, MapBlockEntity> sensors = new TreeMap<>();
        for (MapBlockEntity sensor : MapRuntime.loadedNodes(level, "proximitysensor"))
            if (!sensor.isRemoved()) sensors.put(sensor.getBlockPos(), sensor);
        HashMap<BlockPos, BlockPos> pairs = new HashMap<>();
        // Each unpaired sensor looks up to 49 blocks along its facing and takes the nearest
        // unpaired sensor facing back at it, passing over any already claimed.
        for (Map.Entry<BlockPos, MapBlockEntity> first : sensors.entrySet()) {
            BlockPos firstPos = first.getKey();
            MapBlockEntity sensor = first.getValue();
            if (pairs.containsKey(firstPos)) continue;
            var facing = sensor.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
            for (int distance = 1; distance < 50; distance++) {
                BlockPos secondPos = firstPos.relative(facing, distance);
                MapBlockEntity second = sensors.get(secondPos);
                if (second != null && !pairs.containsKey(secondPos)
                        && second.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) == facing.getOpposite()) {
                    // Stored both ways so either end finds its partner.
                    pairs.put(firstPos, secondPos);
                    pairs.put(secondPos, firstPos);
                    break;
                }
            }
        }
        HashSet<BlockPos> occupied = new HashSet<>();
        for (Map.Entry<BlockPos, BlockPos> pair : pairs.entrySet()) {
            // Each pair sits in the map twice; only the lower end checks it.
            if (pair.getKey().compareTo(pair.getValue()) >= 0) continue;
            BlockPos first = pair.getKey();
            BlockPos second = pair.getValue();
            for (ServerPlayer player : level.players()) {
                if (player.isCreative() || player.isSpectator() || !player.isAlive()) continue;
                BlockPos feet = player.blockPosition();
                // The inclusive box spanned by both ends; the head block one above the feet also
                // counts, so ends at y 64 catch a player standing at y 63.
                if (between(feet.getX(), first.getX(), second.getX())
                        && between(feet.getZ(), first.getZ(), second.getZ())
                        && (between(feet.getY(), first.getY(), second.getY())
                        || between(feet.getY() + 1, first.getY(), second.getY()))) {
                    occupied.add(first);
                    occupied.add(second);
                    break;
                }
            }
        }
        HashSet<BlockPos> visited = new HashSet<>();
        // Breadth-first search over sensors touching on any of the six faces or joined by a pair;
        // the whole component shares one triggered state.
        for (BlockPos start : sensors.keySet()) {
            if (!visited.add(start)) continue;
            ArrayList<BlockPos> component = new ArrayList<>();
            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            pending.add(start);
            boolean current = false;
            while (!pending.isEmpty()) {
                BlockPos position = pending.remove();
                component.add(position);
                current |= occupied.contains(position);
                ArrayList<BlockPos> neighbors = new ArrayList<>();
                for (var direction : Direction.values()) neighbors.add(position.relative(direction));
                if (pairs.containsKey(position)) neighbors.add(pairs.get(position));
                for (BlockPos neighbor : neighbors)
                    if (sensors.containsKey(neighbor) && visited.add(neighbor))
                        pending.add(neighbor);
            }
            for (BlockPos position : component) {
                MapBlockEntity sensor = sensors.get(position);
                // Unpaired sensors store BlockPos.ZERO with init false.
                BlockPos paired = pairs.getOrDefault(position, BlockPos.ZERO);
                // A sensor triggered by its group rather than by a player in its own pair.
                boolean remote = current && !occupied.contains(position);
                boolean hasPair = pairs.containsKey(position);
                // The lower end of a pair in BlockPos order is primary.
                boolean primary = hasPair && position.compareTo(paired) < 0;
                // Edits only on a difference, so unchanged sensors are not rewritten every run.
                if (sensor.number("pairedX") != paired.getX() || sensor.number("pairedY") != paired.getY()
                        || sensor.number("pairedZ") != paired.getZ() || sensor.flag("primary") != primary
                        || sensor.flag("init") != hasPair || sensor.flag("isRemote") != remote)
                    sensor.edit(tag -> {
                        tag.putInt("pairedX", paired.getX());
                        tag.putInt("pairedY", paired.getY());
                        tag.putInt("pairedZ", paired.getZ());
                        tag.putBoolean("primary", primary);
                        tag.putBoolean("init", hasPair);
                        tag.putBoolean("isRemote", remote);
                    });
                // Set on every sensor each run: true for the whole component when any of its pairs
                // is occupied.
                sensor.setTriggered(current);
            }
        }
    }

    /**
     * Inclusive range test that takes the bounds in either order.
     */
    private static boolean between(int value, int first, int second) {
        return value >= Math.min(first, second) && value <= Math.max(first, second);
    }
}
