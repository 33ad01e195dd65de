// Stand-in for Minecraft SpriteIconButton: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class SpriteIconButton extends Button {
    protected final ResourceLocation sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    SpriteIconButton(final int width, final int height, final Component message, final int spriteWidth, final int spriteHeight,
            final ResourceLocation sprite, final Button.OnPress onPress, final Button.CreateNarration createNarration) {
        super(0, 0, width, height, message, onPress, createNarration);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static SpriteIconButton.Builder builder(final Component message, final Button.OnPress onPress, final boolean iconOnly) {
        return new SpriteIconButton.Builder(message, onPress, iconOnly);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private final boolean iconOnly;
        private int width = 150;
        private int height = 20;
        private ResourceLocation sprite;
        private int spriteWidth;
        private int spriteHeight;

        public Builder(final Component message, final Button.OnPress onPress, final boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public SpriteIconButton.Builder width(final int width) {
            this.width = width;
            return this;
        }

        public SpriteIconButton.Builder sprite(final ResourceLocation sprite, final int spriteWidth, final int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        public SpriteIconButton build() {
            return iconOnly
                    ? new SpriteIconButton.CenteredIcon(width, height, message, spriteWidth, spriteHeight, sprite, onPress)
                    : new SpriteIconButton.TextAndIcon(width, height, message, spriteWidth, spriteHeight, sprite, onPress);
        }
    }

    /**
     * Minecraft draws the button background with the sprite centred on it; this stub's
     * renderWidget draws nothing at all.
     */
    public static class CenteredIcon extends SpriteIconButton {
        protected CenteredIcon(final int width, final int height, final Component message, final int spriteWidth,
                final int spriteHeight, final ResourceLocation sprite, final Button.OnPress onPress) {
            super(width, height, message, spriteWidth, spriteHeight, sprite, onPress, DEFAULT_NARRATION);
        }

        // Only the icon shows; the message is for narration.
        @Override
        protected void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        }
    }

    public static class TextAndIcon extends SpriteIconButton {
        protected TextAndIcon(final int width, final int height, final Component message, final int spriteWidth,
                final int spriteHeight, final ResourceLocation sprite, final Button.OnPress onPress) {
            super(width, height, message, spriteWidth, spriteHeight, sprite, onPress, DEFAULT_NARRATION);
        }
    }
}
