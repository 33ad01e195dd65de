// Stand-in for DataFixerUpper DynamicOps: only the members this mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createInt(int value);

    DataResult<Number> getNumberValue(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
