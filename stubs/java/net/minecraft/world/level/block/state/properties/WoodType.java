// Stand-in for Minecraft WoodType: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
}
