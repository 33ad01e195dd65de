// Stand-in for Minecraft Block: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    static final Map<TagKey<Block>, Set<Block>> TAGS = new HashMap<>();
    private static final Map<BlockState, Integer> STATE_IDS = new HashMap<>();
    private static final List<BlockState> STATES = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    public static boolean isTagged(Block block, TagKey<Block> tag) {
        Set<Block> members = TAGS.get(tag);
        return members != null && members.contains(block);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }

    /**
     * Here a shape counts as full when its boxes stay inside the unit cube and their volumes add
     * up to one; Minecraft instead compares the shape itself against a full block.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        double volume = 0.0D;
        for (AABB box : shape.toAabbs()) {
            if (box.minX < 0.0D || box.minY < 0.0D || box.minZ < 0.0D || box.maxX > 1.0D || box.maxY > 1.0D || box.maxZ > 1.0D) return false;
            volume += box.getXsize() * box.getYsize() * box.getZsize();
        }
        return volume >= 1.0D - 1.0E-7D;
    }

    /**
     * Ids are handed out in order of first request, with air fixed at 0, so a state's id depends
     * on call order; in Minecraft every state's id is fixed when the registries are built.
     */
    public static synchronized int getId(BlockState state) {
        if (STATES.isEmpty()) {
            STATES.add(Blocks.AIR.defaultBlockState());
            STATE_IDS.put(Blocks.AIR.defaultBlockState(), 0);
        }
        if (state == null) return 0;
        return STATE_IDS.computeIfAbsent(state, key -> {
            STATES.add(key);
            return STATES.size() - 1;
        });
    }

    public static synchronized BlockState stateById(int id) {
        getId(null);
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Neighbours are visited in Direction.values() order here, not in Minecraft's fixed order of
     * west, east, north, south, down, up.
     */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            updated = updated.updateShape(direction, level.getBlockState(neighbourPos), level, pos, neighbourPos);
        }
        return updated;
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags,
            int recursionLeft) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + key.getNamespace() + "." + key.getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        if (item == null) item = Item.byBlock(this);
        return item;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
