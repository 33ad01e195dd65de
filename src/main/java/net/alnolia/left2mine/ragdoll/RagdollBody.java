/*
 * Simulates a corpse as point masses with Verlet integration: each point keeps its current and
 * previous position, and their difference is its velocity. Constructors chain from the base one,
 * which places points from per-skin offsets and links them with distance constraints. Later
 * constructors add a spin from an off-centre impact, sever limbs and give each body a random pose
 * and drift seeded by its UUID. tick() runs two substeps of gravity and force, then three passes
 * of links, arm release, joint cones and self collision, with every move clipped against world
 * boxes. Renderers interpolate between renderPrevious and points, and a body stops simulating
 * after ten quiet ticks.
 */
package net.alnolia.left2mine.ragdoll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RagdollBody {
    /**
     * Indices into the point arrays; severing a limb appends two more points after these, and skin
     * 11 bodies start with twelve points.
     */
    public static final int HEAD = 0, NECK = 1, RIGHT_SHOULDER = 2, LEFT_SHOULDER = 3, RIGHT_HAND = 4,
        LEFT_HAND = 5, PELVIS = 6, RIGHT_HIP = 7, LEFT_HIP = 8, RIGHT_FOOT = 9, LEFT_FOOT = 10;
    /**
     * Per substep, gravity of -50 adds (1/62.5)^2 * -50 = -0.0128 to a point's vertical step;
     * COLLISION_MARGIN pads the bounds used to fetch world boxes.
     */
    public static final double STEP_SECONDS = 1.0 / 62.5, RADIUS = 0.1, COLLISION_MARGIN = 2.5;
    /**
     * ITERATIONS is both the number of constraint passes per substep and the exponent link() uses
     * to spread stiffness over those passes.
     */
    private static final int ITERATIONS = 3, SLEEP_AFTER_QUIET_TICKS = 10;
    /**
     * Capsule i runs from SELF_STARTS[i] to SELF_ENDS[i], and i is also passed to partStart and
     * severed as a part number, so the order must match the Dismemberment part numbering.
     */
    private static final int[] SELF_STARTS =
            {NECK, RIGHT_SHOULDER, LEFT_SHOULDER, RIGHT_HIP, LEFT_HIP, NECK};
    private static final int[] SELF_ENDS =
            {PELVIS, RIGHT_HAND, LEFT_HAND, RIGHT_FOOT, LEFT_FOOT, HEAD};
    /**
     * Fraction of each capsule cut off at its start; for example, the neck-to-head capsule begins
     * 65% of the way towards the head.
     */
    private static final double[] SELF_TRIMS = {0.12, 0.25, 0.25, 0.25, 0.25, 0.65};
    public final UUID id;
    public final int skin;
    /**
     * previous gives the Verlet velocity and renderPrevious is the snapshot at the start of a
     * tick; detach() grows all three arrays together.
     */
    private Vec3[] points, previous, renderPrevious;
    private double[] masses;
    /**
     * Set by move() when a downward step is blocked, and cleared for each point before it is
     * integrated.
     */
    private boolean[] grounded;
    private int severedMask;

    /**
     * Indexed by part number, and null while that part is attached.
     */
    private final Detached[] detachedParts = new Detached[6];
    private final List<Link> links = new ArrayList<>();
    private final List<JointLimit> jointLimits = new ArrayList<>();
    /**
     * Applied in the first substep after construction and zeroed right after it, so it acts as a
     * single push.
     */
    private Vec3 force;
    /**
     * initialAngular is a one-time spin; protectedSpin is its decaying copy that project() keeps
     * out of damping while spinSteps counts down.
     */
    private Vec3 initialAngular = Vec3.ZERO;
    private Vec3 protectedSpin = Vec3.ZERO;
    private int spinSteps;
    /**
     * Bit 1 clear frees the left hand and bit 2 clear frees the right; 3 keeps both supported
     * until varyFall picks a value from 0 to 3.
     */
    private int armSupportMode = 3;
    private Vec3[] initialMotion;
    private int quietTicks;
    /**
     * World boxes from the last tick that fetched them; compared against fresh boxes to wake the
     * body, and reused by corpse contact.
     */
    private List<AABB> lastShapes = List.of();
    /**
     * Advances by 2 per tick, sleeping or not, so bleeding timings are in half ticks.
     */
    public int age;

    public RagdollBody(UUID id, int skin, Vec3 position, float yaw, Vec3 force, int posture,
            Vec3 impactOffset, int severedPart, boolean instaKill) {
        this(id, skin, position, yaw, force, posture, impactOffset, severedPart);
        // Runs after the chained constructors, including varyFall's cap of 8, so a spin of 8
        // triples to 24 and is then capped at 20.
        if (instaKill) {
            initialAngular = initialAngular.scale(3.0);
            if (initialAngular.length() > 20.0)
                initialAngular = initialAngular.normalize().scale(20.0);
        }
    }

    public int armSupportMode() { return armSupportMode; }

    /**
     * Shifting every previous position back makes the next tick see an extra displacement of half
     * the velocity; for example, (4,0,0) gives (2,0,0), which is longer than 1 and becomes
     * (1,0,0). Non-finite input leaves the body unchanged.
     */
    public RagdollBody inheritVelocity(Vec3 velocity) {
        if (!Double.isFinite(velocity.lengthSqr())) return this;
        Vec3 step = velocity.scale(0.5);
        if (step.lengthSqr() > 1.0) step = step.normalize();
        for (int i = 0; i < previous.length; i++) previous[i] = previous[i].subtract(step);
        return this;
    }

    private boolean detachedEnd(int point) {
        for (Detached part : detachedParts) if (part != null && part.end() == point) return true;
        return false;
    }

    /**
     * A hand counts as free only while attached and while its support bit is clear; free hands
     * take whole link corrections, slide more on the ground and may be straightened by
     * releaseArms.
     */
    private boolean freeArm(int point) {
        return !detachedEnd(point) && ((point == LEFT_HAND && (armSupportMode & 1) == 0)
                || (point == RIGHT_HAND && (armSupportMode & 2) == 0));
    }

    /**
     * attachedStart is the body joint at the cut, start is the new point on the severed piece at
     * that cut, end is the limb's end, and side is a point that forms a triangle so the piece
     * keeps an orientation.
     */
    private record Detached(int attachedStart, int start, int end, int side) {}

    public RagdollBody(UUID id, int skin, Vec3 position, float yaw, Vec3 force, int posture, Vec3 impactOffset,
            int severedPart) {
        this(id, skin, position, yaw, force, posture, impactOffset);
        // Detaching before varyFall lets varyFall skip severed limb ends.
        detach(severedPart);
        varyFall(position);
    }

    public static RagdollBody withSeveredParts(UUID id, int skin, Vec3 position, float yaw, Vec3 force, int posture,
            Vec3 impactOffset, int mask, boolean instaKill) {
        RagdollBody body = new RagdollBody(id, skin, position, yaw, force, posture, impactOffset);
        // Every part whose bit is in the mask is detached, one at a time, before the pose
        // variation; the spin boost afterwards matches the instaKill constructor.
        for (int part = Dismemberment.RIGHT_ARM; part <= Dismemberment.HEAD; part++)
            if ((mask & Dismemberment.mask(part)) != 0)
                body.detach(part);
        body.varyFall(position);
        if (instaKill) {
            body.initialAngular = body.initialAngular.scale(3.0);
            if (body.initialAngular.length() > 20.0)
                body.initialAngular = body.initialAngular.normalize().scale(20.0);
        }
        return body;
    }

    private void varyFall(Vec3 origin) {
        // Mixing the UUID bits gives a seed that depends only on the id, so the same body always
        // gets the same arm mode, pose and drift.
        long seed = this.id.getMostSignificantBits() ^ Long.rotateLeft(this.id.getLeastSignificantBits(), 21);
        seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
        seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
        Random random = new Random(seed ^ (seed >>> 31));
        armSupportMode = random.nextInt(4);
        // Body frame: up from pelvis to neck, side from right hip to left hip, and front as their
        // cross product.
        Vec3 up = points[NECK].subtract(points[PELVIS]).normalize();
        Vec3 side = points[LEFT_HIP].subtract(points[RIGHT_HIP]).normalize();
        Vec3 front = side.cross(up).normalize();
        initialMotion = new Vec3[points.length];
        Arrays.fill(initialMotion, Vec3.ZERO);
        int[] starts = {RIGHT_SHOULDER, LEFT_SHOULDER, RIGHT_HIP, LEFT_HIP};
        int[] ends = {RIGHT_HAND, LEFT_HAND, RIGHT_FOOT, LEFT_FOOT};
        for (int i = 0; i < starts.length; i++) {
            int end = ends[i];
            if (detachedEnd(end)) continue;
            Vec3 vector = points[end].subtract(points[starts[i]]);
            // Arms swing up to ±0.4 radians about the side axis and legs up to ±0.15.
            double angle = (random.nextDouble() - 0.5) * (i < 2 ? 0.8 : 0.3);
            // Rotation of the limb vector about the unit side axis: v cos θ + (k × v) sin θ + k
            // (k·v)(1 − cos θ).
            Vec3 rotated = vector.scale(Math.cos(angle)).add(side.cross(vector).scale(Math.sin(angle)))
                    .add(side.scale(side.dot(vector) * (1.0 - Math.cos(angle))));
            Vec3 candidate = points[starts[i]].add(rotated);
            // Only accept the rotated limb end if it stays above the floor.
            if (candidate.y >= origin.y + RADIUS) points[end] = previous[end] = renderPrevious[end] = candidate;
            // Drift is given even when the rotation was refused: up to ±0.012 per step along front
            // and ±0.008 along side.
            initialMotion[end] = front.scale((random.nextDouble() - 0.5) * 0.024)
                    .add(side.scale((random.nextDouble() - 0.5) * 0.016));
        }
        // Subtracting the mass-weighted mean from each drift leaves zero net momentum, so the body
        // tumbles in place instead of sliding off; masses of at least 1 keep totalMass above zero.
        Vec3 mean = Vec3.ZERO;
        double totalMass = 0;
        for (int i = 0; i < points.length; i++) {
            mean = mean.add(initialMotion[i].scale(masses[i])); totalMass += masses[i];
        }
        mean = mean.scale(1.0 / totalMass);
        for (int i = 0; i < points.length; i++) initialMotion[i] = initialMotion[i].subtract(mean);
        // Up to ±0.3 of spin is added about front and about side, on top of any impact spin, and
        // the sum is capped at 8.
        initialAngular = initialAngular.add(front.scale((random.nextDouble() - 0.5) * 0.6))
                .add(side.scale((random.nextDouble() - 0.5) * 0.6));
        if (initialAngular.length() > 8.0) initialAngular = initialAngular.normalize().scale(8.0);
    }

    public int severedMask() { return severedMask; }
    public boolean severed(int part) { return (severedMask & Dismemberment.mask(part)) != 0; }
    /**
     * Reports the lowest severed part as its trailing zero count plus one; for example, a mask of
     * 4 gives 3, and an empty mask gives 0.
     */
    public int severedPart() { return severedMask == 0 ? 0 : Integer.numberOfTrailingZeros(severedMask) + 1; }
    /**
     * True for ages 2 to 318, which is 159 ticks after a severing.
     */
    public boolean bleeding() { return severedMask != 0 && age > 0 && age < 320; }
    /**
     * Age is even, so with period 8 a pulse fires at ages 2, 10, 18 and so on, once every 4 ticks,
     * and with reducing once every 8 ticks.
     */
    public boolean bloodPulse(boolean reducing) { return bleeding() && (age - 2) % (reducing ? 16 : 8) == 0; }
    public record Wound(Vec3 position, Vec3 direction, Vec3 motion) {}
    public Wound wound(boolean detached) {
        return wound(severedPart(), detached);
    }

    /**
     * Returns null for an attached part. The wound sits at the cut, either on the severed piece or
     * on the body; it points from the limb end towards the cut, or from the torso point (pelvis
     * for the head, neck otherwise) to the body side of the cut. Its motion is the displacement
     * since the render snapshot.
     */
    public Wound wound(int part, boolean detached) {
        if (!severed(part)) return null;
        Detached data = detachedParts[part];
        int point = detached ? data.start() : data.attachedStart();
        Vec3 direction = detached ? points[data.start()].subtract(points[data.end()])
                : points[data.attachedStart()].subtract(points[part == Dismemberment.HEAD ? PELVIS : NECK]);
        return new Wound(points[point], direction.normalize(), points[point].subtract(renderPrevious[point]));
    }
    public int partStart(int part, int attachedStart) {
        return severed(part) ? detachedParts[part].start() : attachedStart;
    }

    /**
     * For a severed part, gives the vector from its cut point to its side point, interpolated for
     * rendering; otherwise it returns the caller's vector.
     */
    public Vec3 partSide(int part, float partialTick, Vec3 attachedSide) {
        return severed(part) ? renderPoint(detachedParts[part].side(), partialTick)
                .subtract(renderPoint(detachedParts[part].start(), partialTick)) : attachedSide;
    }

    private void detach(int part) {
        // Out-of-range or already severed parts are ignored, so each part is detached at most
        // once.
        if (part < Dismemberment.RIGHT_ARM || part > Dismemberment.HEAD || severed(part)) return;
        severedMask |= Dismemberment.mask(part);
        int start = switch (part) {
            case Dismemberment.RIGHT_ARM -> RIGHT_SHOULDER;
            case Dismemberment.LEFT_ARM -> LEFT_SHOULDER;
            case Dismemberment.RIGHT_LEG -> RIGHT_HIP;
            case Dismemberment.LEFT_LEG -> LEFT_HIP;
            default -> NECK;
        };
        int end = switch (part) {
            case Dismemberment.RIGHT_ARM -> RIGHT_HAND;
            case Dismemberment.LEFT_ARM -> LEFT_HAND;
            case Dismemberment.RIGHT_LEG -> RIGHT_FOOT;
            case Dismemberment.LEFT_LEG -> LEFT_FOOT;
            default -> HEAD;
        };
        int newStart = points.length;
        int newSide = newStart + 1;
        detachedParts[part] = new Detached(start, newStart, end, newSide);
        // Each severed part appends exactly two points: the cut point and the side point.
        points = Arrays.copyOf(points, newSide + 1); previous = Arrays.copyOf(previous, newSide + 1);
        renderPrevious = Arrays.copyOf(renderPrevious, newSide + 1);
        masses = Arrays.copyOf(masses, newSide + 1);
        grounded = Arrays.copyOf(grounded, newSide + 1);
        // The side point sits 0.2 from the cut along the hip axis, matching the 0.2 link below.
        Vec3 supportSide = points[LEFT_HIP].subtract(points[RIGHT_HIP]).normalize().scale(0.2);
        points[newSide] = previous[newSide] = renderPrevious[newSide] = points[start].add(supportSide);
        points[newStart] = previous[newStart] = renderPrevious[newStart] = points[start];
        masses[newSide] = masses[newStart] = 1.0;
        // Dropping every link on the limb end leaves it tied only to the new triangle, which
        // separates it from the body.
        links.removeIf(link -> link.a == end || link.b == end);
        link(newStart, end, points[newStart].distanceTo(points[end]), 1.0);
        link(newStart, newSide, 0.2, 1.0);
        link(end, newSide, points[end].distanceTo(points[newSide]), 1.0);
        // Moving the previous positions gives the three new points an initial step of 0.1
        // horizontally away from the body centre, plus 0.05 along the force and 0.035 upward.
        Vec3 outward = points[end].subtract(center()).multiply(1, 0, 1).normalize().scale(0.1)
                .add(force.normalize().scale(0.05)).add(0, 0.035, 0);
        for (int point : new int[]{newStart, end, newSide}) previous[point] = previous[point].subtract(outward);
    }

    public RagdollBody(UUID id, int skin, Vec3 position, float yaw, Vec3 force, int posture, Vec3 impactOffset) {
        this(id, skin, position, yaw, force, posture);
        // A null or non-finite offset keeps the full linear force and no impact spin.
        if (impactOffset == null || !Double.isFinite(impactOffset.lengthSqr())) return;
        Vec3 centre = Vec3.ZERO; double totalMass = 0;
        for (int i = 0; i < points.length; i++) { centre = centre.add(points[i].scale(masses[i])); totalMass += masses[i]; }
        centre = centre.scale(1.0 / totalMass);
        // Weaken the linear push and turn the off-centre impact into an initial spin.
        this.force = force.scale(0.35);
        // The spin is the lever arm from the mass-weighted centre crossed with the unreduced
        // force, scaled by 0.02. For example, r = (0,1,0) and force = (10,0,0) give (0,0,-10), or
        // (0,0,-0.2), with a cap at 8.
        Vec3 r = position.add(impactOffset).subtract(centre);
        Vec3 angular = r.cross(force).scale(0.02);
        if (angular.length() > 8.0) angular = angular.normalize().scale(8.0);
        initialAngular = angular;
    }

    public RagdollBody(UUID id, int skin, Vec3 position, float yaw, Vec3 force) { this(id, skin, position, yaw, force, 0); }

    public RagdollBody(UUID id, int skin, Vec3 position, float yaw, Vec3 force, int posture) {
        // Skin is clamped to 0..23 before it picks the point count, skeleton and radii.
        this.id = id; this.skin = Math.clamp(skin, 0, 23); this.force = force;
        int pointCount = this.skin == 11 ? 12 : 11;
        points = new Vec3[pointCount]; previous = new Vec3[pointCount]; renderPrevious = new Vec3[pointCount];
        grounded = new boolean[pointCount];
        masses = new double[pointCount]; Arrays.fill(masses, 1);
        // The pelvis weighs 3 and the head 1.5, so corrections move them less than the unit-mass
        // joints.
        masses[PELVIS] = 3; masses[HEAD] = 1.5;
        // Offsets are in local model space with y up; each is rotated by -yaw and added to the
        // position below.
        Vec3[] offsets = {new Vec3(0, 2.0, 0), new Vec3(0, 1.5, -0.1),
                new Vec3(-0.3125, 1.5, 0), new Vec3(0.3125, 1.5, 0), new Vec3(-0.4125, 0.75, 0), new Vec3(0.4125, 0.75, 0),
                new Vec3(0, 0.75, 0), new Vec3(-0.11875, 0.75, 0), new Vec3(0.11875, 0.75, 0),
                new Vec3(-0.125,0.1,0), new Vec3(0.125,0.1,0)};
        if (this.skin >= 8 && this.skin < 16)
            offsets = SpecialSkeletons.offsets(this.skin);
        // This posture lays the skeleton along local z at height 0.4, with the head at 0.9, from
        // the hands at 0.75 to the feet at -1.5.
        if (this.skin == 8 && posture == 1) {
            offsets[HEAD] = new Vec3(0, 0.9, 0); offsets[NECK] = new Vec3(0, 0.4, -0.1);
            for (int point : new int[]{RIGHT_SHOULDER, LEFT_SHOULDER})
                offsets[point] = new Vec3(offsets[point].x(), 0.4, 0);
            for (int point : new int[]{RIGHT_HAND, LEFT_HAND})
                offsets[point] = new Vec3(offsets[point].x(), 0.4, 0.75);
            for (int point : new int[]{PELVIS, RIGHT_HIP, LEFT_HIP})
                offsets[point] = new Vec3(offsets[point].x(), 0.4, -0.75);
            for (int point : new int[]{RIGHT_FOOT, LEFT_FOOT})
                offsets[point] = new Vec3(offsets[point].x(), 0.4, -1.5);
        } else if (this.skin == 12 && posture == 2) {
            // This posture lowers every point by 0.65 and then puts the feet at 0.1 height, 0.75
            // forward.
            for (int i = 0; i < offsets.length; i++) offsets[i] = offsets[i].add(0, -0.65, 0);
            offsets[RIGHT_FOOT] = new Vec3(offsets[RIGHT_FOOT].x(), 0.1, 0.75);
            offsets[LEFT_FOOT] = new Vec3(offsets[LEFT_FOOT].x(), 0.1, 0.75);
        }
        for (int i = 0; i < points.length; i++) {
            Vec3 offset = offsets[i];
            // Skins from 13 upward lift any point whose contact sphere would start below the spawn
            // height.
            if (this.skin >= 13 && offset.y < contactRadius(i)) offset = new Vec3(offset.x, contactRadius(i), offset.z);
            points[i] = previous[i] = renderPrevious[i] = offset
                    .yRot((float) Math.toRadians(-yaw)).add(position);
        }
        if (this.skin >= 8 && this.skin < 16) {
            // Special skeletons set up their own links through SpecialSkeletons.configure, but
            // they still get joint cones and the same link pruning.
            SpecialSkeletons.configure(this, this.skin); configureJoints(); return;
        }
        // Leg and hip links use stiffness 0.5, the frame links use 1, and the braces at the end
        // are weak.
        link(RIGHT_HIP, RIGHT_FOOT, 0.75, 0.5);
        link(LEFT_HIP, LEFT_FOOT, 0.75, 0.5);
        link(RIGHT_HIP, PELVIS, 0.11875, 0.5); link(LEFT_HIP, PELVIS, 0.11875, 0.5);
        link(PELVIS, NECK, 0.75, 1);
        link(NECK, RIGHT_SHOULDER, 0.3125, 1); link(NECK, LEFT_SHOULDER, 0.3125, 1);
        link(RIGHT_HAND, RIGHT_SHOULDER, 0.75, 1);
        link(LEFT_HAND, LEFT_SHOULDER, 0.75, 1);
        link(HEAD, NECK, 0.5, 1);
        link(RIGHT_HIP, LEFT_HIP, 0.2375, 1);
        // Neck-to-hip diagonals of about 0.759 and shoulder-to-hip diagonals of about 0.775 keep
        // the torso from shearing.
        link(NECK, RIGHT_HIP, Math.sqrt(147.61) / 16, 1);
        link(NECK, LEFT_HIP, Math.sqrt(147.61) / 16, 1);
        link(RIGHT_SHOULDER, LEFT_SHOULDER, 0.625, 1);
        link(RIGHT_SHOULDER, RIGHT_HIP, Math.sqrt(153.61) / 16, 1);
        link(LEFT_SHOULDER, LEFT_HIP, Math.sqrt(153.61) / 16, 1);
        link(RIGHT_SHOULDER, RIGHT_FOOT, 1.25, 0.01);
        link(LEFT_SHOULDER, LEFT_FOOT, 1.25, 0.01);
        link(HEAD, PELVIS, 1.25, 0.1);
        configureJoints();
    }

    /**
     * Joint cones are built from the rest pose, so this must run after the points are placed. It
     * first removes every link touching the head but not the neck, and the shoulder-to-foot
     * braces. Each limb's rest direction is stored in body-frame coordinates (side, up, front)
     * with a 90° limit, cosine 0, and its rest length.
     */
    private void configureJoints() {
        links.removeIf(link -> ((link.a == HEAD || link.b == HEAD)
                && link.a != NECK && link.b != NECK)
                || (link.a == RIGHT_SHOULDER && link.b == RIGHT_FOOT)
                || (link.a == LEFT_SHOULDER && link.b == LEFT_FOOT));
        Vec3 up = points[NECK].subtract(points[PELVIS]).normalize();
        Vec3 side = points[LEFT_HIP].subtract(points[RIGHT_HIP]).normalize();
        Vec3 front = side.cross(up).normalize();
        int[] starts = {NECK, RIGHT_SHOULDER, LEFT_SHOULDER, RIGHT_HIP, LEFT_HIP};
        int[] ends = {HEAD, RIGHT_HAND, LEFT_HAND, RIGHT_FOOT, LEFT_FOOT};
        double[] degrees = {90, 90, 90, 90, 90};
        for (int i = 0; i < starts.length; i++) {
            Vec3 vector = points[ends[i]].subtract(points[starts[i]]).normalize();
            jointLimits.add(new JointLimit(starts[i], ends[i], new Vec3(vector.dot(side), vector.dot(up), vector.dot(front)),
                    Math.cos(Math.toRadians(degrees[i])), points[starts[i]].distanceTo(points[ends[i]])));
        }
    }

    /**
     * The body frame is rebuilt each pass, so the stored neutral directions turn with the torso.
     * Each attached limb end is moved 70% of the way towards the vector JointGeometry.cone
     * returns, through project() so the move is clipped and damped.
     */
    private void constrainJoints(List<AABB> boxes) {
        Vec3 up = points[NECK].subtract(points[PELVIS]).normalize();
        Vec3 side = points[LEFT_HIP].subtract(points[RIGHT_HIP]).normalize();
        Vec3 front = side.cross(up).normalize();
        for (JointLimit joint : jointLimits) {
            if (detachedEnd(joint.end)) continue;
            Vec3 neutral = side.scale(joint.neutral.x).add(up.scale(joint.neutral.y))
                    .add(front.scale(joint.neutral.z)).normalize();
            Vec3 valid = JointGeometry.cone(points[joint.end].subtract(points[joint.start]),
                    neutral, joint.cosine);
            project(joint.end, valid.subtract(points[joint.end].subtract(points[joint.start])).scale(0.7), boxes);
        }
    }
    private record JointLimit(int start, int end, Vec3 neutral, double cosine, double length) {}

    /**
     * Tests each pair of the six capsules once; the torso-head pair is skipped unless the head is
     * severed. Overlaps are resolved as positional impulses split between the four end points,
     * correcting 60% of the depth per pass.
     */
    private void selfCollide(List<AABB> boxes) {
        // Radii on skin 11 are scaled by 1.65.
        double scale = skin == 11 ? 1.65 : 1.0;
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                if (i == 0 && j == 5 && !severed(Dismemberment.HEAD)) continue;
                int aStart = partStart(i, SELF_STARTS[i]), aEnd = SELF_ENDS[i];
                int bStart = partStart(j, SELF_STARTS[j]), bEnd = SELF_ENDS[j];
                // Each capsule starts a little way along its limb, towards the end point.
                Vec3 aTrimStart = points[aStart].lerp(points[aEnd], SELF_TRIMS[i]);
                Vec3 bTrimStart = points[bStart].lerp(points[bEnd], SELF_TRIMS[j]);
                JointGeometry.Closest closest =
                        JointGeometry.closest(
                                aTrimStart, points[aEnd], bTrimStart, points[bEnd]);
                double distance = closest.delta().length();
                double required = selfRadius(i, scale) + selfRadius(j, scale);
                if (distance >= required) continue;
                // With the capsules touching exactly, the push falls back to the hip axis.
                Vec3 normal = distance > 1.0e-7 ? closest.delta().scale(1.0 / distance)
                        : points[LEFT_HIP].subtract(points[RIGHT_HIP]).normalize();
                // Fall back to a fixed axis if the hip axis is degenerate.
                if (normal.lengthSqr() < 1.0e-8)
                    normal = new Vec3(1, 0, 0);
                // Maps the closest parameter on the trimmed capsule back to the full limb; for
                // example, trim 0.25 and a = 0.5 give 0.625.
                double displayA = SELF_TRIMS[i] + (1 - SELF_TRIMS[i]) * closest.a();
                double displayB = SELF_TRIMS[j] + (1 - SELF_TRIMS[j]) * closest.b();
                double aStartWeight = 1 - displayA, aEndWeight = displayA;
                // Weights on the second capsule are negative, so it moves against the normal.
                double bStartWeight = -(1 - displayB), bEndWeight = -displayB;
                // When a free hand is involved, only hand ends move, so a loose arm slides off
                // without dragging its shoulder or the other limb.
                if (freeArm(aEnd) || freeArm(bEnd)) {
                    aStartWeight = 0; bStartWeight = 0;
                    aEndWeight = freeArm(aEnd) ? 1 : 0;
                    bEndWeight = freeArm(bEnd) ? -1 : 0;
                }
                // Generalised inverse mass of the contact; dividing by it shares the correction so
                // lighter points move more.
                double inverse = aStartWeight * aStartWeight / masses[aStart]
                        + aEndWeight * aEndWeight / masses[aEnd]
                        + bStartWeight * bStartWeight / masses[bStart]
                        + bEndWeight * bEndWeight / masses[bEnd];
                double scalar = (required - distance) * 0.6 / inverse;
                project(aStart, normal.scale(scalar * aStartWeight / masses[aStart]), boxes);
                project(aEnd, normal.scale(scalar * aEndWeight / masses[aEnd]), boxes);
                project(bStart, normal.scale(scalar * bStartWeight / masses[bStart]), boxes);
                project(bEnd, normal.scale(scalar * bEndWeight / masses[bEnd]), boxes);
            }
        }
    }

    /**
     * Part 5 (head) uses 0.2, part 0 (torso) 0.17 scaled, and limbs 0.105 scaled, with skin 13
     * overrides.
     */
    private double selfRadius(int part, double scale) {
        if (part == 5) return 0.2;
        if (part == 0) return skin == 13 ? 0.25 : 0.17 * scale;
        if (part == 1 && skin == 13) return 0.21875;
        return 0.105 * scale;
    }

    /**
     * Applies a clipped correction, then rebuilds previous so the point keeps its velocity minus
     * any part heading back against the correction, damped by 4%. For example, a normal of (0,1,0)
     * and a velocity of (0.1,-0.2,0) leave (0.096,0,0). Velocity is read before the move, so the
     * correction itself never becomes speed.
     */
    private void project(int index, Vec3 correction, List<AABB> boxes) {
        if (correction.lengthSqr() < 1.0e-12) return;
        // Keep the protected spin out of the velocity that is damped along the correction normal.
        Vec3 rigidVelocity = spinSteps > 0
                ? protectedSpin.cross(points[index].subtract(center())).scale(STEP_SECONDS)
                : Vec3.ZERO;
        Vec3 velocity = points[index].subtract(previous[index]).subtract(rigidVelocity);
        move(index, correction, boxes);
        Vec3 normal = correction.normalize();
        velocity = velocity.subtract(normal.scale(Math.min(0, velocity.dot(normal)))).scale(0.96);
        previous[index] = points[index].subtract(velocity.add(rigidVelocity));
    }

    void link(int a, int b, double length, double stiffness) {
        // Per-pass stiffness 1 − (1 − s)^(1/3) compounds to s over three passes; s = 0.5 gives
        // about 0.206, and s = 1 stays 1.
        links.add(new Link(a, b, length, 1 - Math.pow(1 - stiffness, 1.0 / ITERATIONS)));
    }
    public Vec3 point(int index) { return points[index]; }
    public Vec3 renderPoint(int index, float partialTick) {
        return renderPrevious[index].lerp(points[index], partialTick);
    }
    /**
     * An unweighted mean of all points, including appended ones, unlike the mass-weighted centres
     * used in the constructors.
     */
    public Vec3 center() { Vec3 v = Vec3.ZERO; for (Vec3 p : points) v = v.add(p); return v.scale(1.0 / points.length); }
    public AABB bounds() {
        double minX = points[0].x, minY = points[0].y, minZ = points[0].z, maxX = minX, maxY = minY, maxZ = minZ;
        for (Vec3 p : points) { minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z); }
        // Padding by 0.4 keeps every contact sphere, up to 0.25, inside the box.
        return new AABB(minX - 0.4, minY - 0.4, minZ - 0.4, maxX + 0.4, maxY + 0.4, maxZ + 0.4);
    }
    public boolean sleeping() { return quietTicks >= SLEEP_AFTER_QUIET_TICKS; }

    // Limb capsules (start, end) used for contact between two corpses.
    private static final int[][] CONTACT_LIMBS =
            {{NECK, PELVIS}, {RIGHT_SHOULDER, RIGHT_HAND}, {LEFT_SHOULDER, LEFT_HAND},
             {RIGHT_HIP, RIGHT_FOOT}, {LEFT_HIP, LEFT_FOOT}, {NECK, HEAD}};
    /**
     * Corpse-contact radius for each CONTACT_LIMBS index: 5 is the head and 0 the torso.
     */
    private double corpseRadius(int part) {
        if (part == 5) return 0.22;
        if (part == 0) return skin == 11 ? 0.32
                : skin == 13 ? 0.25 : 0.18;
        return skin == 11 ? 0.17
                : skin == 13 && part == 1 ? 0.22 : 0.105;
    }

    /**
     * Tests all 36 capsule pairs between the two bodies and pushes overlapping ones apart equally
     * and oppositely. The first 0.015 of overlap is tolerated, and each push is 30% of the rest,
     * capped at 0.04; for example, an overlap of 0.1 gives 0.0255. Each move is clipped against
     * the boxes saved at the last tick.
     */
    void collideCorpse(RagdollBody other) {
        for (int i = 0; i < 6; i++) for (int j = 0; j < 6; j++) {
            int a0 = partStart(i, CONTACT_LIMBS[i][0]), a1 = CONTACT_LIMBS[i][1];
            int b0 = other.partStart(j, CONTACT_LIMBS[j][0]), b1 = CONTACT_LIMBS[j][1];
            JointGeometry.Closest closest =
                    JointGeometry.closest(points[a0], points[a1], other.points[b0], other.points[b1]);
            double distance = closest.delta().length();
            double overlap = corpseRadius(i) + other.corpseRadius(j) - distance;
            if (overlap <= 0.015) continue;
            Vec3 normal = distance > 1e-7 ? closest.delta().scale(1 / distance)
                    : new Vec3(id.compareTo(other.id) < 0 ? -1 : 1, 0, 0);
            double i0 = 1 - closest.a(), i1 = closest.a(), j0 = 1 - closest.b(), j1 = closest.b();
            double inverse = i0 * i0 / masses[a0] + i1 * i1 / masses[a1]
                    + j0 * j0 / other.masses[b0] + j1 * j1 / other.masses[b1];
            Vec3 correction = normal.scale(Math.min(0.04, (overlap - 0.015) * 0.3) / inverse);
            corpseProject(a0, correction.scale(i0 / masses[a0]));  corpseProject(a1, correction.scale(i1 / masses[a1]));
            other.corpseProject(b0, correction.scale(-j0 / other.masses[b0])); other.corpseProject(b1, correction.scale(-j1 / other.masses[b1]));
        }
    }

    private void corpseProject(int index, Vec3 correction) {
        Vec3 before = points[index]; project(index, correction, lastShapes);
        // A move of more than 0.005 blocks wakes this body.
        if (before.distanceToSqr(points[index]) > 2.5e-5) quietTicks = 0;
    }
    public boolean finite() {
        for (Vec3 p : points) if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) return false;
        return true;
    }

    public void tick(RagdollCollisions.World world) {
        System.arraycopy(points, 0, renderPrevious, 0, points.length);
        // A sleeping body only re-checks its surroundings every few ticks and wakes if they changed.
        age += 2;
        // While asleep, a body checks its surroundings only when age is a multiple of 10, which is
        // every fifth tick.
        if (sleeping() && age % 10 != 0) return;
        List<AABB> boxes = world.boxes(bounds().inflate(COLLISION_MARGIN));
        // Any change in nearby boxes resets the quiet count, so sleeping() turns false and the
        // body simulates this tick.
        if (!boxes.equals(lastShapes)) quietTicks = 0;
        lastShapes = boxes;
        if (sleeping()) return;
        for (int substep = 0; substep < 2; substep++) {
        for (int i = 0; i < points.length; i++) {
            // Velocity is the step per substep, with 1% air damping; grounded points keep 50% of
            // their horizontal speed, or 90% for a free hand.
            Vec3 velocity = points[i].subtract(previous[i]).scale(0.99);
            if (grounded[i]) velocity = velocity.multiply(freeArm(i) ? 0.9 : 0.5, 1, freeArm(i) ? 0.9 : 0.5);
            Vec3 acceleration = new Vec3(0, -50, 0).add(force.scale(1.0 / masses[i]));
            velocity = velocity.add(acceleration.scale(STEP_SECONDS * STEP_SECONDS));
            // A step is capped at length 1 so a point cannot tunnel far in one substep.
            if (velocity.lengthSqr() > 1) velocity = velocity.normalize();
            previous[i] = points[i]; grounded[i] = false; move(i, velocity, boxes);
        }
        // Zeroing after the first substep makes the stored force a single push.
        force = Vec3.ZERO;
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            for (Link link : links) {
                Vec3 delta = points[link.a].subtract(points[link.b]);
                double distance = delta.length(); if (distance < 1e-9) continue;
                // delta times this scalar is the full correction that restores the rest length.
                double scalar = (link.length - distance) / distance;
                // Mass share for point a; for example, pelvis (3) and neck (1) give a = 0.25, so
                // the pelvis takes a quarter of the correction. A free hand takes all of it.
                double a = (1 / masses[link.a]) / ((1 / masses[link.a]) + (1 / masses[link.b]));
                if (freeArm(link.a)) a = 1; else if (freeArm(link.b)) a = 0;
                move(link.a, delta.scale(a * link.stiffness * scalar), boxes);
                move(link.b, delta.scale(-(1 - a) * link.stiffness * scalar), boxes);
            }
            // Arm release, joint cones and self collision run after the links in every pass, so
            // the last pass ends with collision.
            releaseArms(boxes); constrainJoints(boxes); selfCollide(boxes);
        }
        // The spin is applied once, after the first substep's constraints, then decays by 0.85 per
        // substep and is cleared after eight.
        if (initialAngular.lengthSqr() > 0) {
            Vec3 centre = center();
            // Apply the initial spin once as a previous-position offset, then let it decay over a few steps.
            for (int i = 0; i < points.length; i++)
                previous[i] = previous[i].subtract(initialAngular.cross(points[i].subtract(centre)).scale(STEP_SECONDS));
            protectedSpin = initialAngular;
            spinSteps = 8;
            initialAngular = Vec3.ZERO;
        }
        if (spinSteps > 0) {
            protectedSpin = protectedSpin.scale(0.85);
            if (--spinSteps == 0) protectedSpin = Vec3.ZERO;
        }
        if (initialMotion != null) {
            for (int i = 0; i < points.length; i++)
                previous[i] = previous[i].subtract(initialMotion[i]);
            initialMotion = null;
        }
        }
        // Largest squared movement over the whole tick; staying under 2.5e-5, or 0.005 blocks,
        // counts as quiet.
        double motion = 0;
        for (int i = 0; i < points.length; i++) motion = Math.max(motion, points[i].distanceToSqr(renderPrevious[i]));
        quietTicks = motion < 2.5e-5 ? quietTicks + 1 : 0;
    }
    /**
     * Sweeps a box of the point's contact radius along delta. A downward step that was cut short
     * marks the point grounded and sets its previous y equal to its current y, which zeroes
     * vertical velocity so it does not bounce.
     */
    private void move(int index, Vec3 delta, List<AABB> shapes) {
        Vec3 moved = RagdollCollisions.clipBoxes(new AABB(points[index], points[index]).inflate(contactRadius(index)), delta, shapes);
        points[index] = points[index].add(moved);
        if (delta.y < 0 && moved.y > delta.y + 1e-9) {
            grounded[index] = true;
            previous[index] = new Vec3(previous[index].x, points[index].y, previous[index].z);
        }
    }
    private double contactRadius(int index) {
        // Per-point radii apply only to skins 13 to 15; all others use RADIUS.
        if (skin < 13 || skin >= 16) return RADIUS;
        if (index == HEAD || index == NECK) return 0.25;
        if (index == PELVIS) return skin == 13 ? 0.25 : 0.23;
        if (index == RIGHT_SHOULDER || index == RIGHT_HAND) return skin == 13 ? 0.21875 : 0.09375;
        if (index == LEFT_SHOULDER || index == LEFT_HAND) return skin == 13 ? 0.125 : 0.09375;
        return skin == 13 ? 0.15625 : 0.125;
    }

    /**
     * A free, grounded hand that is closer to its shoulder than 98% of the arm length, and lies
     * within that length below the shoulder, slides horizontally onto a sphere of that length
     * around the shoulder. For example, length 0.75 and a drop of 0.45 give a horizontal reach of
     * 0.6.
     */
    private void releaseArms(List<AABB> boxes) {
        for (JointLimit joint : jointLimits) if (freeArm(joint.end)) {
            double maxDistance = joint.length;
            Vec3 shoulder = points[joint.start], hand = points[joint.end];
            if (!grounded[joint.end] || hand.distanceTo(shoulder) >= maxDistance * 0.98) continue; double y = shoulder.y - hand.y;
            if (y < 0 || y >= maxDistance) continue;
            Vec3 wrist = hand.subtract(shoulder).multiply(1, 0, 1);
            // A hand right under the shoulder gets its direction from the hip axis, leftward for
            // the left hand and rightward for the right.
            if (wrist.lengthSqr() < 0.001) wrist = points[LEFT_HIP].subtract(points[RIGHT_HIP]).scale(joint.end == LEFT_HAND ? 1 : -1).multiply(1, 0, 1);
            Vec3 supported = shoulder.add(wrist.normalize().scale(Math.sqrt(maxDistance * maxDistance - y * y)));
            project(joint.end, new Vec3(supported.x - hand.x, 0, supported.z - hand.z), boxes);
        }
    }
    /**
     * Stiffness here is already the per-pass value from link().
     */
    private record Link(int a, int b, double length, double stiffness) {}
}
