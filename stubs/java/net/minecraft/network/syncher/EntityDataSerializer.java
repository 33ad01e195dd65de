// Stand-in for Minecraft EntityDataSerializer: only the members this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }
}
