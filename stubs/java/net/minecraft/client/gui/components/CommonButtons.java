// Stand-in for Minecraft CommonButtons: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CommonButtons {
    public static SpriteIconButton language(final int width, final Button.OnPress onPress, final boolean iconOnly) {
        return SpriteIconButton.builder(Component.translatable("options.language"), onPress, iconOnly).width(width)
                .sprite(ResourceLocation.withDefaultNamespace("icon/language"), 15, 15).build();
    }

    public static SpriteIconButton accessibility(final int width, final Button.OnPress onPress, final boolean iconOnly) {
        final Component message = iconOnly ? Component.translatable("options.accessibility")
                : Component.translatable("accessibility.onboarding.accessibility.button");
        return SpriteIconButton.builder(message, onPress, iconOnly).width(width)
                .sprite(ResourceLocation.withDefaultNamespace("icon/accessibility"), 15, 15).build();
    }
}
