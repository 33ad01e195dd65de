// Stand-in for Minecraft Level: only the members this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Level extends AttachmentHolder implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected float oRainLevel;
    protected float rainLevel;
    protected float oThunderLevel;
    protected float thunderLevel;
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minBuildHeight;
    private final int height;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final PriorityQueue<ScheduledBlockTick> blockTicks = new PriorityQueue<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final ArrayDeque<BlockPos[]> neighbourUpdates = new ArrayDeque<>();
    private final ArrayDeque<Block> neighbourBlocks = new ArrayDeque<>();
    private final int maxChainedNeighborUpdates;
    private boolean updatingNeighbours;
    private long tickSequence;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, int minBuildHeight,
            int height, boolean isClientSide, int maxChainedNeighborUpdates) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
        this.isClientSide = isClientSide;
        this.maxChainedNeighborUpdates = maxChainedNeighborUpdates;
        this.damageSources = new DamageSources(registryAccess);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    /**
     * Always an empty flag set in this stub, unlike Minecraft, where the set comes from the
     * world's data and holds the enabled features, vanilla among them.
     */
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    @Override
    public long dayTime() {
        return getDayTime();
    }

    /**
     * This stub works the value out afresh from day time and weather on each call and ignores any
     * fixed time of the dimension type, while Minecraft keeps it in a field that it refreshes once
     * per tick.
     */
    @Override
    public int getSkyDarken() {
        double day = getDayTime() / 24000.0D - 0.25D;
        day -= Math.floor(day);
        double timeOfDay = (day * 2.0D + (0.5D - Math.cos(day * Math.PI) / 2.0D)) / 3.0D;
        double sun = 0.5D + 2.0D * Math.max(-0.25D, Math.min(0.25D, Math.cos(timeOfDay * Math.PI * 2.0D)));
        double rain = 1.0D - getRainLevel(1.0F) * 5.0F / 16.0D;
        double thunder = 1.0D - getThunderLevel(1.0F) * 5.0F / 16.0D;
        return (int) ((1.0D - sun * rain * thunder) * 11.0D);
    }

    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public void setRainLevel(float level) {
        float clamped = Math.min(1.0F, Math.max(0.0F, level));
        oRainLevel = clamped;
        rainLevel = clamped;
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        float clamped = Math.min(1.0F, Math.max(0.0F, level));
        oThunderLevel = clamped;
        thunderLevel = clamped;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    /**
     * This stub checks only the thunder level, while Minecraft answers false in a dimension with
     * no sky light or with a ceiling.
     */
    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public float getSharedSpawnAngle() {
        return levelData.getSpawnAngle();
    }

    public BlockPos getSharedSpawnPos() {
        BlockPos spawn = levelData.getSpawnPos();
        // A spawn outside the border gives BlockPos.ZERO here, where Minecraft takes the
        // motion-blocking height at the border's centre instead.
        return getWorldBorder().isWithinBounds(spawn) ? spawn : BlockPos.ZERO;
    }

    // ---- chunks

    protected LevelChunk provideChunk(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    protected void chunkLoaded(LevelChunk chunk) {
    }

    public LevelChunk getChunkIfLoaded(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public Iterable<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    /** Host-internal: a chunk made elsewhere (a client's, from the server's data) joins the level as a loaded one. */
    protected void addLoadedChunk(LevelChunk chunk) {
        LevelChunk old = chunks.put(chunk.getPos().toLong(), chunk);
        if (old != null && old != chunk) old.unloaded();
        chunk.loaded();
        chunkLoaded(chunk);
    }

    protected LevelChunk unloadChunk(int x, int z) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(x, z));
        if (chunk != null) chunk.unloaded();
        return chunk;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            // An unknown chunk is made empty and kept loaded here, where Minecraft loads it from
            // disk or generates it through its chunk source.
            chunk = provideChunk(x, z);
            chunks.put(key, chunk);
            chunk.loaded();
            chunkLoaded(chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    @Override
    public BlockGetter getChunkForCollisions(int x, int z) {
        return getChunkIfLoaded(x, z);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--)
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
        return getChunkAt(pos).getFluidState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0))
                sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, old.getBlock());
            // Unlike Minecraft, this path makes no light update, no comparator output-signal
            // update and no indirect neighbour-shape update.
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
                state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The drop flag and the entity are ignored here: unlike Minecraft, no items drop, and no
        // break level event or destroy game event is sent.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : new Direction[] {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP,
                Direction.NORTH, Direction.SOUTH})
            neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighbour, BlockPos neighbourPos) {
        neighbourUpdates.add(new BlockPos[] {pos.immutable(), neighbourPos.immutable()});
        neighbourBlocks.add(neighbour);
        if (updatingNeighbours) return;
        updatingNeighbours = true;
        try {
            int count = 0;
            while (!neighbourUpdates.isEmpty() && count++ < maxChainedNeighborUpdates) {
                BlockPos[] update = neighbourUpdates.poll();
                Block from = neighbourBlocks.poll();
                if (isLoaded(update[0])) getBlockState(update[0]).handleNeighborChanged(this, update[0], from, update[1], false);
            }
        } finally {
            neighbourUpdates.clear();
            neighbourBlocks.clear();
            updatingNeighbours = false;
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.add(new ScheduledBlockTick(pos.immutable(), block, getGameTime() + delay, tickSequence++));
    }

    protected void runBlockTicks() {
        long now = getGameTime();
        List<ScheduledBlockTick> due = new ArrayList<>();
        while (!blockTicks.isEmpty() && blockTicks.peek().time <= now) due.add(blockTicks.poll());
        for (ScheduledBlockTick tick : due) {
            if (!hasChunkAt(tick.pos)) continue;
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block) && this instanceof net.minecraft.server.level.ServerLevel server) state.tick(server, tick.pos, random);
        }
    }

    private record ScheduledBlockTick(BlockPos pos, Block block, long time, long order) implements Comparable<ScheduledBlockTick> {
        @Override
        public int compareTo(ScheduledBlockTick other) {
            return time != other.time ? Long.compare(time, other.time) : Long.compare(order, other.order);
        }
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true);
    }

    public void addFreshBlockEntity(BlockEntity blockEntity) {
        freshBlockEntities.add(blockEntity);
    }

    protected void tickBlockEntities() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity blockEntity : fresh) if (!blockEntity.isRemoved()) blockEntity.onLoad();
        for (LevelChunk chunk : loadedChunks()) chunk.tickBlockEntities();
    }

    // ---- entities

    /** Host-internal: one entity's tick, as both sides' levels run it, its passengers riding along. */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : List.copyOf(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity next : List.copyOf(passenger.getPassengers())) tickPassenger(passenger, next);
    }

    protected boolean addEntityToLevel(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    protected void removeEntityFromLevel(Entity entity) {
        entities.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    protected List<Entity> entityList() {
        return new ArrayList<>(entities.values());
    }

    /** Host-internal: the entity with this id even when it is removed but not yet gone from the level. */
    protected Entity getEntityIncludingRemoved(int id) {
        return entities.get(id);
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // Unlike Minecraft, the parts of multipart entities such as the ender dragon are never
            // added here.
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(entity)))
                found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(cast)))
                found.add(cast);
        }
        return found;
    }

    // ---- effects (no sound output or drawing here)

    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    /**
     * Empty in this stub, so nothing plays or is sent, where a server level in Minecraft sends the
     * sound to players near the point other than the given player.
     */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /**
     * Empty here, where a server level in Minecraft sends the event to players near the position
     * other than the given player.
     */
    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    /** Tells the clients that see the entity about an event of it (a server level sends it; others do nothing). */
    public void broadcastEntityEvent(Entity entity, byte state) {
    }

    /** Tells the clients that see the entity (and the entity itself, a player) that it took damage. */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public void close() {
    }
}
