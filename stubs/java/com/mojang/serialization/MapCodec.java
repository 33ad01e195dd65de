// Stand-in for DataFixerUpper MapCodec: only the members this mod calls.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
