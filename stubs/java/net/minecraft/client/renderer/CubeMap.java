// Stand-in for Minecraft CubeMap: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    public CubeMap(ResourceLocation baseImageLocation) {
    }

    /**
     * Draws nothing here, unlike the game.
     */
    public void render(Minecraft minecraft, float pitch, float yaw, float alpha) {
    }
}
