/*
 * Returns true only the first time a non-boss infected's UUID is seen until clear(); bosses always
 * return false and are never recorded.
 */
package net.alnolia.left2mine.combat;

import java.util.HashSet;
import java.util.UUID;

public final class PresenceTiming {
	private final HashSet<UUID> seen = new HashSet<>();
	public boolean first(UUID infected, SpecialKind kind) {
		return !kind.boss() && seen.add(infected);
	}
	public void clear() { seen.clear(); }
}
