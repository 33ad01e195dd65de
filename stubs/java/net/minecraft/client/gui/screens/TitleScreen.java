// Stand-in for Minecraft TitleScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CommonButtons;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ModListScreen;

/**
 * This stub draws no panorama, logo or splash text, which the game's title screen shows; only the
 * buttons are built.
 */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    protected void init() {
        final Component credits = Component.translatable("title.credits");
        final int creditsWidth = font.width(credits);
        addRenderableWidget(Button.builder(credits, button -> minecraft.setScreen(new CreditsAndAttributionScreen(this)))
                .bounds(width - creditsWidth - 2, height - 10, creditsWidth, 10).build());
        final int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                button -> minecraft.setScreen(new SelectWorldScreen(this))).bounds(width / 2 - 100, y, 200, 20).build());
        // Opens the server list at once, whereas the game's button first shows the multiplayer
        // warning screen unless the player has chosen to skip it.
        final Button multiplayer = addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"),
                button -> minecraft.setScreen(new JoinMultiplayerScreen(this))).bounds(width / 2 - 100, y + 24, 200, 20).build());
        multiplayer.active = minecraft.allowsMultiplayer();
        addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"),
                button -> minecraft.setScreen(new ModListScreen(this))).bounds(width / 2 - 100, y + 48, 200, 20).build());
        addRenderableWidget(CommonButtons.language(20, button -> minecraft.setScreen(
                new LanguageSelectScreen(this, minecraft.options, minecraft.getLanguageManager())), true))
                .setPosition(width / 2 - 124, y + 84);
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(width / 2 - 100, y + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> minecraft.stop())
                .bounds(width / 2 + 2, y + 84, 98, 20).build());
        addRenderableWidget(CommonButtons.accessibility(20, button -> minecraft.setScreen(
                new AccessibilityOptionsScreen(this, minecraft.options)), true)).setPosition(width / 2 + 104, y + 84);
    }
}
