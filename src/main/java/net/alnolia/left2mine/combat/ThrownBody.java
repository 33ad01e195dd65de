/*
 * Simulates a thrown box as eight corner particles moved by Verlet integration, where each
 * corner's current and previous positions together imply its motion and pairwise rest lengths
 * fixed at construction hold the shape rigid. Each tick runs four substeps of drag, gravity and
 * block-clipped corner motion, then distance-constraint passes and a whole-box push out of any
 * overlapping obstacle. Landing bounce, resting friction, face snapping and sleep detection
 * follow. Centre, velocity and orientation are derived from the corners on demand. Save and
 * restore keep corner offsets and motion relative to the current centre.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rigid-body simulation of a thrown oriented box, integrated as eight corner particles held
 * together by distance constraints.
 */
public final class ThrownBody {
  private static final int STEPS = 4;
  private static final int ITERATIONS = 5;
  private final Profile profile;
  /**
   * Relaxation passes per substep, which grow with the box's aspect ratio: half (0.5, 0.05, 0.1)
   * gives ceil(0.5 / 0.05) = 10, while a 0.1 cube gives ceil(0.6 / 0.1) = 6, clamped to 5..20.
   */
  private final int constraintPasses;

  /** Half extents, model-space centre, scale and motion tuning of a thrown body. */
  public record Profile(Vec3 half, Vec3 modelCenter, float scale, double gravity, double drag,
                        double bounce) {}
  /**
   * Corner i has its x, y and z signs taken from bits 0, 1 and 2 of i, and rotation(), tick() and
   * settleFace() all rely on that order.
   */
  private final Vec3[] points = new Vec3[8];
  /**
   * Positions one substep earlier, so points[i] - previous[i] is the per-substep displacement.
   */
  private final Vec3[] previous = new Vec3[8];
  /**
   * Rest distances, filled only for a < b, which is the only order the constraint loop reads.
   */
  private final double[][] lengths = new double[8][8];
  /**
   * Support boxes rounded to millimetres from the last processed tick, compared to wake a sleeper
   * whose support changed.
   */
  private List<AABB> terrain = List.of();
  private List<ThrownBox> bodies = List.of();
  private List<ThrownBox> obstacles = List.of();
  /**
   * Wider obstacle set fetched at most once per tick, on the first penetration, and reset to null
   * at the start of each tick.
   */
  private List<ThrownBox> recoveryObstacles;
  /**
   * Consecutive nearly motionless ticks, where 12 or more means sleeping.
   */
  private int quiet;
  private int age;
  /**
   * Contact flags are recomputed on every tick that is not skipped by sleep.
   */
  public boolean floorContact;
  public boolean wallContact;
  public boolean verticalContact;

