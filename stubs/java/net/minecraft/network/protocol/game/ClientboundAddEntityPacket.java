// Stand-in for Minecraft ClientboundAddEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * A tracked entity appears to a client: its type, id and UUID (the server's), position, rotations and motion.
 * Host-internal: the entity's save data rides along as the initial state that the game's spawn packet and
 * spawn data would carry (the stand-in entities keep more of it in plain fields than in synched data).
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Rotations keep full float precision here; the game packs each into one byte, 256 steps per
     * turn.
     */
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;
    private final double xa;
    private final double ya;
    private final double za;
    private final CompoundTag data;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.yHeadRot = entity.getYHeadRot();
        this.xa = entity.getDeltaMovement().x;
        this.ya = entity.getDeltaMovement().y;
        this.za = entity.getDeltaMovement().z;
        this.data = entity.saveWithoutId(new CompoundTag());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleAddEntity(this);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public double getXa() {
        return xa;
    }

    public double getYa() {
        return ya;
    }

    public double getZa() {
        return za;
    }

    /** Host-internal: a copy of the entity's save data when it was sent. */
    public CompoundTag getData() {
        return data.copy();
    }
}
