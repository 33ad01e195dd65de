// Stand-in for NeoForge TriState: only the members this mod calls.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE;

    public boolean isFalse() {
        return this == FALSE;
    }
}
