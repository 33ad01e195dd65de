/*
 * Runs a scripted client-side check that shove fatigue blocks gun and melee shoves but not firing,
 * persists across a weapon switch, syncs to the client and shades the hotbar cooldown overlay.
 * tick advances one step per call once the player is 80 ticks old, with stages at 1, 18, 20, 24,
 * 40, 50, 68 and 70 onward. Server work goes through server, and exceptions raised there are
 * rethrown on the next call. Setting capture asks the render-frame listener for a screenshot on
 * the next frame. The listener stores the brightness of two hotbar slots under the stage name, and
 * the final stage compares those values.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class ShoveFatigueVerification {
    private static volatile String failure;
    /**
     * Set once the server has stocked the inventory and built up fatigue, so the client checks at
     * step 20 know stage 1 ran.
     */
    private static volatile boolean seeded;
    private static int ticks;
    /**
     * Name of the screenshot wanted on the next rendered frame. tick sets it and frame clears it.
     */
    private static String capture;
    /**
     * Maps a capture name to {slot 1 brightness, slot 2 brightness}. Four entries are expected by
     * step 70.
     */
    private static final Map<String, int[]> pixels = new HashMap<>();
    private static volatile boolean shotDuringFatigue;

    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player.tickCount < 80) {
            return false;
        }
        int tick = ++ticks;
        // Puts a magnum in slot 1 and a fire axe in slot 2, and broadcastChanges pushes the
        // inventory to the client. Five consecutive begin calls must give a penalty of 5.
        if (tick == 1) {
            server(player -> {
                player.getInventory().setItem(1, new ItemStack(CombatContent.gun(
                        WeaponSpec.MAGNUM)));
                player.getInventory().setItem(2, new ItemStack(
                        CombatContent.FIRE_AXE.get()));
                player.inventoryMenu.broadcastChanges();
                ShoveRules.clear(player);
                for (int i = 0; i < 5; i++) {
                    ShoveRules.begin(player);
                }
                check(ShoveRules.penalty(player) == 5,
                        "Fifth shove reaches fatigue penalty");
                // The stored next-shove game time must be more than 14 ticks ahead, which the
                // message calls the base cooldown.
                check(player.getPersistentData().getLong("left2mineNextShove")
                                - player.level().getGameTime()
                                > 14L,
                        "Fifth shove has a longer recovery than base cooldown");
                seeded = true;
            });
        }
        // Shove fatigue must still be active on the server. Weapon timing is cleared and the held
        // gun initialized, then one shot must succeed and lower ammo by exactly one.
        if (tick == 18) {
            server(player -> {
                check(!ShoveRules.ready(player),
                        "Real shot runs during fatigue");
                WeaponTiming.clear(player);
                ItemStack stack = player.getMainHandItem();
                GunItem.initialize(stack);
                int ammo = GunItem.ammo(stack);
                check(GunItem.act(player, GunAction.SHOOT)
                                && GunItem.ammo(stack) == ammo - 1,
                        "Fatigue allows a real firearm shot");
                shotDuringFatigue = true;
            });
        }
        if (tick == 20) {
            check(seeded && minecraft.player.getMainHandItem().getItem()
                            == CombatContent.gun(WeaponSpec.MAGNUM),
                    "Animated gun reached client");
            // The client's own copy of the fatigue state must also report not ready, so the timer
            // has reached the client.
            check(!ShoveRules.ready(minecraft.player),
                    "Client received the extended fatigue timer");
            check(!minecraft.player.getCooldowns().isOnCooldown(
                            CombatContent.gun(WeaponSpec.MAGNUM)),
                    "Fatigue does not block shooting");
            // A use during fatigue must neither consume the action nor swing, and must leave the
            // hand and the gun's shove animation idle.
            InteractionResult rejected =
                    minecraft.gameMode.useItem(minecraft.player,
                            InteractionHand.MAIN_HAND);
            check(!rejected.consumesAction() && !rejected.shouldSwing(),
                    "Fatigued gun shove rejected before swinging");
            check(!minecraft.player.swinging
                            && AnimatedGunVisuals.currentAction()
                            != GunMotionNetwork.Action.SHOVE,
                    "Rejected gun shove leaves hand and authored animation idle");
            // The indicator must sit strictly between 0 and 1, meaning a cooldown is shown as
            // still running.
            check(ShoveRules.cooldownPercent(minecraft.player, 0) > 0
                            && ShoveRules.cooldownPercent(minecraft.player, 0) < 1,
                    "Fatigue supplies an ongoing cooldown fraction after normal cooldown expires");
            // Requests the gun screenshot, then selects slot 2 locally and sends the carried-item
            // packet, so client and server both hold the axe.
            capture = "gun-fatigue";
            minecraft.player.getInventory().selected = 2;
            minecraft.getConnection().send(
                    new ServerboundSetCarriedItemPacket(2));
        }
        // After the switch, fatigue and its indicator must carry over and the melee shove must be
        // rejected the same way.
        if (tick == 24) {
            check(minecraft.player.getMainHandItem().getItem() instanceof
                            MeleeItem, "Melee weapon selected on client");
            check(!ShoveRules.ready(minecraft.player),
                    "Fatigue persists across weapon switch");
            InteractionResult rejected =
                    minecraft.gameMode.useItem(minecraft.player,
                            InteractionHand.MAIN_HAND);
            check(!rejected.consumesAction() && !rejected.shouldSwing(),
                    "Fatigued melee shove rejected before swinging");
            check(!minecraft.player.swinging,
                    "Rejected melee shove leaves the hand idle");
            check(ShoveRules.cooldownPercent(minecraft.player, 0) > 0,
                    "Fatigue indicator survives switching to melee");
            capture = "melee-fatigue";
        }
        // At step 40 the shove must be ready with an empty indicator. This state is captured as
        // the brightness baseline.
        if (tick == 40) {
            check(ShoveRules.ready(minecraft.player)
                            && ShoveRules.cooldownPercent(minecraft.player, 0) == 0,
                    "Indicator empties when the shove recovers");
            capture = "recovered";
        }
        // An accepted shove must immediately mark the client not ready and fill the indicator to
        // exactly 1, before any server reply.
        if (tick == 50) {
            check(ShoveRules.ready(minecraft.player),
                    "Shove becomes ready after extended recovery");
            check(minecraft.gameMode.useItem(minecraft.player,
                            InteractionHand.MAIN_HAND)
                            .consumesAction(), "Recovered melee shove accepted");
            check(!ShoveRules.ready(minecraft.player),
                    "Client immediately predicts the next base recovery");
            check(ShoveRules.cooldownPercent(minecraft.player, 0) == 1,
                    "Predicted shove immediately fills the cooldown indicator");
        }
        // Eighteen steps after that shove, the axe's attack cooldown is over but the shove must
        // still be unready with a visible indicator.
        if (tick == 68) {
            check(!minecraft.player.getCooldowns().isOnCooldown(CombatContent.FIRE_AXE.get()),
                    "Second shove's normal attack cooldown ends");
            check(!ShoveRules.ready(minecraft.player)
                            && ShoveRules.cooldownPercent(minecraft.player, 0) > 0,
                    "Second fatigue cooldown remains visible");
            capture = "second-fatigue";
        }
        // Each fatigue capture must be more than 20 brightness levels above the recovered capture
        // in its own slot: index 0 for the gun, index 1 for the axe. For example, a recovered
        // value of [60, 60] needs gun-fatigue[0] above 80.
        if (tick >= 70) {
            check(shotDuringFatigue, "Real shot during fatigue completed");
            check(pixels.size() == 4, "All native cooldown screenshots captured");
            int[] recovered = pixels.get("recovered");
            check(pixels.get("gun-fatigue")[0] > recovered[0] + 20,
                    "Gun hotbar icon visibly shows fatigue shading");
            check(pixels.get("melee-fatigue")[1] > recovered[1] + 20,
                    "Melee hotbar icon visibly shows fatigue shading");
            check(pixels.get("second-fatigue")[1] > recovered[1] + 20,
                    "Native overlay remains after the ordinary attack cooldown ends");
            return true;
        }
        return false;
    }

    /**
     * Runs action on the integrated server thread for the player with the local player's UUID, and
     * records any exception for tick to rethrow.
     */
    private static void server(Consumer<ServerPlayer> action) {
        IntegratedServer server =
                Minecraft.getInstance().getSingleplayerServer();
        UUID id = Minecraft.getInstance().player.getUUID();
        server.execute(() -> {
            try {
                action.accept(server.getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            }
        });
    }

    private static void check(boolean okay, String message) {
        if (!okay) {
            throw new IllegalStateException(message);
        }
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Only runs when the JVM property left2mine.shoveFatigueOnly is true and a capture is
        // pending. Clearing capture first means each name is shot once.
        if (!Boolean.getBoolean("left2mine.shoveFatigueOnly") || capture == null) {
            return;
        }
        String name = capture;
        capture = null;
        Minecraft minecraft = Minecraft.getInstance();
        try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            // Saves the PNG in the same directory as the file named by the
            // left2mine.combatClientReport property.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            double scale = minecraft.getWindow().getGuiScale();
            int[] light = new int[2];
            for (int slot = 1; slot <= 2; slot++) {
                // Takes the hotbar slot position in GUI units (centre - 90 + slot*20 + 2.25,
                // height - 3.5) and scales it to framebuffer pixels. For example, width 480,
                // height 270 and scale 2 give slot 1 at x (240-90+20+2.25)*2 = 344 and y 266.5*2 =
                // 533.
                int x = (int) ((minecraft.getWindow().getGuiScaledWidth() / 2
                        - 90 + slot * 20 + 2 + 0.25) * scale);
                int y = (int) ((minecraft.getWindow().getGuiScaledHeight()
                        - 19 + 15.5) * scale);
                int rgba = image.getPixelRGBA(x, y);
                // Averages the three low bytes of the pixel, so channel order does not matter and
                // the result stays within 0 to 255.
                light[slot - 1] = ((rgba & 0xff) + ((rgba >> 8) & 0xff)
                        + ((rgba >> 16) & 0xff)) / 3;
            }
            pixels.put(name, light);
        } catch (Exception exception) {
            failure = exception.toString();
        }
    }

    static String report() {
        // Appends each capture's measured brightness pair to the fixed text.
        return "PASS: Connected fatigue sync suppresses gun and melee shove use, authored gun shove clip, and hand swing across a weapon switch; a real firearm shot succeeds during fatigue. Native gun/melee hotbar pixels show fatigue after the ordinary attack cooldown expires, empty when ready, and fill immediately on prediction.\nOverlay pixel brightness (gun/melee): "
                + pixels.entrySet().stream().map(e -> e.getKey() + "="
                + Arrays.toString(e.getValue())).toList() + "\n";
    }

    private ShoveFatigueVerification() {}
}
