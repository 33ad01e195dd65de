package net.alnolia.left2mine.client;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Animation time in ticks, taken from the client level's game time plus the
 * partial tick.
 */
final class ClientAnimationClock {
    static double time(ClientLevel level, float partialTick) {
        // A missing level yields 0, so animations render at time zero instead of failing.
        return level == null ? 0 : (double) level.getGameTime() + partialTick;
    }

    private ClientAnimationClock() {
    }
}
