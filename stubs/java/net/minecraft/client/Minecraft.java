// Stand-in for Minecraft Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.ScreenManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.main.TypedInput;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Builds every client subsystem once in its constructor and records itself as the single instance,
 * then drives the game from run(). Each tick drains tasks queued by execute, posts NeoForge's tick
 * events, turns clicked and held key mappings into attacks, item use and screen changes, and ticks
 * the level, the integrated server and the renderer. startSingleplayer joins the client to the
 * server over an in-memory connection, and disconnect clears the world fields before halting the
 * server and opening the next screen. setScreen moves the screen, the mouse grab and the key
 * mappings together.
 */
public class Minecraft implements WindowEventHandler {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static final PackResources MOD_RESOURCES = new PackResources() {
        @Override
        public String packId() { return "mod_resources"; }

        @Override
        public void close() {
        }
    };
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final ParticleEngine particleEngine;
    public final GameRenderer gameRenderer;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Entity cameraEntity;
    private Overlay overlay;
    private IntegratedServer singleplayerServer;
    private final User user;
    private final LevelStorageSource levelSource;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers;
    private final PackRepository resourcePackRepository;
    private final ResourceProvider resourceManager = Minecraft::classPathResource;
    private final TextureManager textureManager;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemColors itemColors = ItemColors.createDefault(BlockColors.createDefault());
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ModelManager modelManager;
    private final LanguageManager languageManager;
    private final SoundManager soundManager;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(20.0F, 0L);
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private boolean pause;
    private boolean recordingMetrics;
    private int rightClickDelay;
    private int missTime;

