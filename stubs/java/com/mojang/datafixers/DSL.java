// Stand-in for DataFixerUpper DSL: only the members this mod calls.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
