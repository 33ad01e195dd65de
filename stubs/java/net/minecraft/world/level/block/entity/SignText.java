// Stand-in for Minecraft SignText: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/**
 * Immutable four-line sign text, black and not glowing by default; each setter builds a new
 * instance, even where Minecraft returns the same one for an unchanged colour or glow, and no
 * filtered messages are kept.
 */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    public SignText setMessage(int line, Component message) {
        Component[] changed = messages.clone();
        changed[line] = message;
        return new SignText(changed, color, hasGlowingText);
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color, hasGlowingText);
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, color, glowing);
    }
}
