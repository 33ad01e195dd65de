/*
 * Registers the client side of the combat content on the mod event bus: key mappings, the config
 * screen, preloaded motion assets, standalone models, flashlight shaders, particles, item
 * extensions, entity renderers and HUD layers. The nested Input class turns attack and reload
 * presses into GunAction packets for the server, predicting sound, visuals and recoil locally for
 * each round it sends. Its static fields hold the state that its handlers share: the release
 * latches, the two shot clocks, pending burst rounds and the last seen level, item and slot. Each
 * client tick, Input.tick resets that state on a world change, re-arms the clocks when the
 * equipped gun changes, fires burst and automatic rounds, and then drains reload presses.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.survival.SurvivorState;
import org.lwjgl.glfw.GLFW;

// <doc>
// Client-side registration for the combat content (key mappings, models, shaders, particles,
// item extensions, renderers and HUD layers), plus the gun input handling: click and held
// shooting, burst follow-up rounds and the reload key.
// </doc>
@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CombatClient {
    /**
     * Shared by the layer-definition registration and the common-infected renderer's bakeLayer
     * call, so both must use this exact location.
     */
    static final ModelLayerLocation COMMON_LAYER =
            new ModelLayerLocation(CombatContent.id("commoninfected"), "main");
    /**
     * Defaults to R and only conflicts with other in-game bindings. Input.tick reads it through
     * consumeClick, so presses queue until the next tick.
     */
    private static final KeyMapping RELOAD = new KeyMapping("key.left2mine.reload",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.left2mine");

    /**
     * All three mappings must be registered here, or their consumeClick and isDown calls never see
     * a press.
     */
    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(RELOAD);
        event.register(FlashlightClient.KEY);
        event.register(SniperScope.KEY);
    }

    /**
     * Lets the mod list open NeoForge's generic configuration screen. orElseThrow fails setup
     * loudly if the mod container is absent.
     */
    @SubscribeEvent
    public static void config(FMLClientSetupEvent event) {
        ModContainer mod = ModList.get().getModContainerById("left2mine").orElseThrow();
        mod.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * The asset loading is passed to enqueueWork, so it runs later on the main thread rather than
     * inside parallel setup.
     */
    @SubscribeEvent
    public static void motion(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Eagerly load every melee clip.
            net.alnolia.left2mine.combat.MeleeSpec.ALL.forEach(spec -> MeleeMotion.asset(spec.id()));
            // Load the gun-motion assets of every animated weapon.
            for (WeaponSpec spec : WeaponSpec.values()) if (spec.animated()) GunMotion.asset(spec.id);
            SupplyVisuals.warm();
        });
    }

    /**
     * Dual pistols have no model folder of their own: their parts load from the pistol's folder.
     * For example, a dual pistol part named body registers item/<pistol id>/body.
     */
    @SubscribeEvent
    public static void gunParts(ModelEvent.RegisterAdditional event) {
        // These named parts are selected at runtime, so they are registered as standalone models.
        for (String part : List.of("body", "pull", "chain_0", "chain_1", "chain_2", "chain_3")) {
            event.register(ModelResourceLocation.standalone(
                    CombatContent.id("item/chainsaw/" + part)));
        }
        event.register(ModelResourceLocation.standalone(CombatContent.id("entity/launcher_grenade")));
        for (String part : List.of("body", "cap"))
            event.register(ModelResourceLocation.standalone(CombatContent.id("item/adrenaline/" + part)));
        for (WeaponSpec spec : WeaponSpec.values()) {
            if (!spec.animated()) continue;
            for (GunPresentation.Part part : GunPresentation.profile(spec.id).parts()) {
                String folder = spec == WeaponSpec.DUAL_PISTOL ? WeaponSpec.PISTOL.id : spec.id;
                event.register(ModelResourceLocation.standalone(
                        CombatContent.id("item/" + folder + "/" + part.name())));
            }
        }
    }

    /**
     * The props are cleared before the two depth shaders are rebuilt. Each callback stores the
     * loaded shader in a FlashlightShadows static field for later use. A failure to read a shader
     * resource surfaces as the IOException.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        FlashlightShadows.clearProps();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        CombatContent.id("flashlight_depth"), DefaultVertexFormat.BLOCK),
                shader -> FlashlightShadows.terrainShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        CombatContent.id("flashlight_entity_depth"), DefaultVertexFormat.NEW_ENTITY),
                shader -> FlashlightShadows.entityShader = shader);
    }

    /**
     * Bile and smoker cloud share SpecialParticle and differ only in the final boolean.
     */
    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(CombatEffects.BILE.get(), sprites -> (type, level, x, y, z, vx, vy, vz) ->
                new SpecialParticle(level, x, y, z, vx, vy, vz, sprites, false));
        event.registerSpriteSet(CombatEffects.SMOKER_CLOUD.get(), sprites -> (type, level, x, y, z, vx, vy, vz) ->
                new SpecialParticle(level, x, y, z, vx, vy, vz, sprites, true));
        // Every blood particle is handed to BloodClient's tracker.
        event.registerSpriteSet(BloodNetwork.BLOOD.get(), sprites -> (type, level, x, y, z, vx, vy, vz) ->
                BloodClient.track(new BloodParticle(level, x, y, z, vx, vy, vz, sprites)));
    }

    /**
     * Each gun gets its own GunVisuals instance, while all melee items share one MeleeVisuals
     * instance registered in a single call.
     */
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        for (Supplier<? extends GunItem> gun : CombatContent.GUNS.values())
            event.registerItem(new GunVisuals(), gun.get());
        event.registerItem(new MeleeVisuals(),
                CombatContent.MELEE.stream().map(Supplier::get).toArray(Item[]::new));
        event.registerItem(new ChainsawVisuals(), CombatContent.CHAINSAW.get());
        event.registerItem(SurvivorClient.MEDKIT_POSE, CombatContent.FIRST_AID.get());
        event.registerItem(AdrenalineVisuals.POSE, CombatContent.ADRENALINE.get());
    }

    /**
     * A plain humanoid mesh with no cube inflation, laid out on a 64 by 64 texture, baked by the
     * common-infected renderer.
     */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(COMMON_LAYER,
                () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
    }

    /**
     * Skin renderers that are not PlayerRenderer instances are skipped and get none of these
     * layers.
     */
    @SubscribeEvent
    public static void equipmentLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin model gets the equipment, dual pistol and bile layers.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new CarriedEquipmentLayer(player));
                player.addLayer(new DualPistolLayer<>(player));
                player.addLayer(new BileCoatingLayer<>(player, player::getTextureLocation));
            }
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Anonymous MobRenderer with a shadow radius of zero. Its instance initializer adds the
        // bile layer once the renderer is constructed, passing its own per-entity texture lookup.
        event.registerEntityRenderer(CombatContent.COMMON.get(), context ->
                new MobRenderer<CommonInfected, HumanoidModel<CommonInfected>>(context,
                        new CommonModel(context.bakeLayer(COMMON_LAYER)), 0.0F) {
                    {
                        addLayer(new BileCoatingLayer<>(this, this::getTextureLocation));
                    }

                    @Override
                    public void render(CommonInfected entity, float yaw, float partial, PoseStack pose,
                                       MultiBufferSource buffers, int light) {
                        // When GunPerformanceStage.showInfected() is false, the whole model,
                        // including the bile layer, is skipped.
                        if (!net.alnolia.left2mine.client.GunPerformanceStage.showInfected()) return;
                        super.render(entity, yaw, partial, pose, buffers, light);
                    }

                    @Override
                    public ResourceLocation getTextureLocation(CommonInfected entity) {
                        // The texture is chosen per entity from its skin value, so one renderer
                        // serves every skin variant.
                        return InfectedVisuals.commonTexture(entity.skin());
                    }
                });
        // Bullets and bile clouds draw nothing as entities.
        event.registerEntityRenderer(CombatContent.BULLET.get(), NoopRenderer::new);
        event.registerEntityRenderer(CombatContent.LAUNCHER_GRENADE.get(), LauncherGrenadeRenderer::new);
        event.registerEntityRenderer(CombatContent.LOOT.get(), MapLootRenderer::new);
        event.registerEntityRenderer(CombatContent.CARRYABLE_ENTITY.get(), CarryableRenderer::new);
        // All three thrown weapons share one renderer type.
        event.registerEntityRenderer(CombatContent.PIPE_BOMB_ENTITY.get(), ThrownWeaponRenderer::new);
        event.registerEntityRenderer(CombatContent.MOLOTOV_ENTITY.get(), ThrownWeaponRenderer::new);
        event.registerEntityRenderer(CombatContent.BILE_BOMB_ENTITY.get(), ThrownWeaponRenderer::new);
        event.registerEntityRenderer(CombatContent.BILE_CLOUD.get(), NoopRenderer::new);
    }

    @SubscribeEvent
    public static void hud(RegisterGuiLayersEvent event) {
        // Screen blood goes beneath all other HUD layers; the survivor status, ammunition and
        // survival timer layers go above them.
        event.registerBelowAll(CombatContent.id("screen_blood"), ScreenBloodClient::render);
        event.registerAboveAll(CombatContent.id("survivor_status"), SurvivorHud::render);
        event.registerAboveAll(CombatContent.id("ammunition"), CombatHud::render);
        event.registerAboveAll(CombatContent.id("survival_timer"), SurvivalModeHud::render);
    }

    @EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
    public static final class Input {
        // attackHeld latches a click shot until the attack button is released; consumedAttack
        // ignores the button until it is released.
        private static boolean attackHeld;
        /**
         * Set by consumeAttackUntilRelease. While it is set and the attack button is down, every
         * shot path refuses to fire. Only a release, the tick poll or a world change clears it.
         */
        private static boolean consumedAttack;
        // Local shot clocks in game time * 100, and the pending follow-up rounds of a burst.
        private static long nextClickShot;
        private static long nextHeldShot;
        /**
         * Absolute clock time of the next follow-up round, advanced by the round cycle after each
         * one.
         */
        private static long nextBurstRound;
        /**
         * Follow-up rounds still owed by the current burst. Zero means no burst is running.
         */
        private static int burstRounds;
        /**
         * Compared by reference each tick to detect a world change.
         */
        private static net.minecraft.client.multiplayer.ClientLevel lastLevel;
        /**
         * Main-hand item seen on the previous tick. It is null only at start, after a world
         * change, or when there was no player.
         */
        private static net.minecraft.world.item.Item equipped;

        // Ignores the attack button until it is next released.
        static void consumeAttackUntilRelease() {
            consumedAttack = true;
        }
        // Hotbar slot of the last seen main-hand item.
        private static int equippedSlot = -1;

        /**
         * Fires a click shot on an attack press. Its rules: during recovery every attack,
         * including mining, is blocked without a swing; with a gun in hand the attack is always
         * cancelled, and only an unlatched press outside any screen fires.
         */
        @SubscribeEvent
        public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || !event.isAttack()) return;
            if (SurvivorState.data(minecraft.player).getInt("recoveryTicks") > 0) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // Non-gun items return before the latch is touched, so attackHeld stays false for
            // them.
            ItemStack held = minecraft.player.getMainHandItem();
            if (!(held.getItem() instanceof GunItem)) {
                // Attacking map loot is cancelled; ordinary mining and attacking stay untouched.
                if (minecraft.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit
                        && hit.getEntity() instanceof MapLoot) {
                    event.setCanceled(true);
                    event.setSwingHand(false);
                }
                return;
            }
            // Cancellation stops block mining; the click shot is fired here.
            event.setCanceled(true);
            event.setSwingHand(false);
            // The latch means one press yields at most one click shot until the button is
            // released.
            if (!attackHeld && !consumedAttack && minecraft.screen == null
                    && !minecraft.player.isSpectator()) {
                attackHeld = true;
                shoot(minecraft);
            }
        }

        static void shoot(Minecraft minecraft) { shoot(minecraft, false); }

        /**
         * Shared by click shots (held false) and automatic fire (held true). Each stream checks
         * its own clock, and every shot pushes the other stream back as well.
         */
        static void shoot(Minecraft minecraft, boolean held) {
            if (consumedAttack && minecraft.options.keyAttack.isDown()) return;
            ItemStack stack = minecraft.player.getMainHandItem();
            WeaponSpec gun = GunItem.spec(stack);
            // Game time 500 gives a clock of 50000.
            long clock = minecraft.level.getGameTime() * 100L;
            // The shot needs all of the following: no restraint, a living non-spectator player, no
            // recovery ticks, not downed unless the gun is infinite, no swing in progress, the
            // stream's clock reached, and no cooldown on the item. It also needs either shell-type
            // ammo or no reload in progress, so shell guns can fire during a reload.
            if (!(net.alnolia.left2mine.combat.SpecialContent.combatRestrained(minecraft.player)
                    || !minecraft.player.isAlive() || minecraft.player.isSpectator() || SurvivorState.data(minecraft.player).getInt("recoveryTicks") > 0 || SurvivorState.down(minecraft.player) && !gun.infinite()) && !minecraft.player.swinging && clock >= (held ? nextHeldShot : nextClickShot)
                    && (gun.ammo.shells() || GunItem.reloadTicks(stack) <= 0)
                    && !minecraft.player.getCooldowns().isOnCooldown(stack.getItem())) {
                // The packet carries the selected hotbar slot and the captured view, so the server
                // aims from the client's view at send time.
                PacketDistributor.sendToServer(new GunAction(minecraft.player.getInventory().selected, held ? GunAction.SHOOT_HELD : GunAction.SHOOT, -1, ShotViewClient.capture(minecraft)));
                // The firing stream advances its own clock; the other stream restarts from now.
                if (held) { nextHeldShot = advanceShotClock(nextHeldShot, clock, gun.triggerCycleHalfMillis(true)); nextClickShot = clock + gun.triggerCycleHalfMillis(false); }
                else { nextClickShot = advanceShotClock(nextClickShot, clock, gun.triggerCycleHalfMillis(false)); nextHeldShot = clock + gun.triggerCycleHalfMillis(true); }
                // Local effects and a burst start only when the stack still shows ammo. The burst
                // owes at most burstRounds minus one more rounds, capped by the ammo left after
                // this round. For example, a 3-round burst with 2 ammo queues min(2, 1) = 1
                // follow-up, and a single-shot gun queues 0.
                if (GunItem.ammo(stack) > 0) {
                    predictRound(minecraft, gun); burstRounds = Math.min(gun.burstRounds() - 1, GunItem.ammo(stack) - 1); nextBurstRound = clock + gun.ammo.cycleHalfMillis();
                }
            }
        }

        /**
         * Only local: the server is told separately by the packet sent just before.
         */
        private static void predictRound(Minecraft minecraft, WeaponSpec gun) {
            // Sound, visuals and recoil are predicted locally for each round sent to the server.
            PlayerAudio.play(CombatContent.weaponSound(gun.fireSound), gun.fireVolume(), gun.firePitch(minecraft.player.getRandom().nextFloat()));
            GunVisuals.fire();
            AnimatedGunVisuals.fire();
            // Recoil pitches the view upward by lowering xRot, clamped at -90, straight up. For
            // example, -85 with a recoil of 8 gives -90, not -93.
            minecraft.player.setXRot(Math.max(-90.0F, minecraft.player.getXRot() - gun.handling.recoil()));
        }

        @SubscribeEvent
        public static void shoved(GunMotionNetwork.Shoved event) { burstRounds = 0; }

        /**
         * Sends one follow-up round per call at most, once the burst clock is reached. The holding
         * check comes first, so a null player always cancels the burst before any player field is
         * read.
         */
        private static void tickBurst(Minecraft minecraft, boolean holding) {
            if (burstRounds == 0) return;
            ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
            // Any disqualifying state cancels the whole rest of the burst rather than pausing it.
            // This includes a single-round gun, an open screen, overlay or pause, death,
            // spectating, restraint, being downed, recovery, a reload or a cooldown.
            if (!holding || GunItem.spec(held).burstRounds() == 1 || minecraft.screen != null
                    || minecraft.getOverlay() != null || minecraft.isPaused() || !minecraft.player.isAlive()
                    || minecraft.player.isSpectator() || net.alnolia.left2mine.combat.SpecialContent.combatRestrained(minecraft.player) || SurvivorState.down(minecraft.player) || SurvivorState.data(minecraft.player).getInt("recoveryTicks") > 0
                    || GunItem.reloadTicks(held) > 0
                    || minecraft.player.getCooldowns().isOnCooldown(held.getItem())) { burstRounds = 0; return; }
            if (minecraft.level.getGameTime() * 100L < nextBurstRound) return;
            PacketDistributor.sendToServer(new GunAction(minecraft.player.getInventory().selected, GunAction.BURST_AIM, -1, ShotViewClient.capture(minecraft)));
            // nextBurstRound advances from its own previous value, not from now. A cycle shorter
            // than one tick (100 units) therefore still yields only one round per tick.
            predictRound(minecraft, GunItem.spec(held)); burstRounds--; nextBurstRound += GunItem.spec(held).ammo.cycleHalfMillis();
        }

        /**
         * Keeps a fractional cadence: if the stored clock is less than one tick behind now, the
         * interval is added to it; otherwise it restarts from now. With an interval of 150
         * starting at 1000, shots land on clocks 1000, 1200 (next 1300), 1300 (next 1450) and
         * 1500. That is ticks 10, 12, 13 and 15, averaging 1.5 ticks.
         */
        private static long advanceShotClock(long clock, long now, int interval) {
            return clock >= now - 99L ? clock + interval : now + interval;
        }

        @SubscribeEvent
        public static void mouse(InputEvent.MouseButton.Post event) {
            // Releasing the attack button clears both latches.
            if (event.getAction() == GLFW.GLFW_RELEASE
                    && Minecraft.getInstance().options.keyAttack.matchesMouse(event.getButton())) {
                attackHeld = false;
                consumedAttack = false;
            }
        }

        @SubscribeEvent
        public static void keyboard(InputEvent.Key event) {
            // The same for an attack key bound on the keyboard.
            if (event.getAction() == GLFW.GLFW_RELEASE
                    && Minecraft.getInstance().options.keyAttack.matches(event.getKey(), event.getScanCode())) {
                attackHeld = false;
                consumedAttack = false;
            }
        }

        /**
         * Order matters here. The world reset runs before the equip check, and the equip check
         * runs before any firing. The burst tick runs before the automatic shot, so a new burst
         * started this tick is never advanced in the same tick.
         */
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // A world change drops all per-world input state.
            if (minecraft.level != lastLevel) {
                lastLevel = minecraft.level;
                attackHeld = false;
                consumedAttack = false;
                nextHeldShot = 0L;
                nextClickShot = 0L;
                burstRounds = 0;
                equipped = null;
                equippedSlot = -1;
            }
            // firearm and held are read from the same main-hand stack, so the GunItem casts below
            // are only reached when firearm is true.
            boolean firearm = minecraft.player != null && minecraft.player.getMainHandItem().getItem() instanceof GunItem;
            Item held = minecraft.player == null ? null : minecraft.player.getMainHandItem().getItem();
            int slot = minecraft.player == null ? -1 : minecraft.player.getInventory().selected;
            // Any main-hand item or slot change cancels the pending burst rounds.
            if (held != equipped || slot != equippedSlot) burstRounds = 0;
            // The deploy delay is set only on the tick the gun becomes equipped. It replaces both
            // clocks, even clocks set further in the future by recent shots. For example, at game
            // time 500 with 10 deploy ticks, readyAt is 50000 + 1000 = 51000, ten ticks later.
            if (firearm && (held != equipped || slot != equippedSlot)) {
                // Drawing a gun delays the next shot by its deploy time; with nothing equipped before, it is immediate.
                long readyAt = equipped == null ? 0L
                        : minecraft.level.getGameTime() * 100L
                                + ((GunItem) held).spec.ammo.deployTicks() * 100L;
                nextHeldShot = readyAt;
                nextClickShot = readyAt;
                // Only non-animated guns play the equip sound here.
                if (!((GunItem) held).spec.animated()) PlayerAudio.play(CombatContent.weaponSound(((GunItem) held).spec.equipSound), 0.5F);
            }
            equipped = held;
            equippedSlot = slot;
            // Polling the key here clears both latches even when no release event has arrived.
            if (!minecraft.options.keyAttack.isDown()) { attackHeld = false; consumedAttack = false; }
            tickBurst(minecraft, firearm);
            // Automatic guns keep trying to fire while the attack button is held.
            if (firearm && ((GunItem) held).spec.ammo.automatic() && minecraft.options.keyAttack.isDown()
                    && minecraft.screen == null && minecraft.getOverlay() == null
                    && !minecraft.isPaused()) shoot(minecraft, true);
            // Every queued press is drained. Presses made in a screen, while spectating or without
            // a gun are discarded, not kept for later, and each remaining press sends one reload
            // request.
            while (RELOAD.consumeClick()) {
                if (minecraft.player == null || minecraft.screen != null || minecraft.player.isSpectator()
                        || !(minecraft.player.getMainHandItem().getItem() instanceof GunItem)) continue;
                PacketDistributor.sendToServer(new GunAction(minecraft.player.getInventory().selected, GunAction.RELOAD));
            }
        }
    }
}
