// Stand-in for Minecraft Display: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private int interpolationDuration;
    private long interpolationStart = Long.MIN_VALUE;
    private RenderState renderState;

    public Display(final EntityType<?> type, final Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        final Entity vehicle = getVehicle();
        if (vehicle != null && vehicle.isRemoved()) {
            stopRiding();
        }
        // Rebuilt every tick on both sides; Minecraft builds it only on the client, after synced
        // display data changes.
        renderState = new RenderState(billboard);
    }

    public RenderState renderState() {
        return renderState;
    }

    /** 0 at the start of the current interpolation, 1 once it has run its duration. */
    public float calculateInterpolationProgress(final float partialTick) {
        if (interpolationDuration <= 0 || interpolationStart == Long.MIN_VALUE) {
            return 1.0F;
        }
        final float elapsed = tickCount - interpolationStart + partialTick;
        return Math.clamp(elapsed / interpolationDuration, 0.0F, 1.0F);
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        if (tag.contains("billboard", Tag.TAG_STRING)) {
            billboard = BillboardConstraints.valueOf(tag.getString("billboard").toUpperCase(Locale.ROOT));
        }
        if (tag.contains("interpolation_duration", Tag.TAG_ANY_NUMERIC)) {
            interpolationDuration = tag.getInt("interpolation_duration");
        }
        if (tag.contains("start_interpolation", Tag.TAG_ANY_NUMERIC)) {
            interpolationStart = tickCount + tag.getInt("start_interpolation");
        }
        renderState = new RenderState(billboard);
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        // Only these two values are saved; Minecraft also saves transformation, brightness, view
        // range and shadow settings.
        tag.putString("billboard", billboard.name().toLowerCase(Locale.ROOT));
        tag.putInt("interpolation_duration", interpolationDuration);
    }

    public enum BillboardConstraints {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    public record RenderState(BillboardConstraints billboardConstraints) {
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();
        private BlockRenderState blockRenderState;

        public BlockDisplay(final EntityType<?> type, final Level level) {
            super(type, level);
        }

        public BlockRenderState blockRenderState() {
            return blockRenderState;
        }

        @Override
        public void tick() {
            super.tick();
            blockRenderState = new BlockRenderState(blockState);
        }

        @Override
        protected void readAdditionalSaveData(final CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state", Tag.TAG_COMPOUND)) {
                blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("block_state"));
            }
            blockRenderState = new BlockRenderState(blockState);
        }

        @Override
        protected void addAdditionalSaveData(final CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", NbtUtils.writeBlockState(blockState));
        }

        public record BlockRenderState(BlockState blockState) {
        }
    }
}
