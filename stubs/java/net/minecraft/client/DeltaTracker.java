// Stand-in for Minecraft DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    // The game clock: whole ticks due since the last call, the part of a tick left over (the partial tick of the frames
    // that follow) and the real time between frames, in ticks.
    class Timer implements DeltaTracker {
        private final float msPerTick;
        private float deltaTickResidual;
        private float realtimeDeltaTicks;
        private long lastMs;
        private long lastUiMs;
        private boolean paused;
        private float pausedDeltaTickResidual;

        public Timer(final float ticksPerSecond, final long timeMs) {
            // msPerTick is fixed here when the timer is built: 20 ticks per second gives 50 ms.
            // Minecraft's timer instead asks a provider for the target tick length on each
            // advance.
            msPerTick = 1000.0F / ticksPerSecond;
            lastMs = timeMs;
            lastUiMs = timeMs;
        }

        public int advanceTime(final long timeMs, final boolean advanceGameTime) {
            realtimeDeltaTicks = (timeMs - lastUiMs) / msPerTick;
            lastUiMs = timeMs;
            if (!advanceGameTime) return 0;
            deltaTickResidual += (timeMs - lastMs) / msPerTick;
            lastMs = timeMs;
            final int ticks = (int) deltaTickResidual;
            deltaTickResidual -= ticks;
            return ticks;
        }

        /** Host-internal: the milliseconds from the given time until the next tick is due. */
        public long untilNextTick(final long timeMs) {
            return (long) Math.ceil((1.0F - deltaTickResidual) * msPerTick - (timeMs - lastMs));
        }

        public void updatePauseState(final boolean paused) {
            if (paused && !this.paused) pausedDeltaTickResidual = deltaTickResidual;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaPartialTick(final boolean runsNormally) {
            return !runsNormally ? 1.0F : paused ? pausedDeltaTickResidual : deltaTickResidual;
        }

        @Override
        public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
    }
}
