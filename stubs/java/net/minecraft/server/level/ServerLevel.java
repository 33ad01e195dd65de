// Stand-in for Minecraft ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    /**
     * The view distance is fixed here, while the game takes it from the server's settings.
     */
    private static final int VIEW_DISTANCE = 8;
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final ChunkStorage chunkStorage;
    private final List<CompoundTag> flatLayers;
    private final Map<Entity, TrackedEntity> entityMap = new LinkedHashMap<>();
    private final Map<ServerPlayer, Set<Long>> sentChunks = new HashMap<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final Set<Long> generatedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, LevelStorageSource.LevelStorageAccess access, ServerLevelData levelData,
            ResourceKey<Level> dimension, List<CompoundTag> flatLayers) {
        super(levelData, dimension, server.registryAccess(), dimension == OVERWORLD ? -64 : 0, dimension == OVERWORLD ? 384 : 256,
                false, 1000000);
        this.server = server;
        this.serverLevelData = levelData;
        this.flatLayers = flatLayers;
        Path folder = access.getDimensionPath(dimension);
        this.chunkStorage = new ChunkStorage(new RegionStorageInfo(access.getLevelId(), dimension, "chunk"), folder.resolve("region"), null, true);
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile(), null, server.registryAccess());
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players) if (filter.test(player)) found.add(player);
        return found;
    }

    // ---- chunks

    @Override
    protected LevelChunk provideChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        Optional<CompoundTag> stored = chunkStorage.read(pos).join();
        if (stored.isPresent()) {
            CompoundTag tag = chunkStorage.upgradeChunkTag(dimension(), () -> dataStorage, stored.get(), Optional.empty());
            return ChunkSerializer.read(this, pos, tag);
        }
        // No world generator runs here: a chunk not found in storage is built at once from the
        // flat layers, stacked upward from the minimum build height. The game generates such a
        // chunk in stages through the dimension's chunk generator.
        LevelChunk chunk = new LevelChunk(this, pos);
        int y = getMinBuildHeight();
        for (CompoundTag layer : flatLayers) {
            BlockState state = ChunkSerializer.readState(layer.getString("block"), null);
            for (int i = 0; i < layer.getInt("height"); i++, y++) {
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) section.setBlockState(bx, y, bz, state);
            }
        }
        chunk.setUnsaved(true);
        generatedChunks.add(pos.toLong());
        return chunk;
    }

    @Override
    protected void chunkLoaded(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, generatedChunks.remove(chunk.getPos().toLong())));
    }

    @Override
    protected LevelChunk unloadChunk(int x, int z) {
        LevelChunk chunk = getChunkIfLoaded(x, z);
        if (chunk == null) return null;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        saveChunk(chunk);
        return super.unloadChunk(x, z);
    }

    private void saveChunk(LevelChunk chunk) {
        if (!chunk.isUnsaved()) return;
        chunkStorage.write(chunk.getPos(), ChunkSerializer.write(this, chunk)).join();
        chunk.setUnsaved(false);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    public boolean setChunkForced(int x, int z, boolean add) {
        ForcedChunksSavedData data = dataStorage.computeIfAbsent(ForcedChunksSavedData.factory(), ForcedChunksSavedData.FILE_ID);
        ChunkPos pos = new ChunkPos(x, z);
        boolean changed = add ? data.getChunks().add(pos.toLong()) : data.getChunks().remove(pos.toLong());
        data.setDirty(changed);
        if (changed) chunkSource.updateChunkForced(pos, add);
        return changed;
    }

    public LongSet getForcedChunks() {
        ForcedChunksSavedData data = dataStorage.get(ForcedChunksSavedData.factory(), ForcedChunksSavedData.FILE_ID);
        return data != null ? LongSets.unmodifiable(data.getChunks()) : LongSets.EMPTY_SET;
    }

    public void prepareSpawn() {
        ChunkPos spawn = new ChunkPos(getSharedSpawnPos());
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) getChunk(spawn.x + x, spawn.z + z);
        for (long forced : getForcedChunks()) getChunk(ChunkPos.getX(forced), ChunkPos.getZ(forced));
    }

    private void updateLoadedChunks() {
        Set<Long> wanted = new HashSet<>();
        for (ServerPlayer player : players) {
            ChunkPos centre = new ChunkPos(player.blockPosition());
            for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
                for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                    wanted.add(ChunkPos.asLong(centre.x + x, centre.z + z));
                    getChunk(centre.x + x, centre.z + z);
                }
        }
        // The game's ticket-based chunk map unloads chunks as their tickets expire. Here chunks
        // are unloaded only on every hundredth server tick, and only when no chunk within two
        // chunks of them is near a player, an entity, the spawn or a forced chunk.
        if (server.getTickCount() % 100 != 0) return;
        for (Entity entity : entityList()) wanted.add(new ChunkPos(entity.blockPosition()).toLong());
        ChunkPos spawn = new ChunkPos(getSharedSpawnPos());
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) wanted.add(ChunkPos.asLong(spawn.x + x, spawn.z + z));
        wanted.addAll(getForcedChunks());
        for (LevelChunk chunk : loadedChunks()) {
            ChunkPos pos = chunk.getPos();
            boolean near = false;
            for (int x = -2; x <= 2 && !near; x++)
                for (int z = -2; z <= 2 && !near; z++) near = wanted.contains(ChunkPos.asLong(pos.x + x, pos.z + z));
            if (!near) unloadChunk(pos.x, pos.z);
        }
    }

    // ---- time and weather

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }

    private void advanceWeather() {
        boolean wasRaining = isRaining();
        if (serverLevelData.getClearWeatherTime() > 0) {
            serverLevelData.setClearWeatherTime(serverLevelData.getClearWeatherTime() - 1);
            serverLevelData.setRaining(false);
            serverLevelData.setThundering(false);
        } else {
            // The game draws a new random duration whenever a counter runs out, and it stops the
            // cycle when doWeatherCycle is false. Here a counter toggles its state once on
            // reaching zero, then stays at zero, so the weather keeps that state.
            if (serverLevelData.getRainTime() > 0) {
                serverLevelData.setRainTime(serverLevelData.getRainTime() - 1);
                if (serverLevelData.getRainTime() == 0) serverLevelData.setRaining(!serverLevelData.isRaining());
            }
            if (serverLevelData.getThunderTime() > 0) {
                serverLevelData.setThunderTime(serverLevelData.getThunderTime() - 1);
                if (serverLevelData.getThunderTime() == 0) serverLevelData.setThundering(!serverLevelData.isThundering());
            }
        }
        oRainLevel = rainLevel;
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (serverLevelData.isRaining() ? 0.01F : -0.01F)));
        oThunderLevel = thunderLevel;
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (serverLevelData.isThundering() ? 0.01F : -0.01F)));
        if (wasRaining != isRaining())
            broadcastToPlayers(new ClientboundGameEventPacket(wasRaining ? ClientboundGameEventPacket.STOP_RAINING
                    : ClientboundGameEventPacket.START_RAINING, 0.0F));
        if (oRainLevel != rainLevel) broadcastToPlayers(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rainLevel));
        if (oThunderLevel != thunderLevel)
            broadcastToPlayers(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunderLevel));
    }

    /** The level's time as its players' clients are told it (on joining, and every second). */
    public ClientboundSetTimePacket timePacket() {
        return new ClientboundSetTimePacket(getGameTime(), getDayTime(), getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
    }

    private void broadcastToPlayers(Packet<?> packet) {
        for (ServerPlayer player : List.copyOf(players)) player.connection.send(packet);
    }

    // ---- ticking

    public void tick(BooleanSupplier hasTime) {
        if (dimension() == OVERWORLD) {
            advanceWeather();
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1L);
        }
        updateLoadedChunks();
        runBlockTicks();
        for (Entity entity : entityList()) {
            if (entity.isRemoved()) removeEntity(entity);
            else if (!entity.isPassenger() && !NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                tickNonPassenger(entity);
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        tickBlockEntities();
        for (Entity entity : entityList()) if (entity.isRemoved()) removeEntity(entity);
        broadcastChanges();
    }

    private void removeEntity(Entity entity) {
        removeEntityFromLevel(entity);
        TrackedEntity tracked = entityMap.remove(entity);
        if (tracked != null) for (ServerPlayer player : List.copyOf(tracked.seenBy)) tracked.serverEntity.removePairing(player);
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
            sentChunks.remove(player);
            for (TrackedEntity other : entityMap.values()) other.seenBy.remove(player);
        }
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    // ---- what the players' clients are told (the game's chunk map and chunk holders)

    /** An entity the players may see; the players that see it are told what changes about it. */
    private final class TrackedEntity {
        final Entity entity;
        final ServerEntity serverEntity;
        final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(ServerLevel.this, entity, entity.getType().updateInterval(), true, this::broadcast);
        }

        void broadcast(Packet<?> packet) {
            for (ServerPlayer player : List.copyOf(seenBy)) player.connection.send(packet);
        }

        void broadcastAndSend(Packet<?> packet) {
            broadcast(packet);
            if (entity instanceof ServerPlayer self && self.connection != null) self.connection.send(packet);
        }

        void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double range = entity.getType().clientTrackingRange() * 16.0D;
            double dx = entity.getX() - player.getX();
            double dz = entity.getZ() - player.getZ();
            Set<Long> sent = sentChunks.get(player);
            boolean visible = !entity.isRemoved() && dx * dx + dz * dz <= range * range && sent != null
                    && sent.contains(ChunkPos.asLong(entity.getBlockX() >> 4, entity.getBlockZ() >> 4));
            if (visible) {
                if (seenBy.add(player)) {
                    serverEntity.addPairing(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                }
            } else if (seenBy.remove(player)) {
                // No PlayerEvent.StopTracking is posted here, although NeoForge posts one when a
                // player stops tracking an entity.
                serverEntity.removePairing(player);
            }
        }
    }

    private void track(Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity, tracked);
        for (ServerPlayer player : List.copyOf(players)) tracked.updatePlayer(player);
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : List.copyOf(entityMap.values())) other.updatePlayer(player);
        }
    }

    /** The chunks within the view distance of the player go to its client (as they load), those out of it are forgotten. */
    private void updateChunkTracking(ServerPlayer player) {
        Set<Long> sent = sentChunks.computeIfAbsent(player, key -> new HashSet<>());
        ChunkPos centre = new ChunkPos(player.blockPosition());
        Set<Long> wanted = new HashSet<>();
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                long key = ChunkPos.asLong(centre.x + x, centre.z + z);
                wanted.add(key);
                if (!sent.contains(key)) {
                    // Every missing chunk is loaded if needed and sent at once. The game sends
                    // chunks in rate-limited batches, and only once they are fully generated.
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(getChunk(centre.x + x, centre.z + z)));
                    sent.add(key);
                }
            }
        for (Long key : List.copyOf(sent)) {
            if (wanted.contains(key)) continue;
            sent.remove(key);
            player.connection.send(new ClientboundForgetLevelChunkPacket(new ChunkPos(key)));
        }
    }

    /** End of tick: chunks follow the players, entities are paired and their changes sent, changed blocks sent. */
    private void broadcastChanges() {
        for (ServerPlayer player : List.copyOf(players)) updateChunkTracking(player);
        for (TrackedEntity tracked : List.copyOf(entityMap.values()))
            for (ServerPlayer player : List.copyOf(players)) tracked.updatePlayer(player);
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) tracked.serverEntity.sendChanges();
        if (changedBlocks.isEmpty()) return;
        List<BlockPos> changed = List.copyOf(changedBlocks);
        changedBlocks.clear();
        for (BlockPos pos : changed) {
            if (getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4) == null) continue;
            long key = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            BlockState state = getBlockState(pos);
            // Each changed block goes out as its own packet, while the game groups several changes
            // in one chunk section into a single section-update packet.
            Packet<?> update = new ClientboundBlockUpdatePacket(pos, state);
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
            for (ServerPlayer player : List.copyOf(players)) {
                Set<Long> sent = sentChunks.get(player);
                if (sent == null || !sent.contains(key)) continue;
                player.connection.send(update);
                if (data != null) player.connection.send(data);
            }
        }
    }

    void broadcast(Entity entity, Packet<?> packet) {
        TrackedEntity tracked = entityMap.get(entity);
        if (tracked != null) tracked.broadcast(packet);
    }

    void broadcastAndSend(Entity entity, Packet<?> packet) {
        TrackedEntity tracked = entityMap.get(entity);
        if (tracked != null) tracked.broadcastAndSend(packet);
        else if (entity instanceof ServerPlayer self && self.connection != null) self.connection.send(packet);
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte state) {
        broadcastAndSend(entity, new ClientboundEntityEventPacket(entity, state));
    }

    @Override
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        broadcastAndSend(entity, new ClientboundDamageEventPacket(entity, source));
    }

    /** A sound the server plays reaches every player within its range but the one given (whose client played it already). */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = sound.getRange(volume);
        Packet<?> packet = new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, random.nextLong());
        for (ServerPlayer player : List.copyOf(players))
            if (player != except && player.distanceToSqr(x, y, z) < range * range) player.connection.send(packet);
    }

    @Override
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = sound.getRange(volume);
        Packet<?> packet = new ClientboundSoundEntityPacket(sound, source, entity.getId(), volume, pitch, random.nextLong());
        for (ServerPlayer player : List.copyOf(players))
            if (player != except && player.distanceToSqr(entity) < range * range) player.connection.send(packet);
    }

    // ---- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (!addEntityToLevel(entity)) return false;
        if (entity instanceof ServerPlayer player) {
            if (!players.contains(player)) players.add(player);
            updateChunkTracking(player);
        }
        track(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    public void addRespawnedPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player);
        else addEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        Entity existing = getEntity(player.getUUID());
        if (existing != null && existing != player) {
            existing.discard();
            removeEntity(existing);
        }
        addEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entityList()) if (!entity.isRemoved()) all.add(entity);
        return all;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xDist,
            double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : List.copyOf(players))
            if (sendParticles(player, particle, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x,
            double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        double range = longDistance ? 512.0D : 32.0D;
        if (player.level() != this || player.distanceToSqr(x, y, z) >= range * range) return false;
        player.connection.send(new ClientboundLevelParticlesPacket(particle, longDistance, x, y, z, (float) xDist, (float) yDist,
                (float) zDist, (float) speed, count));
        return true;
    }

    /** The block's new state (and its block entity's update) goes to the players whose clients have the chunk, at the end of the tick. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // This stub only queues the position. The game also has navigating mobs check whether
        // their path must be recomputed after a block change.
        changedBlocks.add(pos.immutable());
    }

    // ---- saving

    public void save(boolean flush) {
        for (LevelChunk chunk : loadedChunks()) saveChunk(chunk);
        if (flush) chunkStorage.flushWorker();
        dataStorage.save();
    }

    @Override
    public void close() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this));
        try {
            chunkStorage.close();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + serverLevelData.getLevelName() + "]";
    }
}
