/*
 * Holds one client's ragdolls keyed by entity UUID in insertion order, so trimming always drops
 * the oldest. A separate seen map stores the tick each UUID was added, which lets add refuse
 * duplicates and hides report entities that already have a corpse. Each tick trims to the limit,
 * expires old seen entries and steps every body. Bodies are dropped when they go non-finite, reach
 * maxAge, move beyond 50 blocks of the viewer or leave loaded terrain. Overlapping awake corpses
 * are then paired.
 */
package net.alnolia.left2mine.ragdoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounded, viewer-aware set of ragdolls; corpse-to-corpse contacts are capped per tick. */
public final class RagdollScene {
	private final Map<UUID, RagdollBody> bodies = new LinkedHashMap<>();
	private final Map<UUID, Integer> seen = new LinkedHashMap<>();
	private int ticks;
	private final boolean corpseCollisions;
	private static final int MAX_CONTACT_PAIRS = 128;

	public RagdollScene() {this(true);}

	public RagdollScene(boolean corpseCollisions) {this.corpseCollisions = corpseCollisions;}

	public boolean add(RagdollBody body, Vec3 viewer, int limit) {
		// 2500 is 50 squared. A limit of 0 rejects every body, so no ragdolls appear.
		if (limit <= 0 || seen.containsKey(body.id) || !body.finite() || body.center().distanceToSqr(viewer) > 2500.0) return false;
		seen.put(body.id, ticks);
		while (seen.size() > 2048) seen.remove(seen.keySet().iterator().next());
		bodies.put(body.id, body);
		trim(limit);
		return true;
	}

	public void tick(Vec3 viewer, int limit, int maxAge, RagdollCollisions.World world) {
		++ticks;
		trim(limit);
		// Keep identities long enough to ignore late duplicate packets after a body despawns.
		seen.entrySet().removeIf(entry -> ticks - entry.getValue() > 40 && !bodies.containsKey(entry.getKey()));
		// The body is removed if it goes non-finite during its own step.
		bodies.values().removeIf(body -> {
			if (!body.finite() || body.age >= maxAge || body.center().distanceToSqr(viewer) > 2500.0 || !world.loaded(body.bounds().inflate(2.5))) return true;
			body.tick(world);
			return !body.finite();
		});
		if (!corpseCollisions || bodies.size() <= 1) return;
		ArrayList<RagdollBody> active = new ArrayList<>(bodies.values());
		// Rotating by ticks mod size changes which pairs come first, so when the cap ends the loop
		// early, different corpses get resolved on later ticks. For example, 3 bodies at tick 4
		// rotate by 1.
		java.util.Collections.rotate(active, ticks % active.size());
		List<net.minecraft.world.phys.AABB> bounds = active.stream().map(RagdollBody::bounds).toList();
		int pairs = 0;
		for (int i = 0; i < active.size(); i++) for (int j = i + 1; j < active.size(); j++) {
			RagdollBody a = active.get(i);
			RagdollBody b = active.get(j);
			if (a.sleeping() || b.sleeping() || !bounds.get(i).intersects(bounds.get(j))) continue;
			a.collideCorpse(b);
			if (++pairs >= MAX_CONTACT_PAIRS) return;
		}
	}

	private void trim(int limit) {
		while (bodies.size() > Math.max(0, limit)) bodies.remove(bodies.keySet().iterator().next());
	}

	/**
	 * This is true for about 40 ticks after the body itself is gone.
	 */
	public boolean hides(UUID entity) {return seen.containsKey(entity);}

	public Collection<RagdollBody> bodies() {return Collections.unmodifiableCollection(bodies.values());}

	public void clear() {bodies.clear(); seen.clear(); ticks = 0;}
}
