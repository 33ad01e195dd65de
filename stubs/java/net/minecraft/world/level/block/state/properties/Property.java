// Stand-in for Minecraft Property: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Uses identity equality; Minecraft's Property compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String value) {
        for (T candidate : getPossibleValues()) if (getName(candidate).equals(value)) return Optional.of(candidate);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
