/*
 * Eases a 0..1 reload pose: progress moves linearly by 1 per MOVE_TICKS time units toward 1 while
 * reloading and toward 0 otherwise, and is clamped at both ends.
 */
package net.alnolia.left2mine.combat;

public final class ReloadAnimation {
	private static final double MOVE_TICKS = 2;
	private boolean reloading; private double changedAt; private float from;

	public void update(boolean reload, double time) {
		if (reload == reloading) return;
		// Restarts from the current sampled value so that a change in the middle of a motion does
		// not jump. For example, if a reload starts at time 10 from 0, sample(11) is 0.5 and
		// sample(12) is 1.
		from = sample(time);
		changedAt = time;
		reloading = reload;
	}

	public float sample(double time) {
		double movement = Math.max(0, time - changedAt) / MOVE_TICKS;
		return (float) Math.clamp(from + (reloading ? movement : -movement), 0.0, 1.0);
	}

	public void clear() { reloading = false; changedAt = 0; from = 0; }
}
