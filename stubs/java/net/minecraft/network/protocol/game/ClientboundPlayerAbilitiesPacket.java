// Stand-in for Minecraft ClientboundPlayerAbilitiesPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public class ClientboundPlayerAbilitiesPacket implements Packet<ClientGamePacketListener> {
    private final boolean invulnerable;
    private final boolean isFlying;
    private final boolean canFly;
    private final boolean instabuild;
    /**
     * No walking speed is kept, unlike the game's packet, which carries one beside the flying
     * speed.
     */
    private final float flyingSpeed;

    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this.invulnerable = abilities.invulnerable;
        this.isFlying = abilities.flying;
        this.canFly = abilities.mayfly;
        this.instabuild = abilities.instabuild;
        this.flyingSpeed = abilities.getFlyingSpeed();
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerAbilities(this);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isFlying() {
        return isFlying;
    }

    public boolean canFly() {
        return canFly;
    }

    public boolean canInstabuild() {
        return instabuild;
    }

    public float getFlyingSpeed() {
        return flyingSpeed;
    }
}
