// Stand-in for NeoForge IModBusEvent: only the members this mod calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
