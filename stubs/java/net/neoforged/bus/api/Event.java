// Stand-in for NeoForge Event: only the members this mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    boolean isCanceled;

    protected Event() {
    }
}
