// Stand-in for Minecraft AbstractContainerScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;

    public AbstractContainerScreen(final T menu, final Inventory playerInventory, final Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
