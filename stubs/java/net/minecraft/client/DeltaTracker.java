// Stand-in for Minecraft DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    // No frames are drawn between ticks here, so the frame deltas and partial tick stay at zero.
    class Timer implements DeltaTracker {
        private float partialTick;
        private float realtimeDeltaTicks;
        private boolean paused;
        private float pausedPartialTick;

        public Timer(final float ticksPerSecond, final long timeMs) {
        }

        public void updatePauseState(final boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaPartialTick(final boolean runsNormally) {
            return !runsNormally ? 1.0F : paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
    }
}
