// Stand-in for Minecraft CustomModelData: only the members this mod calls.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
