/*
 * Tracks timing for one actor's melee chain: when the next swing is legal, which combo comes next,
 * and whether a press is queued. MeleeRuntime calls start, queue, cancel and shove on it.
 */
package net.alnolia.left2mine.combat;

/** Melee legality: combo chaining, combo reset after the spec's reset time, and a one-tick input queue. */
public final class MeleeSequence {
    private long nextAttack; private long lastAttack=Long.MIN_VALUE; private int nextCombo;
    private MeleeSpec previous; private boolean queued;

    public int start(MeleeSpec spec, long tick) {
        if (tick < nextAttack) return -1;
        // The chain restarts at combo 0 when the spec changes, after a cancel, or when the reset
        // time has passed. With 3 swings, successive swings give 0, 1, 2, 0.
        if (previous!=spec || lastAttack==Long.MIN_VALUE || (tick-lastAttack)*50L >= spec.comboResetMs()) nextCombo=0;
        int combo=nextCombo; nextCombo=(nextCombo+1)%spec.swings().size(); lastAttack=tick;
        previous=spec; nextAttack=tick+spec.swings().get(combo).cycleTicks(); queued=false; return combo;
    }
    /**
     * The queue window is the single tick before the current swing's cycle ends.
     */
    public boolean queue(long tick) { if (lastAttack==Long.MIN_VALUE || tick!=nextAttack-1) return false; queued=true; return true; }
    public boolean queued() { return queued; }

    public void cancel() { nextCombo=0; lastAttack=Long.MIN_VALUE; queued=false; }
    /**
     * Resets the chain but leaves nextAttack at its later value, so a shove never shortens the
     * wait from a swing.
     */
    public void shove(long tick) { cancel(); nextAttack=Math.max(nextAttack,tick+ShoveRules.BASE_INTERVAL); }
    public long readyAt() { return nextAttack; }
}
