// Stand-in for Minecraft MenuProvider: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();
}
