/*
 * Replaces the vanilla title screen with one that has a rotating panorama, a logo, and a left-hand
 * column of text-only buttons. init lets TitleScreen build its buttons, takes them off the screen,
 * and rebuilds the ones it needs as MenuButtons. These keep the original labels, press actions,
 * active state and tooltips. Singleplayer instead opens SingleplayerWorlds, and a new entry opens
 * MapBrowserScreen. render draws everything itself and does not call the parent.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CommonButtons;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.alnolia.left2mine.combat.CombatContent;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class Left2MineTitleScreen extends TitleScreen {
    private static final ResourceLocation LOGO = CombatContent.id("textures/gui/left2mine.png");
    private static final CubeMap BACKGROUND = new CubeMap(CombatContent.id(
            "textures/gui/background/panorama"));
    private float panoramaTime;
    private int footerY;

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // Comparing the exact class, rather than using instanceof, means this screen, being a
        // subclass, is not replaced again when it opens.
        if (event.getNewScreen() != null && event.getNewScreen().getClass() == TitleScreen.class)
            event.setNewScreen(new Left2MineTitleScreen());
    }

    @Override
    protected void init() {
        super.init();
        List<Button> original = children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast).toList();
        clearWidgets();
        // Rows are 12 pixels apart, and quit sits at start+84. Capping start at height-114 keeps
        // quit's bottom edge at or above height-20. For height 240, start is min(108, 126) = 108.
        // For height 150 the cap would give 36, which the floor raises to 65.
        int start = Math.min(height / 4 + 48, height - 114);
        start = Math.max(65, start);
        String[] entries = minecraft.isDemo()
                ? new String[]{"menu.playdemo", "menu.resetdemo"}
                : new String[]{"menu.singleplayer", "menu.multiplayer", "fml.menu.mods"};
        for (int i = 0; i < entries.length; i++)
            copy(original, entries[i], 5, start + i * 12);
        // Browse maps always takes the row at start+48, leaving empty rows at +36 and +60, and it
        // is the same in demo mode.
        addRenderableWidget(new MenuButton(5, start + 48,
                Math.max(100, font.width(Component.translatable("menu.browsemaps")) + 4),
                10, Component.translatable("menu.browsemaps"),
                button -> minecraft.setScreen(new MapBrowserScreen(this)))
        );
        copy(original, "menu.options", 5, start + 72);
        copy(original, "menu.quit", 5, start + 84);
        SpriteIconButton language = addRenderableWidget(CommonButtons.language(20, button ->
                minecraft.setScreen(new LanguageSelectScreen(
                        this, minecraft.options, minecraft.getLanguageManager())), true));
        // The two icon buttons sit side by side at the bottom right, 24 pixels apart.
        language.setPosition(width - 25, height - 35);
        SpriteIconButton accessibility = addRenderableWidget(CommonButtons.accessibility(20,
                button -> minecraft.setScreen(new AccessibilityOptionsScreen(
                        this, minecraft.options)), true));
        accessibility.setPosition(width - 49, height - 35);
        // orElseThrow means init fails if the parent did not create a credits button.
        Button credits = original.stream()
                .filter(button -> button.getMessage().equals(Component.translatable("title.credits")))
                .findFirst().orElseThrow();
        // Move the version line up when it would overlap the credits button
        int spacing = font.width(version()) + credits.getWidth() + 6;
        footerY = height - (spacing > width ? 20 : 10);
        // The credits button stays at the bottom right but never starts left of x = 2.
        credits.setPosition(Math.max(2, width - credits.getWidth() - 2), height - 10);
        addRenderableWidget(credits);
    }

    /**
     * Copies the vanilla button whose label equals the given key. Its width is the label width
     * plus 4, at least 100 and at most width-10.
     */
    private void copy(List<Button> original, String key, int x, int y) {
        Button old = original.stream()
                .filter(button -> button.getMessage().equals(Component.translatable(key)))
                .findFirst().orElseThrow();
        MenuButton button = new MenuButton(x, y,
                Math.min(width - 10, Math.max(100, font.width(old.getMessage()) + 4)),
                10, old.getMessage(), ignored -> {
            if (key.equals("menu.singleplayer")) SingleplayerWorlds.open(this);
            else old.onPress();
        });
        // Carrying over active and the tooltip keeps a disabled entry disabled and still
        // explained.
        button.active = old.active;
        button.setTooltip(old.getTooltip());
        addRenderableWidget(button);
    }

    private static String version() {
        return "Left 2 Mine -> " + ModList.get().getModContainerById("left2mine")
                .orElseThrow().getModInfo().getVersion();
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        gui.flush();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // Panorama time builds up from real elapsed ticks scaled by the panorama speed option, so
        // it does not depend on partialTick.
        panoramaTime += minecraft.getTimer().getRealtimeDeltaTicks()
                * minecraft.options.panoramaSpeed().get().floatValue();
        // Pitch swings between -5 and 45 degrees while yaw turns steadily.
        BACKGROUND.render(minecraft, (float) Math.sin(panoramaTime / 400.0F) * 25.0F + 20.0F,
                -panoramaTime * 0.1F, 1);
        // Depth testing is switched off before the blur and overlays so they draw over the
        // panorama.
        RenderSystem.disableDepthTest();
        minecraft.gameRenderer.processBlurEffect(partialTick);
        minecraft.getMainRenderTarget().bindWrite(false);
        gui.fillGradient(0, 0, width, height, -2130706433, 16777215);
        gui.fillGradient(0, 0, width, height, 0, Integer.MIN_VALUE);
        int logoWidth = Math.min(400, width);
        RenderSystem.enableBlend();
        // The logo is at most 400 wide and half as tall. It is raised by 30 pixels at full width,
        // or 15 at width 200.
        gui.blit(LOGO, (width - logoWidth) / 2, -30 * logoWidth / 400,
                0, 0, logoWidth, logoWidth / 2, logoWidth, logoWidth / 2);
        RenderSystem.disableBlend();
        gui.drawString(font, version(), 2, footerY, -1);
        // Widgets are drawn by hand because render never calls the parent.
        for (GuiEventListener child : children())
            if (child instanceof AbstractWidget widget) widget.render(gui, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only its label, with no background. The colour shows whether the button is inactive,
     * hovered or focused, or neither.
     */
    static final class MenuButton extends Button {
        MenuButton(int x, int y, int width, int height, Component message, OnPress press) {
            super(x, y, width, height, message, press, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int text = !active ? -6250336 : isHoveredOrFocused() ? -96 : -2039584;
            graphics.drawString(Minecraft.getInstance().font, getMessage(), getX() + 2, getY() + 1, text);
        }
    }
}
