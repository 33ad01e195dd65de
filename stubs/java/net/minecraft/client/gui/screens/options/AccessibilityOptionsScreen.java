// Stand-in for Minecraft AccessibilityOptionsScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AccessibilityOptionsScreen extends OptionsSubScreen {
    public AccessibilityOptionsScreen(final Screen lastScreen, final Options options) {
        super(lastScreen, options, Component.translatable("options.accessibility.title"));
    }
}