  public ThrownBody(final Profile profile, final Vec3 center, final Quaternionf rotation,
                    final Vec3 velocity, final Vec3 angularVelocity) {
    this.profile = profile;
    final Vec3 h = profile.half;
    this.constraintPasses = Math.clamp((int) Math.ceil(Math.max(
        0.6, Math.max(h.x, Math.max(h.y, h.z))) / Math.min(h.x, Math.min(h.y, h.z))), 5, 20);
    for (int i = 0; i < 8; i++) {
      final Vec3 local = new Vec3(
          (i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1)
          .multiply(profile.half);
      final Vec3 offset = rotate(rotation, local);
      this.points[i] = center.add(offset);
      // Each corner is set back by a quarter of its rigid-body velocity v + w × r, so one substep
      // moves it by a quarter and four substeps by the full per-tick velocity.
      this.previous[i] = this.points[i].subtract(
          velocity.add(angularVelocity.cross(offset)).scale(.25));
    }
    for (int a = 0; a < 8; a++)
      for (int b = a + 1; b < 8; b++)
        lengths[a][b] = points[a].distanceTo(points[b]);
  }

  public Vec3 center() {
    Vec3 sum = Vec3.ZERO;
    for (final Vec3 p : points) sum = sum.add(p);
    return sum.scale(.125);
  }

  /**
   * Sums eight substep displacements, so scaling by .5 equals their mean times four substeps,
   * which is the per-tick velocity.
   */
  public Vec3 velocity() {
    Vec3 sum = Vec3.ZERO;
    for (int i = 0; i < 8; i++) sum = sum.add(points[i].subtract(previous[i]));
    return sum.scale(.5);
  }

  /** Sets the rigid-body velocity and wakes the body. */
  public void velocity(final Vec3 desired) {
    adjustVelocity(desired);
    quiet = 0;
  }

  /** Adjusts particle history only, without clearing sleep or contact settlement state. */
  private void adjustVelocity(final Vec3 desired) {
    // Subtracting change from every previous position raises the summed displacement by 8 ×
    // change, and velocity() returns half of that, which is 4 × change, exactly desired minus
    // current.
    final Vec3 change = desired.subtract(velocity()).scale(.25);
    for (int i = 0; i < 8; i++) previous[i] = previous[i].subtract(change);
  }

  public boolean sleeping() { return quiet >= 12; }

  public Quaternionf rotation() {
    // Signed sums of the corners give each box axis scaled by 8 × its half extent, and those sums
    // are used here as unnormalised axis directions.
    Vec3 x = Vec3.ZERO, y = Vec3.ZERO, z = Vec3.ZERO;
    for (int i = 0; i < 8; i++) {
      x = x.add(points[i].scale((i & 1) == 0 ? -1 : 1));
      y = y.add(points[i].scale((i & 2) == 0 ? -1 : 1));
      z = z.add(points[i].scale((i & 4) == 0 ? -1 : 1));
    }
    // The normal of a face along the shortest side stays fixed, and the other two are
    // re-orthogonalised against it. A thin face resists squash in its plane less well, so its
    // normal is taken as the least distorted direction.
    if (profile.half.y <= profile.half.x && profile.half.y <= profile.half.z) {
      // Gram-Schmidt: one axis is normalised as is, a second loses its component along it, and the
      // third is their cross product, giving an orthonormal right-handed basis for the matrix
      // columns.
      z = z.normalize();
      x = x.subtract(z.scale(x.dot(z))).normalize();
      y = z.cross(x).normalize();
    } else if (profile.half.x <= profile.half.z) {
      y = y.normalize();
      z = z.subtract(y.scale(z.dot(y))).normalize();
      x = y.cross(z).normalize();
    } else {
      x = x.normalize();
      y = y.subtract(x.scale(y.dot(x))).normalize();
      z = x.cross(y).normalize();
    }
    return new Quaternionf().setFromNormalized(new Matrix3f()
        .setColumn(0, vector(x)).setColumn(1, vector(y)).setColumn(2, vector(z))).normalize();
  }

  public AABB bounds() {
    // extent() gives the half size of the axis-aligned box that encloses the rotated box.
    final Vec3 extent = extent(profile.half, rotation());
    return new AABB(center().subtract(extent), center().add(extent));
  }

  public boolean tick(final RagdollCollisions.World world) {
    age++;
    // A sleeping body is only re-examined every fifth tick, and a skipped tick keeps its flags and
    // returns true.
    if (sleeping() && age % 5 != 0) return true;
    final AABB query = bounds().expandTowards(velocity()).inflate(.3);
    // Returns false without moving anything when the swept, inflated area is not loaded.
    if (!world.loaded(query)) return false;
    final List<AABB> boxes = world.boxes(query);
    bodies = world instanceof ThrownContacts.World contacts ? contacts.bodies(query) : List.of();
    final ArrayList<ThrownBox> all = new ArrayList<>();
    for (final AABB block : boxes) all.add(new ThrownBox(block));
    all.addAll(bodies);
    obstacles = all;
    final ArrayList<AABB> supports = new ArrayList<>(boxes);
    final ThrownBox shape = new ThrownBox(center(), profile.half, rotation());
    // Other bodies count as support only when this box touches them according to support().
    for (final ThrownBox body : bodies)
      if (!shape.support(body).isEmpty()) supports.add(body.bounds);
    final List<AABB> support = supports.stream().map(ThrownBody::stableBounds).toList();
    // A sleeper wakes when its support vanishes or differs after rounding, and rounding keeps tiny
    // float changes from waking it.
    if (sleeping() && (support.isEmpty() || !support.equals(terrain))) quiet = 0;
    terrain = support;
    if (sleeping()) return true;
    recoveryObstacles = null;
    final ThrownBox before = box();
    final Vec3 incoming = velocity();
    final boolean supported = floorContact;
    verticalContact = false; wallContact = false;
    floorContact = false;
    // Drag is applied per substep, so its fourth root over four substeps equals the profile drag
    // per tick, and vertical motion uses 0.98 in the same way.
    final double drag = Math.pow(profile.drag, .25);
    for (int step = 0; step < STEPS; step++) {
      for (int i = 0; i < 8; i++) {
        // Adding gravity/16 to the displacement each substep raises it by gravity/4 per tick, and
        // velocity() multiplies by four, so per-tick velocity drops by exactly gravity.
        final Vec3 motion = points[i].subtract(previous[i])
            .multiply(drag, Math.pow(.98, .25), drag).add(0, -profile.gravity / 16, 0);
        previous[i] = points[i];
        move(i, motion, boxes, true);
      }
      for (int iteration = 0; iteration < constraintPasses; iteration++) {
        for (int a = 0; a < 8; a++) for (int b = a + 1; b < 8; b++) {
          final Vec3 delta = points[b].subtract(points[a]);
          final double length = delta.length();
          if (length < 1.0E-9) continue;
          // Each end moves by half the length error: at rest length 1 and length 1.2, a moves 0.1
          // toward b and b moves 0.1 toward a.
          final Vec3 correction = delta.scale((length - lengths[a][b]) / (length * 2));
          move(a, correction, boxes, false);
          move(b, correction.scale(-1), boxes, false);
        }
      }
      // The corner checks only test points, so this whole-box check catches obstacle edges poking
      // between the corners.
      resolveEdges(world);
    }
    // On landing from a fall, keep at least the bounce share of the incoming vertical speed.
    if (floorContact && !supported && incoming.y < -.12) {
      final Vec3 outgoing = velocity();
      velocity(new Vec3(outgoing.x, Math.max(outgoing.y, -incoming.y * profile.bounce), outgoing.z));
    }
    // Slow motion while already resting on support: damp the slip.
    if (floorContact && supported && velocity().lengthSqr() < .0064)
      for (int i = 0; i < 8; i++) previous[i] = points[i].subtract(points[i].subtract(previous[i]).scale(.65));
    // Below a speed of 0.01, a face-down body may snap flat and sleep immediately.
    if (floorContact && velocity().lengthSqr() < .0001 && settleFace(boxes)) return true;
    final ThrownBox after = box();
    double movement = 0;
    // Takes the largest squared displacement of any corner of the ideal box between tick start and
    // end, so both translation and rotation count.
    for (int i = 0; i < 8; i++) {
      Vec3 a = before.center;
      Vec3 b = after.center;
      for (int axis = 0; axis < 3; axis++) {
        final double distance = component(profile.half, axis)
            * ((i & (1 << axis)) == 0 ? -1 : 1);
        a = a.add(before.axes[axis].scale(distance));
        b = b.add(after.axes[axis].scale(distance));
      }
      movement = Math.max(movement, a.distanceToSqr(b));
    }
    // A long body standing still on its narrow end is nudged to topple instead of falling asleep.
    boolean balancing = floorContact && movement < .0004 && tipNarrowEnd();
    quiet = floorContact && !balancing && movement < 2.5e-5 ? quiet + 1 : 0;
    // Copying points into previous zeroes the velocity of a body that has just fallen asleep.
    if (sleeping()) System.arraycopy(points, 0, previous, 0, 8);
    return true;
  }

  private ThrownBox box() { return new ThrownBox(center(), profile.half, rotation()); }

  /**
   * Pushes the box out of the shallowest penetrating obstacle, falling back to the shortest clear
   * escape along an axis direction.
   */
  private void resolveEdges(final RagdollCollisions.World world) {
    ThrownBox shape = box();
    Vec3 correction = null;
    for (final ThrownBox obstacle : obstacles) {
      final Vec3 push = shape.penetration(obstacle);
      // Pushes of 0.003 or less, the square root of 9e-6, are ignored as resting contact. Among
      // the rest, the smallest wins.
      if (push != null && push.lengthSqr() > 9.0E-6
          && (correction == null || push.lengthSqr() < correction.lengthSqr()))
        correction = push;
    }
    if (correction == null) return;
    if (recoveryObstacles == null) {
      final AABB query = shape.bounds.inflate(profile.half.length() * 2 + .3);
      final ArrayList<ThrownBox> nearby = new ArrayList<>();
      for (final AABB block : world.boxes(query)) nearby.add(new ThrownBox(block));
      if (world instanceof ThrownContacts.World contacts) nearby.addAll(contacts.bodies(query));
      recoveryObstacles = nearby;
    }
    // From the first correction onward, every later substep of this tick also tests against the
    // wider set.
    obstacles = recoveryObstacles;
    // If the smallest push still leaves the box overlapping something, search the six axis
    // directions for the shortest distance that clears every obstacle.
    final ThrownBox candidate = new ThrownBox(shape.center.add(correction), profile.half, rotation());
    if (obstacles.stream().anyMatch(o -> { final Vec3 push = candidate.penetration(o);
        return push != null && push.lengthSqr() > 9.0E-6; })) {
      Vec3 best = null;
      // Upward is tried first, and the strict comparison below keeps the earlier direction on
      // ties, so lifting wins over equal sideways or downward escapes.
      for (final Vec3 direction : new Vec3[] {
          new Vec3(0, 1, 0), new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
          new Vec3(0, 0, 1), new Vec3(0, 0, -1), new Vec3(0, -1, 0)}) {
        double distance = 0;
        boolean clear = false;
        // Each pass advances by the largest exit distance among the obstacles still overlapped,
        // and the loop runs at most obstacles.size() + 1 passes, so a direction that never clears
        // is dropped.
        for (int pass = 0; pass <= obstacles.size(); pass++) {
          final ThrownBox moved = new ThrownBox(shape.center.add(direction.scale(distance)), profile.half, rotation());
          double step = 0;
          for (final ThrownBox obstacle : obstacles)
            if (moved.penetration(obstacle) != null)
              step = Math.max(step, moved.exit(obstacle, direction));
          if (step == 0) { clear = true; break; }
          distance += step;
        }
        if (clear && (best == null || distance * distance < best.lengthSqr()))
          best = direction.scale(distance);
      }
      // If no direction clears, the box is left where it is for this substep.
      if (best == null) return;
      correction = best;
    }
    translate(correction);
    contact(correction);
  }

  /** Snaps a body lying almost flat onto the floor beneath it and puts it to sleep. */
  private boolean settleFace(final List<AABB> terrain) {
    ThrownBox shape = box();
    int face = 0;
    // Picks the box axis closest to vertical, and .995 allows a tilt of roughly 5.7 degrees.
    for (int i = 1; i < 3; i++) if (Math.abs(shape.axes[i].y) > Math.abs(shape.axes[face].y)) face = i;
    if (Math.abs(shape.axes[face].y) < .995) return false;
    final Vec3 h = profile.half;
    // A long side pointing up, with more than 3 × the other half extents, means the body is
    // standing on its narrow end, so it is not snapped flat.
    if (face != 1 && component(h, face) > 3 * Math.max(
        component(h, (face + 1) % 3), component(h, (face + 2) % 3))) return false;
    double floor = -Double.MAX_VALUE;
    for (final AABB block : terrain)
      if (block.maxY <= shape.bounds.minY + .003
          && block.maxY >= shape.bounds.minY - .025
          && shape.center.x > block.minX && shape.center.x < block.maxX
          && shape.center.z > block.minZ && shape.center.z < block.maxZ)
        floor = Math.max(floor, block.maxY);
    if (floor == -Double.MAX_VALUE) return false;
    final Vec3 normal = shape.axes[face].scale(shape.axes[face].y < 0 ? -1 : 1);
    // The shortest rotation that turns the near-vertical face normal to +Y, applied on top of the
    // current orientation, so the yaw is kept.
    final Quaternionf turn = new Quaternionf().rotationTo(vector(normal), new Vector3f(0, 1, 0));
    final Quaternionf rotation = turn.mul(rotation()).normalize();
    final Vec3 center = new Vec3(shape.center.x, floor + extent(h, rotation).y + 1.0E-5, shape.center.z);
    // The snap may lower the body but lift it by at most 0.003, and a larger lift returns false.
    if (center.y > shape.center.y + .003) return false;
    final ThrownBox settled = new ThrownBox(center, h, rotation);
    for (final ThrownBox obstacle : obstacles)
      if (settled.penetration(obstacle) != null) return false;
    for (int i = 0; i < 8; i++) {
      final Vec3 corner = new Vec3(
          (i & 1) == 0 ? -h.x : h.x, (i & 2) == 0 ? -h.y : h.y, (i & 4) == 0 ? -h.z : h.z);
      points[i] = center.add(rotate(rotation, corner));
      previous[i] = points[i];
    }
    // Corners are rebuilt exactly and previous is set equal to them, so the body stops dead and is
    // sleeping at once.
    quiet = 12;
    floorContact = true;
    return true;
  }

  /**
   * Gives a long body balanced upright on its narrow end, with nothing leaning against it, a small
   * spin so that it topples.
   */
  private boolean tipNarrowEnd() {
    final Vec3 h = profile.half;
    // Longest axis, with x winning ties over y and y over z.
    final int axis = h.x >= h.y && h.x >= h.z ? 0 : h.y >= h.z ? 1 : 2;
    if (axis == 1 || component(h, axis) < 3 * Math.max(
        component(h, (axis + 1) % 3), component(h, (axis + 2) % 3))) return false;
    final ThrownBox shape = box();
    final Vec3 direction = shape.axes[axis];
    // A long axis within about 20 degrees of vertical, where cos is .94, counts as upright.
    if (Math.abs(direction.y) < .94) return false;
    for (final ThrownBox obstacle : obstacles)
      if (obstacle.bounds.maxY > shape.bounds.minY + .08
          && shape.bounds.inflate(.025).intersects(obstacle.bounds)) return false;
    Vec3 lean = direction.scale(direction.y < 0 ? -1 : 1).multiply(1, 0, 1);
    // A perfectly vertical body has no lean, so a fixed horizontal direction is used instead.
    if (lean.lengthSqr() < 1.0E-4) lean = new Vec3(.73, 0, .41);
    // up × lean rotates the top toward the lean, so the body falls the way it already tilts,
    // turning about 0.05 radians per substep.
    final Vec3 spin = new Vec3(0, 1, 0).cross(lean.normalize()).scale(.05);
    final Vec3 center = center();
    for (int i = 0; i < 8; i++)
      previous[i] = previous[i].subtract(spin.cross(points[i].subtract(center)));
    return true;
  }

  private static AABB stableBounds(final AABB b) {
    return new AABB(rounded(b.minX), rounded(b.minY), rounded(b.minZ),
        rounded(b.maxX), rounded(b.maxY), rounded(b.maxZ));
  }

  private static double rounded(final double value) {
    // Rounds to the nearest 1/1000.
    return Math.rint(value * 1000) / 1000;
  }

  /**
   * Moving both points and previous shifts the position without changing the velocity.
   */
  private void translate(final Vec3 delta) {
    for (int i = 0; i < 8; i++) {
      points[i] = points[i].add(delta);
      previous[i] = previous[i].add(delta);
    }
  }

  /**
   * Records the kind of contact and removes the velocity into the surface, reflecting it by the
   * profile's bounce when the impact is fast enough.
   */
  private void contact(final Vec3 correction) {
    if (correction.y > 1.0E-7) floorContact = true;
    if (Math.abs(correction.y) > 1.0E-7) verticalContact = true;
    if (Math.abs(correction.x) > 1.0E-7 || Math.abs(correction.z) > 1.0E-7) wallContact = true;
    final Vec3 normal = correction.normalize();
    final Vec3 incoming = velocity();
    // Only motion into the surface is changed. The normal part is removed, and above a speed of
    // 0.12 it is also reflected: with speed -0.5 and bounce 0.4 it becomes +0.2.
    final double speed = incoming.dot(normal);
    if (speed < 0) adjustVelocity(incoming.subtract(
        normal.scale(speed * (1 + (Math.abs(speed) > .12 ? profile.bounce : 0)))));
  }

  private void move(final int index, final Vec3 motion, final List<AABB> boxes,
                    final boolean dynamic) {
    // The corner is a zero-size box clipped against the blocks, then against each thrown body. It
    // is clipped against the blocks again so that body clipping cannot push it into a block.
    Vec3 allowed = RagdollCollisions.clipBoxes(
        new AABB(points[index], points[index]), motion, boxes);
    for (final ThrownBox box : bodies)
      allowed = box.clipPoint(points[index], allowed);
    if (!bodies.isEmpty()) allowed = RagdollCollisions.clipBoxes(
        new AABB(points[index], points[index]), allowed, boxes);
    points[index] = points[index].add(allowed);
    // An axis whose motion was shortened by more than 1e-6 counts as having hit something on that
    // axis.
    final boolean x = Math.abs(allowed.x - motion.x) > 1.0E-6;
    final boolean y = Math.abs(allowed.y - motion.y) > 1.0E-6;
    final boolean z = Math.abs(allowed.z - motion.z) > 1.0E-6;
    if (y) verticalContact = true;
    if (y && motion.y < 0) floorContact = true;
    if (x || z) wallContact = true;
    if (dynamic && (x || y || z)) {
      // Motion is per substep, so times four it is the per-tick speed compared with the 0.12
      // bounce threshold.
      final double restitution = motion.length() * 4 > .12 ? profile.bounce : 0;
      // Blocked axes reverse by the bounce share while free axes keep 70% as friction, and setting
      // previous makes that the next substep's displacement.
      final Vec3 reflected = new Vec3(
          x ? -motion.x * restitution : motion.x * .7,
          y ? -motion.y * restitution : motion.y * .7,
          z ? -motion.z * restitution : motion.z * .7);
      previous[index] = points[index].subtract(reflected);
    }
  }

  public void save(final CompoundTag tag) {
    final CompoundTag state = new CompoundTag();
    final Vec3 center = center();
    state.putInt("quiet", quiet);
    for (int i = 0; i < 8; i++)
      for (int axis = 0; axis < 3; axis++) {
        // Keys join corner and axis, so "p31" is corner 3's y offset from the centre and "v31" is
        // its y substep displacement.
        state.putDouble("p" + i + axis, component(points[i].subtract(center), axis));
        state.putDouble("v" + i + axis,
            component(points[i].subtract(previous[i]), axis));
      }
    tag.put("tumblingBody", state);
  }

  public void restore(final CompoundTag tag) {
    // A tag without a saved state leaves the body as constructed.
    if (!tag.contains("tumblingBody")) return;
    final CompoundTag state = tag.getCompound("tumblingBody");
    final Vec3 center = center();
    final Vec3[] restored = new Vec3[8];
    final Vec3[] old = new Vec3[8];
    for (int i = 0; i < 8; i++) {
      final Vec3 p = new Vec3(state.getDouble("p" + i + "0"), state.getDouble("p" + i + "1"),
          state.getDouble("p" + i + "2"));
      final Vec3 v = new Vec3(state.getDouble("v" + i + "0"), state.getDouble("v" + i + "1"),
          state.getDouble("v" + i + "2"));
      if (!Double.isFinite(p.lengthSqr() + v.lengthSqr())
          || p.length() > 2 || v.length() > 4) return;
      // Offsets are applied around the current centre, so only shape and motion come from the tag.
      restored[i] = center.add(p);
      old[i] = restored[i].subtract(v);
    }
    System.arraycopy(restored, 0, points, 0, 8);
    System.arraycopy(old, 0, previous, 0, 8);
    // A restored body is awake and must find its floor contact again.
    quiet = 0;
    floorContact = false;
  }

  public static Vec3 extent(final Vec3 half, final Quaternionf rotation) {
    final Vec3 x = rotate(rotation, new Vec3(half.x, 0, 0));
    final Vec3 y = rotate(rotation, new Vec3(0, half.y, 0));
    final Vec3 z = rotate(rotation, new Vec3(0, 0, half.z));
    // Each output axis sums the absolute projections of the three rotated half axes. A 0.5 cube
    // turned 45 degrees about y gives x = z ≈ 0.707 and y = 0.5.
    return new Vec3(Math.abs(x.x) + Math.abs(y.x) + Math.abs(z.x),
        Math.abs(x.y) + Math.abs(y.y) + Math.abs(z.y),
        Math.abs(x.z) + Math.abs(y.z) + Math.abs(z.z));
  }

  private static Vec3 rotate(final Quaternionf rotation, final Vec3 v) {
    final Vector3f result = rotation.transform(vector(v));
    return new Vec3(result.x, result.y, result.z);
  }

  private static Vector3f vector(final Vec3 v) {
    return new Vector3f((float) v.x, (float) v.y, (float) v.z);
  }

  private static double component(final Vec3 v, final int axis) {
    // Axis 0 is x, axis 1 is y, and any other value is z.
    return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
  }
}
