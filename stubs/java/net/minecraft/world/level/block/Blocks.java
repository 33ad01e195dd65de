// Stand-in for Minecraft Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Plain(props().noCollission().air().replaceable(), Shapes.empty(), null, 0));
    public static final Block STONE = register("stone", new Block(props().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(props().strength(0.5F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props().strength(2.0F, 3.0F)));
    /**
     * Liquids here are plain blocks with a fixed fluid, so their fluid state is always the fluid's
     * default and they have no level property, unlike Minecraft's LiquidBlock.
     */
    public static final Block WATER = register("water", new Plain(props().noCollission().replaceable().strength(100.0F), Shapes.empty(), Fluids.WATER, 0));
    public static final Block LAVA = register("lava", new Plain(props().noCollission().replaceable().strength(100.0F).lightLevel(state -> 15), Shapes.empty(), Fluids.LAVA, 0));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(props().strength(0.2F).noOcclusion()));
    public static final Block GLASS = register("glass", new Block(props().strength(0.3F).noOcclusion()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(props().strength(3.0F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(props().strength(5.0F, 6.0F)));
    public static final Block BRICKS = register("bricks", new Block(props().strength(2.0F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(props().strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new Plain(props().noCollission().replaceable().instabreak(), Block.box(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D), null, 0));
    public static final Block FIRE = register("fire", new Plain(props().noCollission().replaceable().instabreak().lightLevel(state -> 15), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D), null, 0));
    public static final Block SOUL_FIRE = register("soul_fire", new Plain(props().noCollission().replaceable().instabreak().lightLevel(state -> 10), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D), null, 0));
    /**
     * This chest has no block entity and no facing or type properties, unlike Minecraft's chest.
     */
    public static final Block CHEST = register("chest", new Plain(props().strength(2.5F), Block.box(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D), null, 0));
    /**
     * This wire never gives a signal and has no power or side properties; Minecraft's wire carries
     * a power level from 0 to 15.
     */
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Plain(props().noCollission().instabreak(), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D), null, 0));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, props().strength(3.0F).noOcclusion()));
    public static final Block LADDER = register("ladder", new LadderBlock(props().strength(0.4F).noOcclusion()));
    public static final Block RAIL = register("rail", new Plain(props().noCollission().strength(0.7F), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D), null, 0));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSign(props().noCollission().strength(1.0F)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, props().strength(5.0F).noOcclusion()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(props().strength(0.1F).replaceable()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(props().strength(0.2F)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(props().strength(2.0F, 3.0F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(props().strength(0.3F).lightLevel(state -> 15)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(props().strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(props().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(props().strength(0.3F).noOcclusion()));
    public static final Block VINE = register("vine", new VineBlock(props().noCollission().replaceable().strength(0.2F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Plain(props().strength(5.0F, 6.0F), null, null, 15));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(props().strength(0.8F)));
    public static final Block QUARTZ_STAIRS = register("quartz_stairs", new StairBlock(QUARTZ_BLOCK.defaultBlockState(), props().strength(0.8F)));
    public static final Block BARRIER = register("barrier", new BarrierBlock(props().strength(-1.0F, 3600000.8F).noOcclusion()));
    /**
     * Light level is fixed at 15 here; Minecraft's light block takes it from a level property.
     */
    public static final Block LIGHT = register("light", new Plain(props().noCollission().replaceable().strength(-1.0F, 3600000.8F).lightLevel(state -> 15), Shapes.empty(), null, 0));
    public static final Block RED_CARPET = register("red_carpet", new Plain(props().strength(0.1F), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D), null, 0));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props().strength(0.3F).lightLevel(state -> 15)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(props().strength(2.0F, 3.0F)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(props().strength(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(props().strength(2.0F, 6.0F)));
    public static final Block QUARTZ_SLAB = register("quartz_slab", new SlabBlock(props().strength(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(props().strength(2.0F, 6.0F)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.SPRUCE, props().strength(3.0F).noOcclusion()));
    public static final Block BIRCH_DOOR = register("birch_door", new DoorBlock(BlockSetType.BIRCH, props().strength(3.0F).noOcclusion()));
    public static final Block JUNGLE_DOOR = register("jungle_door", new DoorBlock(BlockSetType.JUNGLE, props().strength(3.0F).noOcclusion()));
    public static final Block ACACIA_DOOR = register("acacia_door", new DoorBlock(BlockSetType.ACACIA, props().strength(3.0F).noOcclusion()));
    public static final Block CHERRY_DOOR = register("cherry_door", new DoorBlock(BlockSetType.CHERRY, props().strength(3.0F).noOcclusion()));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(BlockSetType.DARK_OAK, props().strength(3.0F).noOcclusion()));
    public static final Block MANGROVE_DOOR = register("mangrove_door", new DoorBlock(BlockSetType.MANGROVE, props().strength(3.0F).noOcclusion()));
    public static final Block BAMBOO_DOOR = register("bamboo_door", new DoorBlock(BlockSetType.BAMBOO, props().strength(3.0F).noOcclusion()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props().strength(0.5F).lightLevel(state -> 3)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(props().strength(1.8F)));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(props().strength(1.8F)));
    public static final Block STONE_STAIRS = register("stone_stairs", new StairBlock(STONE.defaultBlockState(), props().strength(1.5F, 6.0F)));
    public static final Block WEEPING_VINES = register("weeping_vines", new Plain(props().noCollission().instabreak(), Block.box(4.0D, 9.0D, 4.0D, 12.0D, 16.0D, 12.0D), null, 0));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Plain(props().noCollission().instabreak(), Block.box(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D), null, 0));
    public static final Block TWISTING_VINES = register("twisting_vines", new Plain(props().noCollission().instabreak(), Block.box(4.0D, 0.0D, 4.0D, 12.0D, 15.0D, 12.0D), null, 0));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Plain(props().noCollission().instabreak(), Block.box(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D), null, 0));
    public static final Block CRIMSON_DOOR = register("crimson_door", new DoorBlock(BlockSetType.CRIMSON, props().strength(3.0F).noOcclusion()));
    public static final Block WARPED_DOOR = register("warped_door", new DoorBlock(BlockSetType.WARPED, props().strength(3.0F).noOcclusion()));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(props().strength(3.5F, 6.0F)));
    public static final Block COPPER_DOOR = register("copper_door", new DoorBlock(BlockSetType.COPPER, props().strength(3.0F, 6.0F).noOcclusion()));
    public static final Block COPPER_GRATE = register("copper_grate", new Block(props().strength(3.0F, 6.0F).noOcclusion()));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(props().strength(0.3F).lightLevel(state -> 15)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new Block(props().strength(0.3F).lightLevel(state -> 15)));

    static {
        // Tag members are fixed in code and cover only blocks of this class, so WALLS stays empty;
        // in Minecraft tags are loaded from data packs.
        tag(BlockTags.CLIMBABLE, LADDER, VINE, WEEPING_VINES, WEEPING_VINES_PLANT, TWISTING_VINES, TWISTING_VINES_PLANT);
        tag(BlockTags.WOODEN_DOORS, OAK_DOOR, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR, CHERRY_DOOR, DARK_OAK_DOOR,
                MANGROVE_DOOR, BAMBOO_DOOR, CRIMSON_DOOR, WARPED_DOOR);
        tag(BlockTags.DOORS, OAK_DOOR, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR, CHERRY_DOOR, DARK_OAK_DOOR,
                MANGROVE_DOOR, BAMBOO_DOOR, CRIMSON_DOOR, WARPED_DOOR, IRON_DOOR, COPPER_DOOR);
        tag(BlockTags.FENCES, OAK_FENCE);
        tag(BlockTags.WALLS);
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        Block.TAGS.computeIfAbsent(tag, key -> new HashSet<>()).addAll(Set.of(blocks));
    }

    private static final class Plain extends Block {
        private final VoxelShape shape;
        private final Fluid fluid;
        private final int signal;

        Plain(BlockBehaviour.Properties properties, VoxelShape shape, Fluid fluid, int signal) {
            super(properties);
            this.shape = shape;
            this.fluid = fluid;
            this.signal = signal;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape == null ? super.getShape(state, level, pos, context) : shape;
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return fluid == null ? super.getFluidState(state) : fluid.defaultFluidState();
        }

        /**
         * Fluid blocks get MODEL here, while Minecraft's liquid blocks report INVISIBLE and leave
         * drawing to the fluid.
         */
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return shape != null && shape.isEmpty() && fluid == null ? RenderShape.INVISIBLE : RenderShape.MODEL;
        }

        @Override
        protected boolean isSignalSource(BlockState state) {
            return signal > 0;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return signal;
        }
    }

    private static final class WallSign extends Block implements EntityBlock {
        WallSign(BlockBehaviour.Properties properties) {
            super(properties);
        }

        /**
         * One fixed box against the south edge is returned whatever way the sign faces;
         * Minecraft's wall sign picks its box from its facing property.
         */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.box(0.0D, 4.5D, 14.0D, 16.0D, 12.5D, 16.0D);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new SignBlockEntity(pos, state);
        }
    }
}
