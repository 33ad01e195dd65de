/*
 * Runs a scripted check of the client's custom title screen and its config screens, but only when
 * a system property names a report file; otherwise all three event handlers return at once. The
 * three handlers share static state. startupFrame measures screen brightness while the loading
 * overlay fades. tick advances a counter and, at fixed counts, navigates menus, edits and restores
 * settings, resizes the window and asserts each result. render saves a screenshot whenever tick
 * has set a capture name. Any failed check ends the run through fail with a FAIL report; the last
 * step writes PASS lines and stops the game.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.client.gui.widget.ModListWidget;
import net.neoforged.neoforge.client.loading.NeoForgeLoadingOverlay;
import net.alnolia.left2mine.combat.CombatSettings;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MainMenuVerification {
    /**
     * Report file path from a JVM system property; screenshots and the brightness file are written
     * next to it.
     */
    private static final String REPORT = System.getProperty("left2mine.mainMenuReport");
    /**
     * Client ticks counted since the title screen was first seen with no overlay; each scripted
     * step runs at one exact value, and step 26 decrements it to wait.
     */
    private static int ticks;
    /**
     * Incremented by render per saved capture; step 105 requires exactly six.
     */
    private static int screenshots;
    private static Left2MineTitleScreen menu;
    /**
     * Name of the next screenshot; render saves it on the next screen render and resets it to
     * null, so each assignment yields one image.
     */
    private static String capture;
    /**
     * Set on pass or failure so that every handler goes idle and the game is stopped only once.
     */
    private static boolean finished;
    /**
     * Remembered so the return from the config screen can be checked by identity.
     */
    private static Screen mods;
    private static Screen configuration;
    /**
     * Values read before step 37 edits them; step 38 puts them back and step 39 checks them live
     * and on disk.
     */
    private static boolean originalRandomSkins;
    private static int originalFidelity;
    private static int originalGunfireLighting;
    /**
     * Mean luminance per fade step 0 to 9, plus key 10 for the first frame after the overlay is
     * gone; a TreeMap keeps the report in step order.
     */
    private static final Map<Integer, Double> startupBrightness = new TreeMap<>();
    /**
     * Luminance once the menu has shown for two counted ticks; -1 means not yet measured.
     */
    private static double revealedBrightness = -1;

    private static String startupReport() {
        return "Startup frame brightness: " + startupBrightness + "; revealed=" + revealedBrightness + "\n";
    }

    @SubscribeEvent
    public static void startupFrame(RenderFrameEvent.Post event) {
        if (REPORT == null || finished) return;
        Minecraft mc = Minecraft.getInstance();
        // Brightness is sampled only while the custom title is the current screen, including
        // frames where the overlay still covers it.
        if (!(mc.screen instanceof Left2MineTitleScreen)) return;
        try {
            if (mc.getOverlay() instanceof NeoForgeLoadingOverlay overlay) {
                // The overlay's fade start time is private, so it is read reflectively
                Field field = overlay.getClass().getDeclaredField("fadeOutStart");
                field.setAccessible(true);
                long start = field.getLong(overlay);
                // A negative start means the fade has not begun yet.
                if (start < 0) return;
                // Seconds into a one-second window that opens 1000 ms after the fade start; e.g.
                // 1450 ms after start gives 0.45, which maps to step 4, and frames outside 0 to 1
                // are skipped.
                double progress = (Util.getMillis() - start - 1000L) / 1000.0;
                if (progress < 0 || progress >= 1.0) return;
                int step = Math.min(9, (int) (progress * 10));
                // Only the first frame reaching each step is captured, so the map holds at most
                // one value per step.
                if (!startupBrightness.containsKey(step))
                    startupBrightness.put(step, captureBrightness("startup-" + step));
            } else if (mc.getOverlay() == null && !startupBrightness.isEmpty()
                    && !startupBrightness.containsKey(10)) {
                startupBrightness.put(10, captureBrightness("startup-last-overlay"));
            } else if (mc.getOverlay() == null && ticks >= 2 && revealedBrightness < 0
                    && !startupBrightness.isEmpty()) {
                revealedBrightness = captureBrightness("startup-revealed");
                Files.writeString(Path.of(REPORT).resolveSibling("startup-brightness.txt"), startupReport());
            }
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Saves the frame as a PNG beside the report and returns the mean Rec. 709 luma (0 to 255) of
     * every fourth pixel in both directions; a 1280x720 frame gives 320 x 180 = 57600 samples.
     */
    private static double captureBrightness(String name) throws IOException {
        try (NativeImage image =
                Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(REPORT).resolveSibling(name + ".png"));
            double sum = 0;
            int count = 0;
            // Sample every fourth pixel; the low byte of the packed pixel is red
            for (int y = 0; y < image.getHeight(); y += 4)
                for (int x = 0; x < image.getWidth(); x += 4) {
                    int pixel = image.getPixelRGBA(x, y);
                    sum += ((pixel) & 255) * 0.2126
                            + ((pixel >> 8) & 255) * 0.7152
                            + ((pixel >> 16) & 255) * 0.0722;
                    count++;
                }
            // With a zero-sized image count stays 0 and the double division yields NaN.
            return sum / count;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (REPORT == null || finished) return;
        Minecraft mc = Minecraft.getInstance();
        // Before the first counted tick it waits for a title screen with no overlay; after that
        // only an overlay pauses counting, so ticks continue on other screens.
        if (mc.getOverlay() != null || ticks == 0 && !(mc.screen instanceof TitleScreen)) return;
        try {
            ticks++;
            if (ticks == 10) {
                // Needs at least three entries including key 10 and a positive revealed value;
                // then the last overlay frame must reach 75% of the revealed brightness, e.g.
                // revealed 120 requires at least 90.
                check(startupBrightness.size() >= 3 && startupBrightness.containsKey(10)
                        && revealedBrightness > 0,
                        "Startup transition frames captured");
                check(startupBrightness.get(10) >= revealedBrightness * .75,
                        "Menu is already revealed before the loading overlay disappears: "
                                + startupReport());
                check(mc.screen instanceof Left2MineTitleScreen, "Vanilla title replaced");
                menu = (Left2MineTitleScreen) mc.screen;
                // Counts only MenuButton instances among the menu's direct children.
                check(menu.children().stream().filter(Left2MineTitleScreen.MenuButton.class::isInstance).count() == 6,
                        "Six original text actions");
                bounds();
                // Set after the bounds check; render saves the image on the next frame.
                capture = "main-menu";
                check(GameMusic.current() != null && GameMusic.current().isLooping(), "Custom menu retains original theme");
            }
            if (ticks == 20) {
                // click goes through menu.mouseClicked, so the screen's own hit-testing opens
                // Options before the check on the next line.
                click("menu.options");
                check(mc.screen instanceof OptionsScreen, "Options navigation");
                // Closing Options must hand back the same menu instance captured at step 10.
                mc.screen.onClose();
                check(mc.screen == menu, "Options returns to custom menu");
            }
            // The click happens here and the check happens at 26, one tick later, so that the
            // screen change can take effect.
            if (ticks == 25) click("menu.singleplayer");
            if (ticks == 26) {
                // Wait until world list loading has finished
                if (mc.screen instanceof ProgressScreen) {
                    ticks--;
                    return;
                }
                check(mc.screen instanceof SelectWorldScreen
                        || mc.screen instanceof CreateWorldScreen, "Singleplayer opens normal world selection");
                // Restores the saved instance so later identity checks against menu still hold.
                mc.setScreen(menu);
            }
            if (ticks == 30) {
                Button button = button("menu.multiplayer");
                if (mc.allowsMultiplayer()) {
                    button.onPress();
                    check(mc.screen instanceof JoinMultiplayerScreen
                            || mc.screen instanceof SafetyScreen, "Multiplayer navigation");
                    mc.setScreen(menu);
                } else {
                    // When the account cannot play multiplayer, the only check is that the button
                    // is disabled.
                    check(!button.active, "Account multiplayer restrictions preserved");
                }
            }
            if (ticks == 35) {
                click("fml.menu.mods");
                check(mc.screen instanceof ModListScreen, "Mods navigation");
                mods = mc.screen;
                // Locates the mod list and the left2mine entry; orElseThrow raises an exception
                // that the catch sends to fail.
                ModListWidget list = mc.screen.children().stream()
                        .filter(ModListWidget.class::isInstance).map(ModListWidget.class::cast)
                        .findFirst().orElseThrow();
                ModListWidget.ModEntry entry = list.children().stream()
                        .filter(e -> e.getInfo().getModId().equals("left2mine"))
                        .findFirst().orElseThrow();
                // Selecting the entry is what lets the Mods screen enable its Config button.
                entry.mouseClicked(0, 0, 0);
                Button config = controls(mods).filter(Button.class::isInstance)
                        .map(Button.class::cast)
                        .filter(b -> b.getMessage().equals(Component.translatable("fml.menu.mods.config")))
                        .findFirst().orElseThrow();
                check(config.active, "Left 2 Mine Config button enabled");
                config.onPress();
                check(mc.screen instanceof ConfigurationScreen, "Mods menu opens config screen");
                configuration = mc.screen;
                capture = "configuration";
                // Each call asserts that the section button exists and is active; the returned
                // buttons are discarded.
                for (String label : List.of("Combat and Visuals", "Blood", "Ragdolls", "Director"))
                    configButton(label);
            }
            if (ticks == 36) {
                configButton("Combat and Visuals").onPress();
                check(mc.screen instanceof ConfigurationScreen.ConfigurationSectionScreen,
                        "Combat settings open");
                // Captured before any edit so that step 38 can restore it.
                originalRandomSkins = CombatSettings.RANDOM_SKINS.get();
                capture = "configuration-combat";
                originalFidelity = CombatSettings.FLASHLIGHT_FIDELITY.get();
                check(CombatSettings.FLASHLIGHT_FIDELITY.getDefault() == 2,
                        "Flashlight fidelity defaults to 2");
                originalGunfireLighting = CombatSettings.GUNFIRE_LIGHTING.get();
                check(CombatSettings.GUNFIRE_LIGHTING.getDefault() == 2,
                        "Gunfire lighting defaults to 2");
                // The expected value comes from an optional system property; the default of -1
                // skips the migration check.
                int expected = Integer.getInteger("left2mine.expectedGunfireLighting", -1);
                if (expected >= 0)
                    check(originalGunfireLighting == expected,
                            "Existing gunfire setting migrates to " + expected);
            }
            if (ticks == 37) {
                CycleButton toggle = controls(mc.screen).filter(CycleButton.class::isInstance)
                        .map(CycleButton.class::cast).findFirst().orElseThrow();
                // Presses the first CycleButton on the screen and confirms through the live value
                // that it is the random-skins toggle.
                toggle.onPress();
                check(CombatSettings.RANDOM_SKINS.get() != originalRandomSkins,
                        "Config widget changes the live setting");
                // Each sequence passes through every level and ends on 0 for fidelity and 1 for
                // gunfire, the values step 38 expects in the file.
                for (int fidelity : new int[]{0, 1, 2, 0}) setFidelity(fidelity);
                for (int level : new int[]{0, 1, 2, 1}) setGunfireLighting(level);
                // Closing the section must return to the same configuration list; the file is read
                // on the next tick.
                mc.screen.onClose();
                check(mc.screen == configuration, "Config section returns to list");
            }
            if (ticks == 38) {
                Path configPath = mc.gameDirectory.toPath().resolve("config/left2mine-combat-client.toml");
                // Each value is checked as a "key = value" substring of the TOML text.
                check(Files.readString(configPath).contains(
                        "randomCommonInfectedSkins = " + !originalRandomSkins),
                        "Config UI saves the change to disk");
                check(Files.readString(configPath).contains("flashlightFidelity = 0"),
                        "Fidelity selection saves to disk");
                check(Files.readString(configPath).contains("gunfireLighting = 1"),
                        "Gunfire slider saves to disk");
                check(!Files.readString(configPath).contains("gunfireLightingQuality"),
                        "Only one gunfire setting is saved");
                // Reopens the section, sets the sliders back, and presses the toggle again to flip
                // the boolean back.
                configButton("Combat and Visuals").onPress();
                setFidelity(originalFidelity);
                setGunfireLighting(originalGunfireLighting);
                controls(mc.screen).filter(CycleButton.class::isInstance)
                        .map(CycleButton.class::cast).findFirst().orElseThrow().onPress();
                mc.screen.onClose();
            }
            if (ticks == 39) {
                check(CombatSettings.RANDOM_SKINS.get() == originalRandomSkins,
                        "Original config value restored");
                check(Files.readString(mc.gameDirectory.toPath()
                        .resolve("config/left2mine-combat-client.toml"))
                        .contains("gunfireLighting = " + originalGunfireLighting),
                        "Restored gunfire level persists on disk");
                check(Files.readString(mc.gameDirectory.toPath()
                        .resolve("config/left2mine-combat-client.toml"))
                        .contains("flashlightFidelity = " + originalFidelity),
                        "Restored fidelity persists on disk");
                check(Files.readString(mc.gameDirectory.toPath()
                        .resolve("config/left2mine-combat-client.toml"))
                        .contains("randomCommonInfectedSkins = " + originalRandomSkins),
                        "Restored config persists on disk");
                // Each remaining section must open, and no visible label may still contain the raw
                // translation key prefix.
                for (String label : List.of("Blood", "Ragdolls", "Director")) {
                    configButton(label).onPress();
                    check(mc.screen instanceof ConfigurationScreen.ConfigurationSectionScreen,
                            "Editable " + label + " section");
                    check(controls(mc.screen).filter(AbstractWidget.class::isInstance)
                            .map(AbstractWidget.class::cast)
                            .noneMatch(w -> w.getMessage().getString()
                                    .contains("left2mine.configuration.")),
                            "Readable " + label + " labels");
                    mc.screen.onClose();
                }
                // Closes the config screen and then Mods, checking by identity that each returns
                // to its parent.
                configuration.onClose();
                check(mc.screen == mods, "Config returns to Mods menu");
                mods.onClose();
                check(mc.screen == menu, "Mods returns to title");
            }
            if (ticks == 40) {
                List<SpriteIconButton> icons = menu.children().stream()
                        .filter(SpriteIconButton.class::isInstance).map(SpriteIconButton.class::cast).toList();
                check(icons.size() == 2, "Language and accessibility controls");
                // The first icon must open language selection and the second accessibility, as the
                // checks at 273 and 280 require.
                icons.get(0).onPress();
                check(mc.screen instanceof LanguageSelectScreen, "Language navigation");
                mc.setScreen(menu);
            }
            if (ticks == 45) {
                SpriteIconButton icon = menu.children().stream()
                        .filter(SpriteIconButton.class::isInstance).map(SpriteIconButton.class::cast).toList().get(1);
                icon.onPress();
                check(mc.screen instanceof AccessibilityOptionsScreen, "Accessibility navigation");
                mc.setScreen(menu);
            }
            if (ticks == 50) {
                click("title.credits");
                check(mc.screen instanceof CreditsAndAttributionScreen, "Copyright credits navigation");
                mc.setScreen(menu);
            }
            if (ticks == 55) {
                // Enter acts on the focused widget, so Options is focused first; it is refocused
                // afterwards so the captured screenshot shows focus.
                menu.setFocused(button("menu.options"));
                capture = "main-menu-focused";
                // 257 is the Enter key
                check(menu.keyPressed(257, 0, 0) && mc.screen instanceof OptionsScreen, "Keyboard activation");
                mc.setScreen(menu);
                menu.setFocused(button("menu.options"));
            }
            // Resizes the window, then waits 15 ticks for the layout to settle before the bounds
            // check at 75.
            if (ticks == 60) mc.getWindow().setWindowed(1280, 720);
            if (ticks == 75) {
                bounds();
                capture = "main-menu-wide";
            }
            if (ticks == 80) mc.getWindow().setWindowed(640, 480);
            if (ticks == 95) {
                bounds();
                capture = "main-menu-small";
            }
            if (ticks == 105) {
                // Six captures: main-menu, configuration, configuration-combat, main-menu-focused,
                // main-menu-wide and main-menu-small.
                check(screenshots == 6, "All screenshots captured");
                check(!menu.shouldCloseOnEsc(), "Escape cannot dismiss title");
                click("menu.browsemaps");
                check(mc.screen instanceof MapBrowserScreen, "Map browser navigation");
                mc.screen.onClose();
                check(mc.screen == menu, "Map browser returns to title");
                // The PASS report is written only after every earlier check has passed.
                Files.writeString(Path.of(REPORT),
                        "PASS: Startup reveals the menu before its loading overlay disappears, without a black-screen snap.\n"
                                + startupReport()
                                + "PASS: Mods > Left 2 Mine > Config opens the named sections, edits a live setting, saves it, reopens and restores it on disk, and returns to Mods/title.\n"
                                + "PASS: Custom title replacement, six actions, options/world selection/multiplayer/mods/language/accessibility/credits/map browser navigation and return, keyboard activation, responsive bounds at two window sizes, music loop. Six menu/config screenshots plus startup frames. World loading intentionally excluded.\n");
                // Set before stop so no handler runs again during shutdown.
                finished = true;
                mc.stop();
            }
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Returns the first direct child Button of the menu whose message equals the translatable
     * component for key, and throws when none matches.
     */
    private static Button button(String key) {
        return menu.children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().equals(Component.translatable(key)))
                .findFirst().orElseThrow();
    }

    /**
     * Walks depth-first, the root first and then each child of any container recursively, so
     * widgets nested in lists are reached.
     */
    private static java.util.stream.Stream<GuiEventListener> controls(GuiEventListener root) {
        return Stream.concat(Stream.of(root), root instanceof ContainerEventHandler container
                ? container.children().stream().flatMap(MainMenuVerification::controls)
                : Stream.empty());
    }

    /**
     * Searches the whole current screen for the first Button whose label text contains label as a
     * substring, and asserts that it is active.
     */
    private static Button configButton(String label) {
        Button button = controls(Minecraft.getInstance().screen)
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(b -> b.getMessage().getString().contains(label))
                .findFirst().orElseThrow();
        check(button.active, "Editable config section: " + label);
        return button;
    }

    /**
     * The third slider found is taken as gunfire. The click x skips a 4-pixel inset at each end
     * and maps levels 0 to 2 across the rest; with width 150, level 1 gives X+75 and level 2 gives
     * X+146.
     */
    private static void setGunfireLighting(int value) {
        List<AbstractSliderButton> sliders = controls(Minecraft.getInstance().screen)
                .filter(AbstractSliderButton.class::isInstance)
                .map(AbstractSliderButton.class::cast)
                .toList();
        check(sliders.size() == 3,
                "Combat settings contain one slider each for impacts, flashlight and gunfire");
        AbstractSliderButton slider = sliders.get(2);
        double x = slider.getX() + 4 + (slider.getWidth() - 8) * value / 2.0;
        double y = slider.getY() + slider.getHeight() / 2.0;
        check(slider.mouseClicked(x, y, 0), "Gunfire slider accepts click");
        // Release follows the press so that the slider completes a full click before the setting
        // is read back.
        slider.mouseReleased(x, y, 0);
        check(CombatSettings.GUNFIRE_LIGHTING.get() == value, "Gunfire slider applies level " + value);
    }

    /**
     * Same positioning as setGunfireLighting, but it uses the second slider and checks the
     * flashlight fidelity value.
     */
    private static void setFidelity(int value) {
        List<AbstractSliderButton> sliders = controls(Minecraft.getInstance().screen)
                .filter(AbstractSliderButton.class::isInstance)
                .map(AbstractSliderButton.class::cast)
                .toList();
        check(sliders.size() == 3,
                "Combat settings contain impact, flashlight and gunfire sliders");
        AbstractSliderButton slider = sliders.get(1);
        double x = slider.getX() + 4 + (slider.getWidth() - 8) * value / 2.0;
        double y = slider.getY() + slider.getHeight() / 2.0;
        check(slider.mouseClicked(x, y, 0), "Fidelity slider accepts click");
        slider.mouseReleased(x, y, 0);
        check(CombatSettings.FLASHLIGHT_FIDELITY.get() == value,
                "Fidelity slider applies level " + value);
    }

    /**
     * Clicks 3 pixels inside the button's top-left corner through the menu, so the check needs the
     * menu to accept the event.
     */
    private static void click(String key) {
        Button b = button(key);
        check(menu.mouseClicked(b.getX() + 3, b.getY() + 3, 0), "Mouse activation " + key);
    }

    /**
     * Every direct widget of the menu must lie within 0 to width horizontally and 0 to height
     * vertically at the current window size.
     */
    private static void bounds() {
        for (var child : menu.children()) {
            if (child instanceof AbstractWidget w) {
                check(w.getX() >= 0 && w.getY() >= 0 && w.getRight() <= menu.width
                        && w.getBottom() <= menu.height, "Widget fits viewport: " + w.getMessage().getString());
            }
        }
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        if (REPORT == null || capture == null || finished) return;
        // Runs after a screen has rendered, so the image includes the finished menu frame.
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(REPORT).resolveSibling(capture + ".png"));
            capture = null;
            screenshots++;
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Overwrites the report with the failure; an error while writing is ignored so the game still
     * stops.
     */
    private static void fail(Exception failure) {
        try {
            Files.writeString(Path.of(REPORT), "FAIL: " + failure);
        } catch (Exception ignored) {
        }
        finished = true;
        Minecraft.getInstance().stop();
    }

    /**
     * The thrown exception reaches the handler's catch and then fail, so the first failing check
     * ends the whole run.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
