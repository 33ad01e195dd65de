/*
 * Gives one Block class many map-editor roles, each chosen by exact or prefix matches on the name
 * passed at construction. Removing a chunkloader notifies MapChunkLoaders, and placing a spawn
 * block stores its position in MapSavedData. Molotov fire shows smoke and sound and burns entities
 * inside it, a deathblock kills eligible survivors, and an ammopile refills hotbar guns.
 * Signal-source names emit redstone power read from the triggered flag of the MapBlockEntity at
 * their position. Nested subclasses add a four-way or six-way facing state, or a block entity
 * built by MapBlocks.newEntity from the same name.
 */
package net.alnolia.left2mine.map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.session.MapChunkLoaders;
import net.alnolia.left2mine.survival.SurvivorState;

/** One placeable block for a map-editor node, its behaviour chosen by name. */
public class MapBlock extends Block {
    /**
     * Every override compares against this string, so a name that matches no branch behaves as a
     * plain Block.
     */
    protected final String name;

    public MapBlock(String name, BlockBehaviour.Properties properties) {
        super(properties);
        this.name = name;
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block check skips state-only changes at the same position, so the loader is dropped
        // only when the block itself is broken or replaced, and only on the server.
        if (name.equals("chunkloader") && !oldState.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel) {
            MapChunkLoaders.removed(serverLevel, pos);
        }
        // Called last so the base removal steps still run for every name, including removing any
        // block entity.
        super.onRemove(oldState, level, pos, newState, moved);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A playerspawn block is stored under the key "spawn" and a survivalspawn block under
        // "survivalspawn", on the server only.
        if (level instanceof ServerLevel serverLevel
                && (name.equals("playerspawn") || name.equals("survivalspawn")))
            MapSavedData.get(serverLevel).edit(data -> MapSavedData.putPosition(data,
                    name.equals("playerspawn") ? "spawn" : "survivalspawn", pos));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Node blocks and molotov fire draw no block model; the fire is shown only through the
        // particles and sound in animateTick.
        return MapBlocks.NODE_NAMES.contains(name) || name.equals("molotovfire")
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!name.equals("molotovfire")) return;
        // Particles start 0.4 above the fire surface that MolotovFire reports, rather than at the
        // block's own y, and drift upward at 0.08 per tick.
        double surface = MolotovFire.surfaceY(level, pos);
        for (int i = 0; i < 1; ++i) {
            double x = pos.getX() + random.nextDouble();
            double z = pos.getZ() + random.nextDouble();
            level.addParticle(ParticleTypes.SMOKE, x, surface + 0.4D, z, 0.0D, 0.08D, 0.0D);
        }
        // About one call in 80 plays the fire loop, with pitch between 0.3 and just under 1.0 from
        // nextFloat() * 0.7 + 0.3.
        if (random.nextInt(80) == 0)
            level.playLocalSound(pos.getX() + 0.5D, surface, pos.getZ() + 0.5D,
                    CombatContent.FIRE_LOOP.get(), SoundSource.BLOCKS,
                    1.0F, random.nextFloat() * 0.7F + 0.3F, false);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (name.equals("molotovfire")) MolotovFire.touch(entity);
        // The deathblock acts only on the server and only on living entities that SurvivorActor
        // accepts and that are not already down. Players whose abilities allow building are
        // skipped. The 1,000,000 fall damage is far beyond normal health.
        if (name.equals("deathblock") && !level.isClientSide && entity instanceof LivingEntity living
                && SurvivorActor.valid(living) && (!(living instanceof Player player) || !player.getAbilities().mayBuild)
                && !SurvivorState.down(living))
            living.hurt(level.damageSources().fall(), 1_000_000.0F);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Both interaction paths call refill, so an ammopile works with or without an item in
        // hand; other names keep the default handling.
        if (!name.equals("ammopile")) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        refill(level, pos, player);
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!name.equals("ammopile")) return super.useWithoutItem(state, level, pos, player, hit);
        refill(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The server alone does the refill. Spectators and players that SurvivorState reports as
     * locked get nothing.
     */
    private static void refill(Level level, BlockPos pos, Player player) {
        if (level.isClientSide || player.isSpectator() || SurvivorState.locked(player)) return;
        boolean refilled = false;
        // Only hotbar slots 0 to 8 are scanned. Using |= instead of stopping early lets every gun
        // in the hotbar refill in one use.
        for (int slot = 0; slot < 9; ++slot)
            refilled |= GunItem.refill(player.getInventory().getItem(slot));
        // The inventory sync and pickup sound happen only when at least one gun actually changed.
        if (refilled) {
            player.inventoryMenu.broadcastChanges();
            level.playSound(null, pos, CombatContent.PICKUP.get(), SoundSource.PLAYERS, 0.25F, 1.0F);
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Units are sixteenths of a block. Nodes get a 14 by 14 footprint inset by one pixel.
        // Deathblock and nopath are one pixel high, and other nodes are 0.84 pixels high.
        if (MapBlocks.NODE_NAMES.contains(name))
            return box(1.0D, 0.0D, 1.0D, 15.0D,
                    name.equals("deathblock") || name.equals("nopath") ? 1.0D : 0.84D, 15.0D);
        if (name.equals("ammopile")) return box(1.0D, 0.0D, 1.0D, 15.0D, 1.0D, 15.0D);
        // At 24 pixels, a traffic cone's shape reaches half a block above its own cell.
        if (name.startsWith("trafficcone")) return box(0.0D, 0.0D, 0.0D, 16.0D, 24.0D, 16.0D);
        if (name.equals("light3") || name.equals("light4")) return box(0.0D, 10.4D, 0.0D, 16.0D, 16.0D, 16.0D);
        if (name.equals("molotovfire")) return box(1.0D, 0.0D, 1.0D, 15.0D, 1.0D, 15.0D);
        // Reads HORIZONTAL_FACING, which only Horizontal and its subclasses register, so a
        // fakewall must be built as one of those. The 3-pixel slab sits on the side the facing
        // points away from: SOUTH fills z 0 to 3, and the default case covers EAST.
        if (name.equals("fakewall")) return switch (state.getValue(BlockStateProperties.HORIZONTAL_FACING)) {
            case SOUTH -> box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 3.0D);
            case NORTH -> box(0.0D, 0.0D, 13.0D, 16.0D, 16.0D, 16.0D);
            case WEST -> box(13.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            default -> box(0.0D, 0.0D, 0.0D, 3.0D, 16.0D, 16.0D);
        };
        return super.getShape(state, level, pos, context);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never path through traffic cones; every other name defers to the base rule.
        return !name.startsWith("trafficcone") && super.isPathfindable(state, type);
    }

    /**
     * These three names are the only ones that can output redstone power.
     */
    protected boolean isSignalSource(BlockState state) {
        return name.equals("proximitysensor") || name.equals("redstonelock")
                || name.equals("seedresetter");
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Outputs full strength 15 in every direction while the block entity is triggered. It
        // outputs 0 when the flag is clear or no MapBlockEntity is at this position.
        return isSignalSource(state) && level.getBlockEntity(pos) instanceof MapBlockEntity node && node.triggered() ? 15 : 0;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moved) {
        // A redstone lock latches on the server when it receives power, is not already triggered,
        // and its cooldownTime is strictly below the game time. A missing cooldownTime reads as 0,
        // so it latches at any positive game time. setTriggered then updates the neighbours, so
        // getSignal starts returning 15.
        if (name.equals("redstonelock") && !level.isClientSide && level.hasNeighborSignal(pos)
                && level.getBlockEntity(pos) instanceof MapBlockEntity node
                && node.number("cooldownTime") < level.getGameTime() && !node.triggered()) {
            node.setTriggered(true);
        }
    }

    /** Node blocks facing horizontally; fake walls face the placer's direction, the others face the placer. */
    public static class Horizontal extends MapBlock {
        public Horizontal(String name, BlockBehaviour.Properties properties) {
            super(name, properties);
            // Defaults to NORTH until getStateForPlacement picks a facing.
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction face = context.getHorizontalDirection();
            // The horizontal direction is the way the placer looks. A fakewall keeps it and other
            // nodes take the opposite, so they face the player. A player looking north places a
            // fakewall facing NORTH, whose slab sits at z 13 to 16, on the far side of the block.
            return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                    name.equals("fakewall") ? face : face.getOpposite());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Mirroring is done as the rotation the mirror implies for the current facing, which
            // reuses rotate for the property.
            return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        }
    }

    /** Node blocks that carry a {@link MapBlockEntity}. */
    public static final class WithEntity extends MapBlock implements TickingMapBlock {
        public WithEntity(String name, BlockBehaviour.Properties properties) {
            super(name, properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The block entity type is chosen by name in MapBlocks.newEntity, the same as for
            // HorizontalEntity.
            return MapBlocks.newEntity(name, pos, state);
        }
    }

    /** Horizontally facing node blocks that carry a block entity. */
    public static final class HorizontalEntity extends Horizontal implements TickingMapBlock {
        public HorizontalEntity(String name, BlockBehaviour.Properties properties) {
            super(name, properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return MapBlocks.newEntity(name, pos, state);
        }
    }

    /** Light fixture attached to any of the six faces of the clicked block. */
    public static final class WallLight extends MapBlock {
        public WallLight(String name, BlockBehaviour.Properties properties) {
            super(name, properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The facing is the clicked face, so clicking a floor gives UP and clicking the south
            // side of a block gives SOUTH.
            return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(BlockStateProperties.FACING, rotation.rotate(state.getValue(BlockStateProperties.FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Uses Mirror.mirror directly because FACING includes UP and DOWN, which a mirror
            // leaves unchanged.
            return state.setValue(BlockStateProperties.FACING, mirror.mirror(state.getValue(BlockStateProperties.FACING)));
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // A 6 by 6 pixel plate, 2 pixels thick, lies against the surface opposite the facing.
            // UP sits on the floor at y 0 to 2, and SOUTH presses against the north edge at z 0 to
            // 2.
            return switch (state.getValue(BlockStateProperties.FACING)) {
                case UP -> box(5.0D, 0.0D, 5.0D, 11.0D, 2.0D, 11.0D);
                case DOWN -> box(5.0D, 14.0D, 5.0D, 11.0D, 16.0D, 11.0D);
                case SOUTH -> box(5.0D, 6.0D, 0.0D, 11.0D, 10.0D, 2.0D);
                case WEST -> box(14.0D, 6.0D, 5.0D, 16.0D, 10.0D, 11.0D);
                case NORTH -> box(5.0D, 6.0D, 14.0D, 11.0D, 10.0D, 16.0D);
                case EAST -> box(0.0D, 6.0D, 5.0D, 2.0D, 10.0D, 11.0D);
            };
        }
    }

}
