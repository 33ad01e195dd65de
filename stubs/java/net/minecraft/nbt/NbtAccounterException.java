// Stand-in for Minecraft NbtAccounterException: only the members this mod calls.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
