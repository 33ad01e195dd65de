/*
 * Drives a client-side check that every weapon item icon draws inside its 16-pixel GUI slot, at
 * GUI scales 2 and 4 and again after a resource reload. tick() advances a state machine of
 * scenario and phase and returns true once all are done: it opens a gallery, inventory or hotbar
 * view and later sets capture. frame() then screenshots the rendered frame, runs the checks and
 * sets captured so tick() moves on. Server-side inventory changes and the reload run
 * asynchronously and report through the volatile pending and failure fields, which tick() waits on
 * and rethrows. The icon-free gallery shot of phase 0 is the baseline that phase 1 pixels are
 * diffed against.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class WeaponIconsVerification {
    /**
     * A scenario index past the last entry reuses the last scale, so scenario 2, the post-reload
     * pass, runs at scale 4.
     */
    private static final int[] SCALES = {2, 4};
    private static final List<ItemStack> ITEMS = new ArrayList<>();
    private static final StringBuilder RESULTS = new StringBuilder();
    private static int scenario;
    private static int phase;
    private static int ticks;
    /**
     * Saved on first tick so restore() can return the player's GUI scale and window size.
     */
    private static int originalScale;
    private static int originalWidth;
    private static int originalHeight;
    private static boolean initialized;
    private static boolean capture;
    private static boolean captured;
    private static boolean restored;
    /**
     * Volatile because the server thread and the reload completion write it while the render
     * thread reads it.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Baseline screenshot of the gallery without icons, owned here and closed before it is
     * replaced and in restore().
     */
    private static NativeImage empty;

    static boolean tick() {
        try {
            // Rethrows a failure recorded by the server task or by frame(), so it surfaces on this
            // thread.
            check(failure == null, failure);
            Minecraft mc = Minecraft.getInstance();
            // One-time setup; a fixed 1280x960 window keeps slot positions the same on every run.
            if (!initialized) {
                initialized = true;
                originalScale = mc.options.guiScale().get();
                originalWidth = mc.getWindow().getScreenWidth();
                originalHeight = mc.getWindow().getScreenHeight();
                // This order fixes both the gallery numbering and the inventory slot each item
                // goes to.
                for (WeaponSpec spec : WeaponSpec.values()) ITEMS.add(CombatContent.gun(spec).getDefaultInstance());
                CombatContent.MELEE.forEach(melee -> ITEMS.add(melee.get().getDefaultInstance()));
                ITEMS.add(CombatContent.MOLOTOV.get().getDefaultInstance());
                ITEMS.add(CombatContent.PIPE_BOMB.get().getDefaultInstance());
                mc.options.hideGui = false;
                mc.gui.getChat().clearMessages(true);
                GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), 1280, 960);
                mc.resizeDisplay();
            }
            // Waits while a server task or reload is outstanding or a loading overlay is shown.
            if (pending || mc.getOverlay() != null) return false;
            // Five phases per scenario; after phase 4 the next scenario starts at phase 0.
            if (captured) {
                captured = false;
                phase++;
                ticks = 0;
                if (phase == 5) {
                    phase = 0;
                    scenario++;
                }
            }
            // Reached after scale 2, scale 4 and the reloaded pass.
            if (scenario == SCALES.length + 1) {
                restore();
                return true;
            }
            // Phases: empty gallery, gallery with icons, inventory, hotbar page 1, hotbar page 2
            if (++ticks == 1) {
                // Scale and screen are set only on the first tick of a phase; capture comes at
                // tick 12, giving frames time to render, and 120 ticks is the timeout.
                int scale = SCALES[Math.min(scenario, SCALES.length - 1)];
                mc.options.guiScale().set(scale);
                mc.resizeDisplay();
                if (phase == 0) {
                    verifyPartModels();
                    populate(false);
                    mc.setScreen(new Gallery(false));
                } else if (phase == 1) {
                    mc.setScreen(new Gallery(true));
                } else if (phase == 2) {
                    mc.setScreen(new InventoryScreen(mc.player));
                } else {
                    mc.setScreen(null);
                    // Phase 3 shows the first-page layout from phase 0; phase 4 swaps in the
                    // rotated layout.
                    if (phase == 4) populate(true);
                }
            }
            if (ticks == 12) capture = true;
            check(ticks < 120, "Timed out capturing weapon icons");
            return false;
        } catch (RuntimeException error) {
            restore();
            throw error;
        }
    }

    private static void populate(boolean secondPage) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        // Set before submitting so tick() cannot proceed until the server thread has filled the
        // inventory.
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SURVIVAL);
                player.getInventory().clearContent();
                for (int i = 0; i < ITEMS.size(); i++) {
                    // The second page rotates items so item 9 lands in hotbar slot 0; with 20
                    // items, item 9 goes to (9 + 11) % 20 = 0 and item 0 to slot 11.
                    player.getInventory().setItem(secondPage ? (i + ITEMS.size() - 9) % ITEMS.size() : i, ITEMS.get(i).copy());
                }
                player.inventoryMenu.broadcastChanges();
            } catch (Exception error) {
                failure = error.toString();
            } finally {
                pending = false;
            }
        });
    }

    private static void verifyPartModels() {
        Minecraft mc = Minecraft.getInstance();
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        // A linked set drops duplicate paths and keeps insertion order; DUAL_PISTOL reuses the
        // pistol part models.
        for (WeaponSpec spec : WeaponSpec.values()) if (spec.animated()) for (GunPresentation.Part part : GunPresentation.profile(spec.id).parts()) {
            paths.add("item/" + (spec == WeaponSpec.DUAL_PISTOL ? "pistol" : spec.id) + "/" + part.name());
        }
        for (String part : java.util.List.of("body", "pull", "chain_0", "chain_1", "chain_2", "chain_3")) paths.add("item/chainsaw/" + part);
        paths.addAll(java.util.List.of("item/adrenaline/body", "item/adrenaline/cap", "entity/launcher_grenade"));
        for (String path : paths) {
            BakedModel model = mc.getModelManager().getModel(ModelResourceLocation.standalone(CombatContent.id(path)));
            check(model != mc.getModelManager().getMissingModel(), "Animated model is baked: " + path);
            java.util.List<BakedQuad> quads = model.getQuads(null, null, RandomSource.create(0));
            // A quad whose sprite name contains "missing" counts as an unresolved texture.
            check(quads.stream().noneMatch(q -> q.getSprite().contents().name().getPath().contains("missing")), "Animated model textures resolve: " + path);
        }
        RESULTS.append("PASS: ").append(paths.size()).append(" animated/projectile models bake with their textures\n");
    }

    /**
     * Draws the items in a 5-column grid of 60x38 cells inside a centred 300x114 block; without
     * icons it is the pixel baseline.
     */
    private static final class Gallery extends Screen {
        private final boolean icons;

        Gallery(boolean icons) {
            super(Component.literal("Weapon icon review"));
            this.icons = icons;
        }

        /**
         * Keeps the single-player game running while the gallery is open.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
            gui.fill(0, 0, width, height, 0xFF202020);
            int left = (width - 300) / 2;
            int top = (height - 114) / 2;
            gui.drawCenteredString(font, title, width / 2, top - 15, 0xFFFFFFFF);
            for (int i = 0; i < ITEMS.size(); i++) {
                // A 16-pixel slot at offset 22 is centred in its 60-pixel cell: 22 + 16 + 22 = 60.
                int x = left + (i % 5) * 60 + 22;
                int y = top + (i / 5) * 38 + 3;
                gui.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
                gui.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
                if (icons) {
                    gui.renderItem(ITEMS.get(i), x, y);
                }
                gui.drawCenteredString(font, Integer.toString(i + 1), x + 8, y + 21, 0xFFFFFFFF);
            }
        }
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Acts only when the weapon-icons system property is set and tick() has requested a
        // capture.
        if (!Boolean.getBoolean("left2mine.weaponIconsOnly") || !capture || Minecraft.getInstance().getOverlay() != null) return;
        capture = false;
        Minecraft mc = Minecraft.getInstance();
        int scale = SCALES[Math.min(scenario, SCALES.length - 1)];
        String prefix = scenario == SCALES.length ? "reloaded" : "gui" + scale;
        // Gives file names such as "gui4-hotbar-2" or "reloaded-icons".
        String name = prefix + "-" + new String[] {"empty", "icons", "inventory", "hotbar-1", "hotbar-2"}[phase];
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            check(mc.getWindow().getGuiScale() == scale, "Applied GUI scale " + scale);
            if (phase <= 1) check(mc.screen instanceof Gallery, "Native item gallery is open");
            if (phase == 2) check(mc.screen instanceof InventoryScreen, "Real inventory screen is open");
            if (phase >= 3) {
                check(mc.screen == null, "Real hotbar is visible");
                // Slot s must hold item s on page 1 and item (s + 9) mod the item count on page 2,
                // matching the rotation in populate().
                for (int slot = 0; slot < 9; slot++) check(mc.player.getInventory().getItem(slot).is(ITEMS.get((slot + (phase == 4 ? 9 : 0)) % ITEMS.size()).getItem()), "Hotbar page " + (phase - 2) + " slot " + slot + " is synchronized");
            }
            if (phase == 0) {
                // Phase 0 runs in every scenario, so the previous baseline is closed first.
                if (empty != null) empty.close();
                empty = new NativeImage(image.getWidth(), image.getHeight(), false);
                empty.copyFrom(image);
            } else if (phase == 1) {
                verifyPixels(image, scale, prefix);
            }
            captured = true;
            // After the last phase at scale 4, resource packs reload; pending holds tick() back so
            // the reloaded pass draws with the new resources.
            if (scenario == SCALES.length - 1 && phase == 4) {
                pending = true;
                mc.reloadResourcePacks().whenComplete((ignored, error) -> {
                    if (error != null) failure = error.toString();
                    pending = false;
                });
            }
        } catch (Exception error) {
            failure = error.toString();
        }
    }

    private static void verifyPixels(NativeImage image, int scale, String prefix) {
        Minecraft mc = Minecraft.getInstance();
        // Recomputes the Gallery layout in GUI units and multiplies by scale to get screenshot
        // pixel positions.
        int left = (mc.getWindow().getGuiScaledWidth() - 300) / 2;
        int top = (mc.getWindow().getGuiScaledHeight() - 114) / 2;
        for (int i = 0; i < ITEMS.size(); i++) {
            ItemStack item = ITEMS.get(i);
            int x = (left + (i % 5) * 60 + 22) * scale;
            int y = (top + (i / 5) * 38 + 3) * scale;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -1;
            int maxY = -1;
            // The search box reaches 3 GUI pixels above, 12 left, 3 below and 12 right of the
            // slot, so overflow is caught, while the number label at y + 21 stays outside it.
            for (int py = y - 3 * scale; py < y + 19 * scale; py++) {
                for (int px = x - 12 * scale; px < x + 28 * scale; px++) {
                    if (image.getPixelRGBA(px, py) != empty.getPixelRGBA(px, py)) {
                        minX = Math.min(minX, px);
                        maxX = Math.max(maxX, px);
                        minY = Math.min(minY, py);
                        maxY = Math.max(maxY, py);
                    }
                }
            }
            String label = prefix + ' ' + item.getItem();
            check(maxX >= minX && maxY >= minY, label + " renders visible pixels");
            check(minX >= x && maxX < x + 16 * scale && minY >= y && maxY < y + 16 * scale, label + " stays inside its 16-pixel slot: " + minX + ',' + minY + ".." + maxX + ',' + maxY);
            // Adding 1 makes the inclusive bounds a true extent; at scale 2 a box 200..231 gives
            // 216, exactly the centre of a slot at x = 200.
            double cx = (minX + maxX + 1) / 2.0;
            double cy = (minY + maxY + 1) / 2.0;
            check(Math.abs(cx - x - 8 * scale) <= scale && Math.abs(cy - y - 8 * scale) <= scale, label + " rendered centre is within one GUI pixel of the slot centre");
            // Sizes are reported in GUI pixels by dividing the screenshot extent by the scale.
            RESULTS.append("PASS: ").append(label).append(" size=").append((maxX - minX + 1d) / scale).append('x').append((maxY - minY + 1d) / scale).append("; centred; no overflow\n");
        }
    }

    private static void restore() {
        // Runs at most once, whether reached on success or on failure.
        if (!initialized || restored) return;
        restored = true;
        if (empty != null) {
            empty.close();
            empty = null;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.options.guiScale().set(originalScale);
        GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), originalWidth, originalHeight);
        mc.resizeDisplay();
    }

    static String report() {
        return "PASS: All " + ITEMS.size() + " weapon icons fit and centre in native GUI slots at scales 2/4 and after resource reload.\nInventory and both hotbar pages captured; numbered gallery order: " + ITEMS.stream().map(stack -> stack.getItem().toString()).toList() + '\n' + RESULTS;
    }

    private static void check(boolean condition, String message) {
        // Appends the passes recorded so far so a failure shows how far the run got.
        if (!condition) throw new IllegalStateException(message + '\n' + RESULTS);
    }

    private WeaponIconsVerification() {
    }
}
