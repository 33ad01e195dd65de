// Stand-in for Minecraft ClientboundDamageEventPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity took damage: the damage type and the ids of the causing and direct entities (-1 for none). */
public record ClientboundDamageEventPacket(int entityId, Holder<DamageType> sourceType, int sourceCauseId, int sourceDirectId)
        implements Packet<ClientGamePacketListener> {
    public ClientboundDamageEventPacket(Entity entity, DamageSource source) {
        this(entity.getId(), source.typeHolder(), source.getEntity() == null ? -1 : source.getEntity().getId(),
                source.getDirectEntity() == null ? -1 : source.getDirectEntity().getId());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleDamageEvent(this);
    }

    /**
     * Unlike the game's packet, no source position rides along.
     */
    public DamageSource getSource(Level level) {
        return new DamageSource(sourceType, level.getEntity(sourceDirectId), level.getEntity(sourceCauseId));
    }
}
