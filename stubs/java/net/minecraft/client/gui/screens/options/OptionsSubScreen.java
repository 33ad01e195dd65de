// Stand-in for Minecraft OptionsSubScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public OptionsSubScreen(final Screen lastScreen, final Options options, final Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /**
     * Options are never saved on leaving, unlike the game's screen.
     */
    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
