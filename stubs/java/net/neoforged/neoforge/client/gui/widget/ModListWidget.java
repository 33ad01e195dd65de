// Stand-in for NeoForge ModListWidget: only the members this mod calls.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModListWidget extends ObjectSelectionList<ModListWidget.ModEntry> {
    public ModListWidget(ModListScreen parent, int listWidth, int top, int bottom) {
        super(Minecraft.getInstance(), listWidth, bottom - top, top, 12);
        for (IModInfo info : ModList.get().getMods()) addEntry(new ModEntry(info));
    }

    public class ModEntry extends ObjectSelectionList.Entry<ModEntry> {
        private final IModInfo modInfo;

        ModEntry(IModInfo info) {
            this.modInfo = info;
        }

        public IModInfo getInfo() {
            return modInfo;
        }

        @Override
        public Component getNarration() {
            return Component.literal(modInfo.getModId());
        }

        /**
         * Draws nothing in this stub, unlike NeoForge, which draws each mod's name and version.
         */
        @Override
        public void render(GuiGraphics guiGraphics, int entryIdx, int top, int left, int entryWidth, int entryHeight, int mouseX,
                int mouseY, boolean isMouseOver, float partialTick) {
        }
    }
}
