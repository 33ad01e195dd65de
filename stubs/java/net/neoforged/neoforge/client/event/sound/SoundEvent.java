// Stand-in for NeoForge SoundEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

public abstract class SoundEvent extends Event {
    /**
     * Drops the engine; NeoForge keeps it for getEngine.
     */
    protected SoundEvent(SoundEngine engine) {
    }
}
