// Stand-in for Minecraft ClientboundUpdateMobEffectPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;
    private final boolean blend;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend) {
        this.entityId = entityId;
        // Stores a copied instance; the game stores separate fields.
        this.effect = new MobEffectInstance(effect);
        this.blend = blend;
    }

    public MobEffectInstance getEffect() {
        return effect;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleUpdateMobEffect(this);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean shouldBlend() {
        return blend;
    }
}
