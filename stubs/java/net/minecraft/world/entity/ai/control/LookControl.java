// Stand-in for Minecraft LookControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(final Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(final Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(final Entity entity) {
        setLookAt(entity.getX(), eyeY(entity), entity.getZ());
    }

    public void setLookAt(final Entity entity, final float yMaxRotSpeed, final float xMaxRotAngle) {
        setLookAt(entity.getX(), eyeY(entity), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(final double x, final double y, final double z) {
        setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot());
    }

    public void setLookAt(final double x, final double y, final double z, final float yMaxRotSpeed,
            final float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    private static double eyeY(final Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
    }

    /**
     * Minecraft also resets pitch to zero at the start of each tick, and clamps the head to the
     * body only while navigation is running; here pitch is never reset and the clamp runs on every
     * tick.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            final double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            final double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                mob.yHeadRot = rotateTowards(mob.yHeadRot, (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, yMaxRotSpeed);
            }
            if (Math.abs(dy) > 1.0E-5 || Math.abs(horizontal) > 1.0E-5) {
                mob.setXRot(rotateTowards(mob.getXRot(), (float) -Math.toDegrees(Math.atan2(dy, horizontal)), xMaxRotAngle));
            }
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
        float off = (mob.yHeadRot - mob.yBodyRot) % 360.0F;
        if (off >= 180.0F) {
            off -= 360.0F;
        }
        if (off < -180.0F) {
            off += 360.0F;
        }
        final float max = mob.getMaxHeadYRot();
        if (Math.abs(off) > max) {
            mob.yHeadRot = mob.yBodyRot + Math.signum(off) * max;
        }
    }

    protected float rotateTowards(final float from, final float to, final float max) {
        float delta = (to - from) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + Math.clamp(delta, -max, max);
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
