/*
 * Runs the client-side survivor HUD. It hides the vanilla hearts and hunger bar when the player
 * may not build, and draws a health readout, an adrenaline countdown, a medkit progress bar and
 * rotating hurt arrows. The event handlers fill shared static state: the damage indicators, the
 * helpers healing this player, and the patient this player is healing. checkContext wipes that
 * state whenever the level or player instance changes, or the player is dead or spectating. render
 * reads the state each frame through healingDisplay, which drops healing entries not refreshed
 * within 12 game ticks, so the server must keep sending updates for a label to stay visible.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.DamageIndicators;
import net.alnolia.left2mine.combat.PlayerFeedback;
import net.alnolia.left2mine.combat.SurvivorHealth;
import net.alnolia.left2mine.survival.Adrenaline;
import net.alnolia.left2mine.survival.HealingRules;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivorHud {
    /**
     * Drawn as a 256x256 quad centred on the screen and rotated once per active hit.
     */
    private static final ResourceLocation ARROW = CombatContent.id("textures/gui/hurtarrow.png");
    private static final DamageIndicators INDICATORS = new DamageIndicators();
    /**
     * Last seen level and player, compared by identity in checkContext so that a new world,
     * dimension change or respawn resets the HUD state.
     */
    private static ClientLevel level;
    private static LocalPlayer player;
    /**
     * Progress of one helper, already clamped to 0..100, with the level game time it arrived at,
     * used for the 12-tick staleness check.
     */
    private record Incoming(int percent, long received) {}
    /**
     * Keyed by the helper's entity id, so several helpers can be tracked at once; healingDisplay
     * shows the one with the highest percent.
     */
    private static final Map<Integer, Incoming> incoming = new HashMap<>();
    /**
     * Patient this player is healing, or null when there is none or the entry went stale.
     */
    private static Recipient outgoing;
    /**
     * Medkit use seen on the previous client tick, kept to detect the tick on which use ends.
     */
    private static boolean wasHealing;
    private record Recipient(int id, long received) {}
    /** True when the survivor health overlay replaces the vanilla hearts and hunger bar. */
    public static boolean healthVisible() {
        // Creative and survival players may build, so the overlay appears only in modes like
        // adventure; spectators and hidden GUI are excluded explicitly.
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && !mc.player.getAbilities().mayBuild
                && mc.player.isAlive() && !mc.player.isSpectator() && !mc.options.hideGui;
    }
    /** Number of damage direction indicators currently shown. */
    public static int indicatorCount() {
        return INDICATORS.hits().size();
    }
    private static void checkContext() {
        Minecraft mc = Minecraft.getInstance();
        // A fresh ClientLevel or LocalPlayer, a death or spectating would otherwise keep arrows
        // and healing labels from the old context on screen.
        if (level != mc.level || player != mc.player || mc.player == null
                || !mc.player.isAlive() || mc.player.isSpectator()) { INDICATORS.clear(); incoming.clear(); outgoing = null; wasHealing = false; }
        // Stored only after the comparison, so the next call resets again only on a further
        // change.
        level = mc.level;
        player = mc.player;
    }
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkContext();
        // Indicators tick only while unpaused, so they do not advance behind the pause menu.
        if (player != null && !Minecraft.getInstance().isPaused()) INDICATORS.tick();
        boolean healing = player != null && player.isUsingItem()
                && player.getUseItem().is(CombatContent.FIRST_AID.get());
        // On the tick medkit use stops, the remembered patient is dropped so a later use starts
        // without the old target.
        if (wasHealing && !healing) outgoing = null;
        wasHealing = healing;
    }
    @SubscribeEvent
    public static void hurt(PlayerFeedback.Hurt event) {
        checkContext();
        // checkContext runs first so any pending reset happens before the new arrow is added; a
        // reset on the next tick would otherwise discard it.
        if (level != null && player != null && player.isAlive() && !player.isSpectator()
                && level.dimension().location().equals(event.hit.dimension())) INDICATORS.add(event.hit.origin());
    }
    @SubscribeEvent
    public static void clear(PlayerFeedback.Cleared event) { INDICATORS.clear(); }
    /** Tracks progress of survivors healing this player; a negative percent means the helper stopped. */
    @SubscribeEvent
    public static void healing(SurvivorNetwork.HealingUpdated event) {
        checkContext();
        SurvivorNetwork.Healing update = event.healing;
        // Updates for another dimension are ignored, as are updates that arrive before a level and
        // player exist.
        if (level == null || player == null || !level.dimension().location().equals(update.dimension())) return;
        // The timestamp is the local level's game time, which the 12-tick check in healingDisplay
        // compares against.
        if (update.percent() < 0) incoming.remove(update.helper());
        else incoming.put(update.helper(),
                new Incoming(Mth.clamp(update.percent(), 0, 100), level.getGameTime()));
    }
    /** Remembers who this player is currently healing; a negative id clears it. */
    @SubscribeEvent
    public static void recipient(SurvivorNetwork.HealingRecipientUpdated event) {
        checkContext();
        SurvivorNetwork.HealingRecipient update = event.recipient;
        if (level == null || player == null || !level.dimension().location().equals(update.dimension())) return;
        outgoing = update.patient() < 0 ? null : new Recipient(update.patient(), level.getGameTime());
    }
    record HealingDisplay(int percent, Component label) {}
    /**
     * Own medkit use takes precedence over being healed; returns null when neither applies. Both
     * branches prune stale entries as a side effect.
     */
    static HealingDisplay healingDisplay() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        if (mc.player.isUsingItem() && mc.player.getUseItem().is(CombatContent.FIRST_AID.get())) {
            int duration = HealingRules.medkitDuration(mc.player);
            // Elapsed use as a whole percent, multiplied before dividing; for example duration 100
            // with 25 ticks remaining gives 100*75/100 = 75.
            int percent = Mth.clamp(
                    100 * (duration - mc.player.getUseItemRemainingTicks()) / duration, 0, 100);
            if (outgoing != null) {
                Entity patient = mc.level.getEntity(outgoing.id());
                // Stale when no update came for more than 12 ticks (received at 1000, now 1013 is
                // stale) or when the patient is missing, dead, removed or the player itself; the
                // generic label is then used.
                if (mc.level.getGameTime() - outgoing.received() > 12
                        || patient == null || patient == mc.player || !patient.isAlive() || patient.isRemoved()) outgoing = null;
                else return new HealingDisplay(percent, Component.translatable(
                        "gui.left2mine.healing_target", patient.getDisplayName(), percent));
            }
            return new HealingDisplay(percent, Component.translatable("gui.left2mine.healing", percent));
        }
        // Drops helpers that went silent or vanished, under the same 12-tick rule as the outgoing
        // patient.
        incoming.entrySet().removeIf(entry -> {
            Entity helper = mc.level.getEntity(entry.getKey());
            return mc.level.getGameTime() - entry.getValue().received() > 12
                    || helper == null || !helper.isAlive() || helper.isRemoved();
        });
        Map.Entry<Integer, Incoming> current = incoming.entrySet().stream().max(
                Comparator.comparingInt(e -> e.getValue().percent())).orElse(null);
        if (current == null) return null;
        // Cannot be null here, because the removeIf just above discarded every entry whose entity
        // lookup returned null.
        Entity healer = mc.level.getEntity(current.getKey());
        int percent = current.getValue().percent();
        return new HealingDisplay(percent, Component.translatable(
                "gui.left2mine.being_healed", healer.getDisplayName(), percent));
    }
    @SubscribeEvent
    public static void vanillaBars(RenderGuiLayerEvent.Pre event) {
        // Cancelling in the Pre event skips the vanilla health and food layers entirely while the
        // survivor overlay is active.
        if (healthVisible() && (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)
                || event.getName().equals(VanillaGuiLayers.FOOD_LEVEL))) event.setCanceled(true);
    }
    /**
     * The health text depends on the game mode, but the adrenaline timer, healing bar and hurt
     * arrows are drawn for any living, non-spectating player.
     */
    public static void render(GuiGraphics gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isAlive() || mc.player.isSpectator() || mc.options.hideGui) return;
        if (healthVisible()) {
            // Downed players use a separate bar from SurvivorHealth; both include absorption.
            SurvivorHealth.Bar bar = SurvivorState.down(mc.player)
                    ? SurvivorHealth.downed(mc.player.getHealth(), mc.player.getAbsorptionAmount())
                    : SurvivorHealth.bar(mc.player.getHealth(), mc.player.getAbsorptionAmount());
            int center = gui.guiWidth() / 2;
            // Bar text is right-aligned to end 2 px left of centre, 40 px above the bottom; the
            // numeric line sits 90 px left of centre, 10 px higher.
            gui.drawString(mc.font, bar.text(), center - 2 - mc.font.width(bar.text()), gui.guiHeight() - 40,
                    bar.color());
            gui.drawString(mc.font, Component.translatable("hud.left2mine.health", bar.number()),
                    center - 90, gui.guiHeight() - 50, bar.color());
        }
        HealingDisplay healing = healingDisplay();
        MobEffectInstance adrenaline = mc.player.getEffect(Adrenaline.EFFECT);
        if (adrenaline != null) gui.drawCenteredString(mc.font,
                Component.translatable("hud.left2mine.adrenaline", (adrenaline.getDuration() + 19) / 20),
                gui.guiWidth() / 2, gui.guiHeight() - 67, 16760906);
        if (healing != null) {
            int percent = healing.percent();
            gui.drawCenteredString(mc.font, healing.label(), gui.guiWidth() / 2, gui.guiHeight() / 2 + 10, 65280);
            // One bar per 2 percent, so 75 gives 37 bars and 100 gives 50.
            gui.drawCenteredString(mc.font, "[" + "|".repeat(percent / 2) + "]", gui.guiWidth() / 2,
                    gui.guiHeight() / 2 + 20, 65280);
        }
        if (INDICATORS.hits().isEmpty()) return;
        // Yaw and position are interpolated with the partial tick, so the arrows turn smoothly
        // between game ticks.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float yaw = Mth.rotLerp(partial, mc.player.yRotO, mc.player.getYRot());
        Vec3 position = mc.player.getPosition(partial);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            for (DamageIndicators.Hit hit : INDICATORS.hits()) {
                float rotation = DamageIndicators.rotation(hit.origin(), position, yaw);
                // A non-finite angle is skipped rather than fed into the pose rotation.
                if (!Float.isFinite(rotation)) continue;
                gui.pose().pushPose();
                // Translates to the screen centre, then rotates about the Z axis; blitting at -128
                // keeps the 256-pixel texture centred on that pivot.
                gui.pose().translate(gui.guiWidth() / 2.0F, gui.guiHeight() / 2.0F, 0.0F);
                gui.pose().mulPose(Axis.ZP.rotationDegrees(rotation));
                gui.blit(ARROW, -128, -128, 0.0F, 0.0F, 256, 256, 256, 256);
                gui.pose().popPose();
            }
        } finally {
            // In finally, so blending is turned off even if drawing an arrow throws.
            RenderSystem.disableBlend();
        }
    }
    private SurvivorHud() {}
}
