// Stand-in for Minecraft Camera: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);

    // Eye position and view angles of the entity; a detached camera sits four blocks back, turned round if reversed.
    public void setup(final BlockGetter level, final Entity entity, final boolean detached, final boolean thirdPersonReverse,
            final float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            // Always four blocks, and the level goes unused; Minecraft shortens this distance
            // where blocks are in the way and scales it with the entity.
            setPosition(position.add(forwards.x() * -4.0, forwards.y() * -4.0, forwards.z() * -4.0));
        }
    }

    protected void setRotation(final float yRot, final float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(final Vec3 position) { this.position = position; }

    /** The view angles the frame's ComputeCameraAngles event settled on. */
    public void setAnglesInternal(final float yaw, final float pitch) { setRotation(yaw, pitch); }

    public boolean isDetached() { return detached; }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Entity getEntity() { return entity; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }
}
