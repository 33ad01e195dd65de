// Stand-in for NeoForge ModelProperty: only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
