// Stand-in for Minecraft ViewArea: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class ViewArea {
    /**
     * Always empty, unlike Minecraft.
     */
    public SectionRenderDispatcher.RenderSection[] sections = new SectionRenderDispatcher.RenderSection[0];
}