    public Minecraft(final GameConfig gameConfig) {
        instance = this;
        gameDirectory = gameConfig.location.gameDirectory;
        user = gameConfig.user.user;
        levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        options = new Options(this, gameDirectory);
        window = new Window(this, new ScreenManager(Monitor::new), gameConfig.display, null, "Minecraft");
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        font = new Font(fonts -> null, false);
        gui = new Gui(this);
        mouseHandler = new MouseHandler(this);
        keyboardHandler = new KeyboardHandler(this);
        renderBuffers = new RenderBuffers(1);
        resourcePackRepository = new PackRepository(gameDirectory.toPath().resolve("resourcepacks"));
        textureManager = new TextureManager(resourceManager);
        modelManager = new ModelManager(textureManager);
        languageManager = new LanguageManager("en_us");
        soundManager = new SoundManager(options);
        particleEngine = new ParticleEngine(null, textureManager);
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, this::getBlockRenderer,
                this::getItemRenderer, this::getEntityRenderDispatcher);
        final BlockEntityWithoutLevelRenderer itemBlockRenderer = new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels);
        itemRenderer = new ItemRenderer(this, textureManager, modelManager, itemColors, itemBlockRenderer);
        blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper(), itemBlockRenderer, BlockColors.createDefault());
        entityRenderDispatcher = new EntityRenderDispatcher(this, textureManager, itemRenderer, blockRenderer, font, options, entityModels);
        gameRenderer = new GameRenderer(this, entityRenderDispatcher.getItemInHandRenderer(), resourceManager, renderBuffers);
    }

    public static Minecraft getInstance() { return instance; }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }

    /**
     * The game loop, until {@link #stop()}: the ticks due (20 a second in real time, at most 10 at once), each followed by
     * the integrated server's tick while a world is open, one frame, and the window's events, which here are the lines
     * typed on standard input ({@link TypedInput}). Everything runs on this thread.
     */
    public void run() {
        final TypedInput input = new TypedInput(this, System.in);
        while (running) {
            final int ticks = timer.advanceTime(Util.getMillis(), true);
            for (int i = 0; i < Math.min(10, ticks) && running; i++) runTick(input);
            if (running) try {
                Thread.sleep(Math.max(1L, timer.untilNextTick(Util.getMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stop();
            }
        }
    }

    private void runTick(final TypedInput input) {
        final long deadline = Util.getMillis() + 50L;
        tick();
        if (singleplayerServer != null) singleplayerServer.tickServer(() -> Util.getMillis() < deadline);
        gameRenderer.render(timer, true);
        input.poll();
    }

    /** Leaves the world still open (saving it, as leaving does) and stops the sounds: the game closing. */
    public void destroy() {
        if (level != null) disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
        soundManager.stop();
    }

    public void setScreen(Screen guiScreen) {
        // A null screen without a level gives only the title screen here. In the game, a null
        // screen while the player is dead or dying instead opens the death screen or respawns the
        // player, which this stub never does.
        if (guiScreen == null && level == null) guiScreen = new TitleScreen();
        if (guiScreen != null) {
            final ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, guiScreen));
            if (event.isCanceled()) return;
            guiScreen = event.getNewScreen();
        }
        final Screen old = screen;
        if (old != null && guiScreen != old) old.removed();
        screen = guiScreen;
        if (guiScreen != null) {
            System.out.println("[screen] " + TypedInput.describe(guiScreen));
            guiScreen.added();
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /**
     * Host-internal quick play (no such method in Minecraft): starts the integrated server on a world of the
     * saves folder (creating it when missing) and joins it over an in-memory connection; the server's login
     * packet makes the client's level and player, and everything after it keeps them in step with the server.
     */
    public void startSingleplayer(final String worldName, final String userName) throws IOException {
        final LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"))
                .createAccess(worldName);
        if (access.hasWorldData()) access.getDataTag();
        final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + userName).getBytes(StandardCharsets.UTF_8)), userName);
        singleplayerServer = new IntegratedServer(Thread.currentThread(), this, access);
        singleplayerServer.setSingleplayerProfile(profile);
        singleplayerServer.initServer();
        final Connection clientEnd = new Connection();
        final Connection serverEnd = new Connection();
        Connection.connectInMemory(clientEnd, serverEnd);
        final ClientPacketListener connection = new ClientPacketListener(this, clientEnd, profile, singleplayerServer.registryAccess());
        clientEnd.setListener(connection);
        gameMode = new MultiPlayerGameMode(this, connection);
        final ServerPlayer serverPlayer = new ServerPlayer(singleplayerServer, singleplayerServer.overworld(), profile, ClientInformation.createDefault());
        singleplayerServer.getPlayerList().placeNewPlayer(serverEnd, serverPlayer, CommonListenerCookie.createInitial(profile, false));
        setScreen(null);
    }

    public Overlay getOverlay() { return overlay; }

    public void setOverlay(final Overlay loadingGui) { overlay = loadingGui; }

    // Runs a task now on the client thread, else queues it for the next tick.
    public void execute(final Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else pendingRunnables.add(task);
    }

    public void tick() {
        for (Runnable task = pendingRunnables.poll(); task != null; task = pendingRunnables.poll()) task.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (rightClickDelay > 0) --rightClickDelay;
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        timer.updatePauseState(pause);
        gui.tick(pause);
        gameRenderer.pick(1.0F);
        if (!pause && gameMode != null) gameMode.tick();
        if (screen != null) screen.tick();
        if (overlay == null && screen == null && player != null) {
            handleKeybinds();
            if (missTime > 0) --missTime;
        }
        if (!pause && level != null) {
            gameRenderer.tick();
            level.tickEntities();
            level.tick(() -> true);
            particleEngine.tick();
        }
        soundManager.tick(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // The keys and buttons pressed since the last tick, as the game's input code takes them.
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            final CameraType[] types = CameraType.values();
            options.setCameraType(types[(options.getCameraType().ordinal() + 1) % types.length]);
        }
        for (int i = 0; i < options.keyHotbarSlots.length; i++) {
            if (options.keyHotbarSlots[i].consumeClick() && !player.isSpectator()) player.getInventory().selected = i;
        }
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) getConnection().send(new ServerboundPlayerActionPacket(
                    ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN));
        }
        // No modifier keys are typed here, so the drop key drops one item, never the stack.
        while (options.keyDrop.consumeClick()) {
            if (!player.isSpectator() && player.drop(false)) player.swing(InteractionHand.MAIN_HAND);
        }
        boolean attacked = false;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
            while (options.keyPickItem.consumeClick()) {
            }
        } else {
            while (options.keyAttack.consumeClick()) attacked |= startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
            while (options.keyPickItem.consumeClick()) pickBlock();
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
        continueAttack(screen == null && !attacked && options.keyAttack.isDown() && mouseHandler.isMouseGrabbed());
    }

    // Survival and adventure players wait 10 ticks after a missed swing.
    private boolean hasMissTime() {
        return gameMode.getPlayerMode() == GameType.SURVIVAL || gameMode.getPlayerMode() == GameType.ADVENTURE;
    }

    private static InputEvent.InteractionKeyMappingTriggered onClickInput(final int button, final KeyMapping keyMapping,
            final InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, keyMapping, hand));
    }

    // Returns whether the block hit broke at once.
    private boolean startAttack() {
        if (missTime > 0) return false;
        if (hitResult == null) {
            if (hasMissTime()) missTime = 10;
            return false;
        }
        boolean broke = false;
        final InputEvent.InteractionKeyMappingTriggered event = onClickInput(0, options.keyAttack, InteractionHand.MAIN_HAND);
        if (!event.isCanceled()) {
            switch (hitResult.getType()) {
                case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
                case BLOCK -> {
                    final BlockHitResult block = (BlockHitResult) hitResult;
                    final BlockPos pos = block.getBlockPos();
                    if (!level.getBlockState(pos).isAir()) {
                        gameMode.startDestroyBlock(pos, block.getDirection());
                        broke = level.getBlockState(pos).isAir();
                    } else if (hasMissTime()) {
                        missTime = 10;
                    }
                }
                case MISS -> {
                    if (hasMissTime()) missTime = 10;
                }
            }
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        return broke;
    }

    private void continueAttack(final boolean leftClick) {
        if (!leftClick) missTime = 0;
        if (missTime > 0 || player.isUsingItem()) return;
        if (leftClick && hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
            final BlockHitResult block = (BlockHitResult) hitResult;
            final BlockPos pos = block.getBlockPos();
            if (level.getBlockState(pos).isAir()) return;
            final InputEvent.InteractionKeyMappingTriggered event = onClickInput(0, options.keyAttack, InteractionHand.MAIN_HAND);
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
                return;
            }
            if (gameMode.continueDestroyBlock(pos, block.getDirection()) && event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    // Each hand in turn, until one acts: on the entity or block the crosshair picks, else the item itself.
    private void startUseItem() {
        if (gameMode.isDestroying()) return;
        rightClickDelay = 4;
        for (final InteractionHand hand : InteractionHand.values()) {
            final InputEvent.InteractionKeyMappingTriggered event = onClickInput(1, options.keyUse, hand);
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            final ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult entityHit && hitResult.getType() == HitResult.Type.ENTITY) {
                final Entity entity = entityHit.getEntity();
                if (!level.getWorldBorder().isWithinBounds(entity.blockPosition())) return;
                InteractionResult result = gameMode.interactAt(player, entity, entityHit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, entity, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            } else if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
                final int count = stack.getCount();
                final InteractionResult result = gameMode.useItemOn(player, hand, blockHit);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) {
                        player.swing(hand);
                        if (!stack.isEmpty() && (stack.getCount() != count || gameMode.getPlayerMode().isCreative())) {
                            gameRenderer.itemInHandRenderer.itemUsed(hand);
                        }
                    }
                    return;
                }
                if (result == InteractionResult.FAIL) return;
            }
            if (!stack.isEmpty()) {
                final InteractionResult result = gameMode.useItem(player, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing()) player.swing(hand);
                    gameRenderer.itemInHandRenderer.itemUsed(hand);
                    return;
                }
            }
        }
    }

    // The middle button: NeoForge's input event (the scope key shares it); copying the picked block into the hotbar in
    // creative is not stood in.
    private void pickBlock() {
        onClickInput(2, options.keyPickItem, InteractionHand.MAIN_HAND);
    }

    @Override
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), false);
    }

    // The reload listeners the stand-in has, in the game's order: entity model layers, then the entity renderers.
    public CompletableFuture<Void> reloadResourcePacks() {
        entityModels.onResourceManagerReload(resourceManager);
        entityRenderDispatcher.onResourceManagerReload(resourceManager);
        // Completes at once after the two listeners run on this thread. In the game, the reload
        // runs its listeners asynchronously behind a loading overlay, and the future completes
        // only when they finish.
        return CompletableFuture.completedFuture(null);
    }

    public boolean debugClientMetricsStart(final Consumer<Component> logger) {
        // Only a flag flips here. In the game, this starts or stops recording client metrics to
        // files.
        recordingMetrics = !recordingMetrics;
        return recordingMetrics;
    }

    /** Leaves the world: the connection closes (the server player logs out), and the integrated server saves the world and stops. */
    public void disconnect(final Screen nextScreen) {
        final ClientPacketListener connection = getConnection();
        final IntegratedServer server = singleplayerServer;
        if (connection != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, connection.getConnection()));
        if (level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        singleplayerServer = null;
        particleEngine.setLevel(null);
        if (connection != null) connection.getConnection().disconnect(Component.translatable("multiplayer.status.quitting"));
        if (server != null) {
            server.halt(false);
            server.stopServer();
        }
        setScreen(nextScreen);
    }

    public boolean isPaused() { return pause; }

    /**
     * Fixed false here. The game reports whether it was launched in demo mode.
     */
    public boolean isDemo() { return false; }

    /**
     * Fixed true here. The game can return false depending on its launch options and the account.
     */
    public boolean allowsMultiplayer() { return true; }

    /**
     * Only the entity's own glowing state counts here. The game also outlines players while a
     * spectating player holds the spectator-outlines key.
     */
    public boolean shouldEntityAppearGlowing(final Entity entity) { return entity.isCurrentlyGlowing(); }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public User getUser() { return user; }

    public LevelStorageSource getLevelSource() { return levelSource; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(final Entity viewingEntity) { cameraEntity = viewingEntity; }

    public DeltaTracker getTimer() { return timer; }

    /**
     * Fixed 0 here. The game returns the frame count measured over the last second.
     */
    public int getFps() { return 0; }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    // The game's ResourceManager is not stood in; its lookup half reads the mod's assets from the class path.
    public ResourceProvider getResourceManager() { return resourceManager; }

    private static Optional<Resource> classPathResource(final ResourceLocation location) {
        final URL url = Minecraft.class.getResource("/assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(MOD_RESOURCES, url::openStream));
    }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public TextureManager getTextureManager() { return textureManager; }

    public ModelManager getModelManager() { return modelManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public ItemColors getItemColors() { return itemColors; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(final ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }

    public LanguageManager getLanguageManager() { return languageManager; }

    public SoundManager getSoundManager() { return soundManager; }
}
