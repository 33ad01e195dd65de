/*
 * Gives entity blocks their tickers. On the client a fire-particle ticker is returned only when
 * MapRuntime.is matches molotovfire. On the server only blocks whose registry path is in
 * DYNAMIC_NODES tick, passing molotovfire to MolotovFire and the rest to MapRuntime.
 */
package net.alnolia.left2mine.map;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.session.MapRuntime;

public interface TickingMapBlock extends EntityBlock {
    /**
     * Compared against block registry paths; entity blocks not listed here, such as playerspawn,
     * get no server ticker.
     */
    Set<String> DYNAMIC_NODES = Set.of(
        "chunkloader",
        "doorspawn",
        "saferoomdoornode",
        "redstonelock",
        "seedresetter",
        "gamedoor1",
        "gamedoorsaferoom",
        "molotovfire"
    );

    @Override
    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) {
            return MapRuntime.is(state, "molotovfire")
                    ? (world, pos, block, entity) -> {
                        RandomSource random = world.random;
                        // One particle per tick at a random spot in the block, starting just above
                        // MolotovFire.surfaceY and drifting upward.
                        world.addParticle(CombatEffects.FIRE.get(),
                                pos.getX() + random.nextDouble(),
                                MolotovFire.surfaceY(world, pos) + 0.1 + random.nextDouble() * 0.5,
                                pos.getZ() + random.nextDouble(), 0.0, 0.15, 0.0);
                    }
                    : null;
        }
        if (!DYNAMIC_NODES.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath())) {
            return null;
        }
        return (world, pos, block, entity) -> {
            // Skips any entity at this position that is not a MapBlockEntity.
            if (!(entity instanceof MapBlockEntity node)) return;
            if (MapRuntime.is(block, "molotovfire")) MolotovFire.tick(node);
            else MapRuntime.tick(node);
        };
    }
}
