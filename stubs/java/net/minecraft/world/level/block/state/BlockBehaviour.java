// Stand-in for Minecraft BlockBehaviour: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Default block behaviour: block-level methods return fixed defaults, Properties gathers settings
 * that states read through owner.properties(), and BlockStateBase forwards each query to its owner
 * block, passing itself as the state through asState.
 */
public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean dynamicShape;
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.dynamicShape = properties.dynamicShape;
    }

    public Properties properties() {
        return properties;
    }

    public boolean hasDynamicShape() {
        return dynamicShape;
    }

    protected abstract Block asBlock();

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(Fluids.WATER);
        };
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos,
            boolean moved) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }

    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected long getSeed(BlockState state, BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public enum OffsetType {
        NONE,
        XZ,
        XYZ
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean dynamicShape;
        boolean replaceable;
        boolean isAir;
        OffsetType offsetType = OffsetType.NONE;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties dynamicShape() {
            dynamicShape = true;
            return this;
        }

        public Properties offsetType(OffsetType type) {
            offsetType = type;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return Block.isTagged(owner, tag);
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public boolean canBeReplaced() {
            return owner.properties().replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean canOcclude() {
            return owner.properties().canOcclude;
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return getBlock().properties().destroyTime;
        }

        /** The share of the block one tick of digging by hand breaks (1 or more breaks it at once; 0 never). */
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            // Unlike Minecraft, this stub ignores the player (no tool, enchantment or effect) and
            // always divides by 30, the factor Minecraft uses only when the player can harvest the
            // block (100 otherwise). Example: destroyTime 1.5 gives 1 / 1.5 / 30 ≈ 0.0222 per
            // tick, about 45 ticks.
            float speed = getDestroySpeed(level, pos);
            if (speed == -1.0F) return 0.0F;
            return speed == 0.0F ? 1.0F : 1.0F / speed / 30.0F;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean isPathfindable(PathComputationType type) {
            return owner.isPathfindable(asState(), type);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getVisualShape(asState(), level, pos, context);
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
            return owner.getBlockSupportShape(asState(), level, pos);
        }

        public long getSeed(BlockPos pos) {
            return owner.getSeed(asState(), pos);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        public boolean blocksMotion() {
            // Judged from the collision bounds alone; Minecraft also excludes cobweb and bamboo
            // sapling and honours a block's forced solid on or off setting. Example: bounds 1 ×
            // 0.5 × 1 average 0.833, which is at least 0.729, so they block motion.
            VoxelShape shape = getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) return false;
            AABB bounds = shape.bounds();
            return bounds.getSize() >= 0.7291666666666666D || bounds.getYsize() >= 1.0D;
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return canOcclude() && isCollisionShapeFullBlock(level, pos) && !isSignalSource();
        }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // Stub approximation: it adds up the face area of each collision box reaching the
            // face, so overlapping boxes count twice; Minecraft instead tests whether the block
            // support shape fully covers the face. Example: two down-touching boxes each spanning
            // x 0 to 0.6 and z 0 to 1 sum to 1.2 and count as sturdy, though only 60% of the face
            // is covered.
            double area = 0.0D;
            for (AABB box : getCollisionShape(level, pos).toAabbs()) {
                boolean touches = switch (face) {
                    case DOWN -> box.minY <= 1.0E-7D;
                    case UP -> box.maxY >= 1.0D - 1.0E-7D;
                    case NORTH -> box.minZ <= 1.0E-7D;
                    case SOUTH -> box.maxZ >= 1.0D - 1.0E-7D;
                    case WEST -> box.minX <= 1.0E-7D;
                    case EAST -> box.maxX >= 1.0D - 1.0E-7D;
                };
                if (!touches) continue;
                area += switch (face.getAxis()) {
                    case X -> box.getYsize() * box.getZsize();
                    case Y -> box.getXsize() * box.getZsize();
                    case Z -> box.getXsize() * box.getYsize();
                };
            }
            return area >= 1.0D - 1.0E-7D;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && Block.isShapeFullBlock(getShape(level, pos));
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public MenuProvider getMenuProvider(Level level, BlockPos pos) {
            return owner.getMenuProvider(asState(), level, pos);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
            owner.onPlace(asState(), level, pos, oldState, moved);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
            owner.onRemove(asState(), level, pos, newState, moved);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moved) {
            owner.neighborChanged(asState(), level, pos, neighbour, neighbourPos, moved);
        }

        public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos,
                BlockPos neighbourPos) {
            return owner.updateShape(asState(), direction, neighbour, level, pos, neighbourPos);
        }

        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Neighbours are visited in Direction.values() order (down, up, north, south, west,
            // east), whereas Minecraft uses west, east, north, south, down, up, so chained updates
            // can happen in another order.
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = level.getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), asState(), level, neighbourPos, pos);
                Block.updateOrDestroy(neighbour, updated, level, neighbourPos, flags, recursionLeft);
            }
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
    }
}
