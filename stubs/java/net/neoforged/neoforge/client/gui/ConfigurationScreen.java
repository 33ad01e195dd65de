// Stand-in for NeoForge ConfigurationScreen: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** The mod's config screen; config editing widgets are not rebuilt here, closing returns to the parent. */
public final class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    public static class ConfigurationSectionScreen extends Screen {
        private final Screen parent;

        public ConfigurationSectionScreen(Screen parent, Component title) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }
}
