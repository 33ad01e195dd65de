// Stand-in for Minecraft MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

public abstract class MinecraftServer implements CommandSource, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    protected final PrimaryLevelData worldData;
    private final Thread serverThread;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final ServerTickRateManager tickRateManager;
    private PlayerList playerList;
    private Commands commands;
    private int tickCount;
    private com.mojang.authlib.GameProfile singleplayerProfile;
    private volatile boolean running = true;
    private boolean stopped;
    private boolean stopping;

    protected MinecraftServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource) throws IOException {
        this.serverThread = serverThread;
        this.storageSource = storageSource;
        this.registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        CompoundTag data = new CompoundTag();
        if (storageSource.hasWorldData() && storageSource.getDataTag().getValue() instanceof CompoundTag root)
            data = root.getCompound("Data");
        this.worldData = new PrimaryLevelData(data, storageSource.getLevelId());
        this.tickRateManager = new ServerTickRateManager(this);
    }

    protected void initServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                new CommandBuildContext() {
                    @Override
                    public <T> java.util.Optional<net.minecraft.core.HolderLookup.RegistryLookup<T>> lookup(
                            ResourceKey<? extends Registry<? extends T>> key) {
                        return registries.lookup(key);
                    }
                });
        playerList = new PlayerList(this);
        ServerLevel overworld = new ServerLevel(this, storageSource, worldData, Level.OVERWORLD, worldData.flatLayers());
        levels.put(Level.OVERWORLD, overworld);
        levels.put(Level.NETHER, new ServerLevel(this, storageSource, worldData, Level.NETHER, List.of()));
        levels.put(Level.END, new ServerLevel(this, storageSource, worldData, Level.END, List.of()));
        overworld.prepareSpawn();
        for (ServerLevel level : levels.values()) {
            ForcedChunksSavedData forced = level.getDataStorage().get(ForcedChunksSavedData.factory(), ForcedChunksSavedData.FILE_ID);
            if (forced != null) ForcedChunkManager.reinstatePersistentChunks(level, forced);
        }
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public abstract boolean isDedicatedServer();

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void halt(boolean waitForServer) {
        // The argument is ignored here: when it is true, the game's server also waits for the
        // server thread to end before returning, while this stub only clears the running flag.
        running = false;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (!forced && worldData.isDifficultyLocked()) return;
        worldData.setDifficulty(worldData.isHardcore() ? Difficulty.HARD : difficulty);
        if (playerList != null)
            playerList.broadcastAll(new ClientboundChangeDifficultyPacket(worldData.getDifficulty(), worldData.isDifficultyLocked()));
    }

    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        // Every op gets level 4 here, while the game's server returns the level stored in the
        // player's op-list entry, which may be lower.
        return playerList != null && playerList.isOp(profile) ? 4 : 0;
    }

    /** The integrated server's owner: the player of the client that opened the world. */
    public void setSingleplayerProfile(com.mojang.authlib.GameProfile profile) {
        singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO,
                level, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // ---- tasks

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    public void execute(Runnable task) {
        if (isSameThread() || stopped) task.run();
        else tell(new TickTask(tickCount, task));
    }

    public CompletableFuture<Void> submit(Runnable task) {
        if (isSameThread()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        tell(new TickTask(tickCount, () -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        }));
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> future = new CompletableFuture<>();
        tell(new TickTask(tickCount, () -> {
            try {
                future.complete(task.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        }));
        return future;
    }

    public void runAllTasks() {
        // Only the tasks queued before this call run, and any they queue wait for the next call.
        // The game's loop instead keeps polling until the queue is empty.
        List<TickTask> due = new ArrayList<>(pendingTasks);
        pendingTasks.removeAll(due);
        for (TickTask task : due) task.run();
    }

    // ---- ticking

    public void tickServer(BooleanSupplier hasTime) {
        runAllTasks();
        tickCount++;
        tickRateManager.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        tickChildren(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        if (tickCount % 6000 == 0) saveEverything(true, false, false);
    }

    protected void tickChildren(BooleanSupplier hasTime) {
        for (ServerLevel level : List.copyOf(levels.values())) {
            if (tickCount % 20 == 0) synchronizeTime(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        playerList.tick();
    }

    private void synchronizeTime(ServerLevel level) {
        for (net.minecraft.server.level.ServerPlayer player : List.copyOf(level.players())) player.connection.send(level.timePacket());
    }

    // ---- saving

    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) {
            if (!suppressLog) LOGGER.info("Saving chunks for level '{}'/{}", level, level.dimension().location());
            level.save(flush);
        }
        storageSource.saveDataTag(registries, worldData, playerList == null ? null : playerList.getSingleplayerData());
        return true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        if (playerList != null) playerList.saveAll();
        return saveAllChunks(suppressLog, flush, forced);
    }

    public void stopServer() {
        if (stopped || stopping) return;
        stopping = true;
        LOGGER.info("Stopping server");
        if (playerList != null) {
            playerList.saveAll();
            playerList.removeAll();
        }
        saveAllChunks(false, true, false);
        for (ServerLevel level : levels.values()) level.close();
        stopped = true;
        ServerLifecycleHooks.handleServerStopped(this);
        storageSource.safeClose();
    }

    @Override
    public void close() {
        stopServer();
    }
}
