// Stand-in for Minecraft Particle: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Moves a particle each tick by its velocity, gravity and friction with block collision, and dies
 * once age passes lifetime; unlike the game, tick has no sideways speed-up when vertical motion is
 * blocked.
 */
public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb = INITIAL_AABB;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    private boolean stoppedByCollision;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float friction = 0.98F;

    protected Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(final ClientLevel level, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        this(level, x, y, z);
        xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        final double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
        final double length = Math.sqrt(xd * xd + yd * yd + zd * zd);
        xd = xd / length * speed * 0.4F;
        yd = yd / length * speed * 0.4F + 0.1F;
        zd = zd / length * speed * 0.4F;
    }

    public Particle setPower(final float multiplier) {
        xd *= multiplier;
        yd = (yd - 0.1F) * multiplier + 0.1F;
        zd *= multiplier;
        return this;
    }

    public void setParticleSpeed(final double xd, final double yd, final double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(final float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(final float particleRed, final float particleGreen, final float particleBlue) {
        rCol = particleRed;
        gCol = particleGreen;
        bCol = particleBlue;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void remove() { removed = true; }

    protected void setSize(final float width, final float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            final AABB box = getBoundingBox();
            final double middleX = (box.minX + box.maxX - width) / 2.0;
            final double middleZ = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(middleX, box.minY, middleZ, middleX + bbWidth, box.minY + bbHeight, middleZ + bbWidth));
        }
    }

    public void setPos(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        final float halfWidth = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + bbHeight, z + halfWidth));
    }

    // Each axis moves unless the block collision boxes block it there, then that axis stops.
    public void move(final double x, final double y, final double z) {
        if (stoppedByCollision) return;
        double dx = x;
        double dy = y;
        double dz = z;
        if (hasPhysics) {
            if (dy != 0.0 && collides(getBoundingBox().move(0.0, dy, 0.0))) dy = 0.0;
            if (dx != 0.0 && collides(getBoundingBox().move(dx, dy, 0.0))) dx = 0.0;
            if (dz != 0.0 && collides(getBoundingBox().move(dx, dy, dz))) dz = 0.0;
        }
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(y) >= 1.0E-5F && Math.abs(dy) < 1.0E-5F) stoppedByCollision = true;
        onGround = y != dy && y < 0.0;
        if (x != dx) xd = 0.0;
        if (z != dz) zd = 0.0;
    }

    private boolean collides(final AABB box) { return level.getBlockCollisions(null, box).iterator().hasNext(); }

    protected void setLocationFromBoundingbox() {
        final AABB box = getBoundingBox();
        x = (box.minX + box.maxX) / 2.0;
        y = box.minY;
        z = (box.minZ + box.maxZ) / 2.0;
    }

    protected int getLightColor(final float partialTick) {
        final BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    public boolean isAlive() { return !removed; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(final AABB bb) { this.bb = bb; }
}
