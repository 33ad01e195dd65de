// Stand-in for Minecraft RelativeMovement: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT;

    public static final Set<RelativeMovement> ROTATION = Set.copyOf(EnumSet.of(X_ROT, Y_ROT));
}
