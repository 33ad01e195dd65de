/*
 * Checks, on the server, that CombatRuntime.deactivateVisibleNodes retires listed zombie and boss
 * nodes only once they can be seen. It saves the current activeList and bossList, moves the player
 * 40 blocks up and clears a 13 by 11 by 5 air space. It places four active spawn nodes eight
 * blocks behind the player and lists only the zombie and boss nodes. It then runs three rounds:
 * with a wall both nodes stay listed, without it both are retired and their flags cleared while
 * horde and item keep theirs, and with the wall back nothing returns. The finally block restores
 * the lists and position and removes the nodes.
 */
package net.alnolia.left2mine.client;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

final class NodeVisibilityVerification {
    static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        List<BlockPos> oldActive = data.positions("activeList");
        List<BlockPos> oldBoss = data.positions("bossList");
        Vec3 origin = player.position();
        BlockPos base = player.blockPosition().above(40);
        BlockPos zombie = base.offset(-2, 0, 8);
        BlockPos boss = base.offset(2, 0, 8);
        BlockPos horde = base.offset(4, 0, 8);
        BlockPos item = base.offset(-4, 0, 8);
        // Yaw 180 faces negative Z while the nodes sit at positive Z, so they are behind the
        // player; the check expects sight to count anyway.
        player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 180.0F, 0.0F);
        try {
            for (int x = -6; x <= 6; x++) {
                for (int z = 0; z <= 10; z++) {
                    for (int y = 0; y <= 4; y++) {
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
            List<BlockPos> positions = List.of(zombie, boss, horde, item);
            List<String> names = List.of("zombiespawn", "bossspawn", "hordespawn", "itemspawn");
            for (int i = 0; i < positions.size(); i++) {
                level.setBlock(positions.get(i), MapBlocks.BY_NAME.get(names.get(i)).get().defaultBlockState(), 3);
                ((MapBlockEntity) level.getBlockEntity(positions.get(i))).edit(t -> t.putBoolean("active", true));
            }
            data.edit(t -> {
                // Horde and item nodes stay out of both lists, so they serve as controls.
                MapSavedData.putPositions(t, "activeList", List.of(zombie));
                MapSavedData.putPositions(t, "bossList", List.of(boss));
            });
            // Stone wall between the player and the nodes blocks line of sight
            for (int x = -6; x <= 6; x++) {
                for (int y = 0; y <= 4; y++) {
                    // The wall at z 4 sits between the player at z 0 and the nodes at z 8, and
                    // spans x -6 to 6 and y 0 to 4, which covers all four nodes.
                    level.setBlock(base.offset(x, y, 4), Blocks.STONE.defaultBlockState(), 2);
                }
            }
            CombatRuntime.deactivateVisibleNodes(level, List.of(player));
            check(data.positions("bossList").contains(boss) && data.positions("activeList").contains(zombie),
                    "Hidden nodes remain eligible");
            for (int x = -6; x <= 6; x++) {
                for (int y = 0; y <= 4; y++) {
                    level.setBlock(base.offset(x, y, 4), Blocks.AIR.defaultBlockState(), 2);
                }
            }
            // With the wall gone, the same call must now retire both listed nodes.
            CombatRuntime.deactivateVisibleNodes(level, List.of(player));
            check(data.positions("bossList").isEmpty() && data.positions("activeList").isEmpty(),
                    "Sight retires both lists even facing away");
            check(!((MapBlockEntity) level.getBlockEntity(boss)).flag("active")
                    && !((MapBlockEntity) level.getBlockEntity(zombie)).flag("active"), "Node flags retired");
            check(((MapBlockEntity) level.getBlockEntity(horde)).flag("active")
                    && ((MapBlockEntity) level.getBlockEntity(item)).flag("active"), "Horde and item visibility unchanged");
            for (int x = -6; x <= 6; x++) {
                for (int y = 0; y <= 4; y++) {
                    level.setBlock(base.offset(x, y, 4), Blocks.STONE.defaultBlockState(), 2);
                }
            }
            // Rebuilding the wall checks that retirement is one-way.
            CombatRuntime.deactivateVisibleNodes(level, List.of(player));
            check(data.positions("bossList").isEmpty() && data.positions("activeList").isEmpty(),
                    "Breaking sight does not reactivate nodes");
        } finally {
            // Runs even when a check throws, so the map's saved lists always return to their
            // earlier contents.
            data.edit(t -> {
                MapSavedData.putPositions(t, "activeList", oldActive);
                MapSavedData.putPositions(t, "bossList", oldBoss);
            });
            player.teleportTo(level, origin.x, origin.y, origin.z, 0.0F, 0.0F);
            for (BlockPos pos : List.of(zombie, boss, horde, item)) {
                // Only the four node blocks are removed here; the cleared space and the rebuilt
                // wall stay in place.
                level.removeBlock(pos, false);
            }
        }
    }

    private static void check(boolean passed, String message) {
        if (!passed) {
            throw new IllegalStateException(message);
        }
    }
}
