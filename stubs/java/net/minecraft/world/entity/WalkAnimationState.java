// Stand-in for Minecraft WalkAnimationState: only the members this mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(final float target, final float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    public float speed() {
        return speed;
    }

    public float speed(final float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position(final float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
