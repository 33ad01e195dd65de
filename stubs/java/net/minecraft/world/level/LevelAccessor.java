// Stand-in for Minecraft LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends EntityGetter, LevelReader {
    @Override
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return EntityGetter.super.getEntityCollisions(entity, box);
    }

    long dayTime();

    void scheduleTick(BlockPos pos, Block block, int delay);

    LevelData getLevelData();

    MinecraftServer getServer();

    default Difficulty getDifficulty() {
        return getLevelData().getDifficulty();
    }

    ChunkSource getChunkSource();

    RandomSource getRandom();

    void blockUpdated(BlockPos pos, Block block);

    void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

    void levelEvent(Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean removeBlock(BlockPos pos, boolean moved);

    default boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    default boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) {
        return destroyBlock(pos, drop, entity, 512);
    }

    boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft);

    default boolean addFreshEntity(Entity entity) {
        return false;
    }
}
