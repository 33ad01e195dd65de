// Stand-in for Minecraft ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.WritableLevelData;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** The client's copy of the level: the chunks and entities its server sent, ticked the way a client ticks them. */
public class ClientLevel extends Level {
    private final ClientLevel.ClientLevelData clientLevelData;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this, 12);
    private final TickRateManager tickRateManager = new TickRateManager();
    private EmptyLevelChunk emptyChunk;

    public ClientLevel(final ClientPacketListener connection, final ClientLevel.ClientLevelData levelData,
            final ResourceKey<Level> dimension) {
        super(levelData, dimension, connection.registryAccess(), -64, 384, true, 1000000);
        this.clientLevelData = levelData;
    }

    /** Each entity's client tick (passengers ride along), removed ones leave, then the block entities tick. */
    public void tickEntities() {
        // Minecraft only skips removed entities here, and also skips ones frozen by the tick rate
        // manager and guards each tick; this stub removes removed ones in the loop and has neither
        // the frozen check nor the guard.
        for (final Entity entity : entityList()) {
            if (entity.isRemoved()) {
                removeEntity(entity.getId(), entity.getRemovalReason());
                continue;
            }
            if (entity.isPassenger()) continue;
            if (entity == Minecraft.getInstance().player && !hasChunkAt(entity.getBlockX(), entity.getBlockZ())) continue;
            tickNonPassenger(entity);
        }
        tickBlockEntities();
    }

    @Override
    public ClientChunkCache getChunkSource() { return chunkSource; }

    // Where the server sent no chunk the client reads an empty one and keeps nothing.
    @Override
    public LevelChunk getChunk(final int x, final int z) {
        final LevelChunk chunk = getChunkIfLoaded(x, z);
        if (chunk != null) return chunk;
        // Minecraft's client cache returns one shared empty chunk made at chunk 0,0 for every
        // miss; here the empty chunk takes the asked position.
        if (emptyChunk == null || emptyChunk.getPos().x != x || emptyChunk.getPos().z != z) emptyChunk = new EmptyLevelChunk(this, new ChunkPos(x, z));
        return emptyChunk;
    }

    void addChunk(final LevelChunk chunk) {
        addLoadedChunk(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
    }

    void dropChunk(final ChunkPos pos) {
        final LevelChunk chunk = getChunkIfLoaded(pos.x, pos.z);
        if (chunk == null) return;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        unloadChunk(pos.x, pos.z);
    }

    /** A block the server set (or confirmed). */
    public void setServerVerifiedBlockState(final BlockPos pos, final BlockState state, final int flags) {
        // Minecraft first checks pending block-change predictions and skips the set when one
        // covers this position; this stub has no prediction tracking.
        if (hasChunkAt(pos)) setBlock(pos, state, flags);
    }

    public TickRateManager tickRateManager() { return tickRateManager; }

    public void tick(final BooleanSupplier hasTimeLeft) {
        if (!tickRateManager.runsNormally()) return;
        clientLevelData.setGameTime(clientLevelData.getGameTime() + 1L);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) clientLevelData.setDayTime(clientLevelData.getDayTime() + 1L);
    }

    public void setGameTime(final long time) { clientLevelData.setGameTime(time); }

    /** The server's day time; a negative one means the daylight cycle is off there. */
    public void setDayTime(final long time) {
        getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(time >= 0L, null);
        clientLevelData.setDayTime(Math.abs(time));
    }

    public Iterable<Entity> entitiesForRendering() { return entityList(); }

    public void addEntity(final Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return;
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        addEntityToLevel(entity);
    }

    public void removeEntity(final int entityId, final Entity.RemovalReason reason) {
        final Entity entity = getEntityIncludingRemoved(entityId);
        if (entity == null) return;
        entity.remove(reason);
        removeEntityFromLevel(entity);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Override
    public List<AbstractClientPlayer> players() {
        final List<AbstractClientPlayer> players = new ArrayList<>();
        for (final Entity entity : entityList()) if (entity instanceof AbstractClientPlayer player && !player.isRemoved()) players.add(player);
        return players;
    }

    public void disconnect() { Minecraft.getInstance().disconnect(null); }

    public ModelData getModelData(final BlockPos pos) { return ModelData.EMPTY; }

    /**
     * Empty here; Minecraft's client level passes the change to its level renderer so the section
     * is redrawn.
     */
    @Override
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    @Override
    public void playSound(final Player player, final double x, final double y, final double z, final SoundEvent sound,
            final SoundSource source, final float volume, final float pitch) {
        if (player == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playLocalSound(final double x, final double y, final double z, final SoundEvent sound, final SoundSource source,
            final float volume, final float pitch, final boolean distanceDelay) {
        // distanceDelay is ignored here; when it is true, Minecraft delays sounds more than ten
        // blocks away by their distance.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.create(random.nextLong()), x, y, z));
    }

    @Override
    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        // Minecraft goes through the level renderer, which thins particles by the particle setting
        // and drops those far from the camera; this stub skips both.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final GameRules gameRules = new GameRules();
        private BlockPos spawnPos = BlockPos.ZERO;
        private float spawnAngle;
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private Difficulty difficulty;

        public ClientLevelData(final Difficulty difficulty, final boolean hardcore, final boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
        }

        @Override
        public BlockPos getSpawnPos() { return spawnPos; }

        @Override
        public float getSpawnAngle() { return spawnAngle; }

        @Override
        public long getGameTime() { return gameTime; }

        @Override
        public long getDayTime() { return dayTime; }

        public void setGameTime(final long gameTime) { this.gameTime = gameTime; }

        public void setDayTime(final long dayTime) { this.dayTime = dayTime; }

        @Override
        public void setSpawn(final BlockPos spawnPoint, final float spawnAngle) {
            spawnPos = spawnPoint.immutable();
            this.spawnAngle = spawnAngle;
        }

        @Override
        public boolean isThundering() { return false; }

        @Override
        public boolean isRaining() { return raining; }

        @Override
        public void setRaining(final boolean raining) { this.raining = raining; }

        @Override
        public boolean isHardcore() { return hardcore; }

        @Override
        public GameRules getGameRules() { return gameRules; }

        @Override
        public Difficulty getDifficulty() { return difficulty; }

        public void setDifficulty(final Difficulty difficulty) { this.difficulty = difficulty; }
    }
}
