// Stand-in for Minecraft ServerboundInteractPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An attack on, or an interaction with, an entity (by its id). */
public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final Action action;
    private final InteractionHand hand;
    private final Vec3 location;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(Entity entity, boolean usingSecondaryAction, Action action, InteractionHand hand, Vec3 location) {
        this.entityId = entity.getId();
        this.usingSecondaryAction = usingSecondaryAction;
        this.action = action;
        this.hand = hand;
        this.location = location;
    }

    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, Action.ATTACK, InteractionHand.MAIN_HAND, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, Action.INTERACT, hand, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand,
            Vec3 location) {
        return new ServerboundInteractPacket(entity, usingSecondaryAction, Action.INTERACT_AT, hand, location);
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleInteract(this);
    }

    public Entity getTarget(ServerLevel level) {
        return level.getEntity(entityId);
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    public void dispatch(Handler handler) {
        switch (action) {
            case ATTACK -> handler.onAttack();
            case INTERACT -> handler.onInteraction(hand);
            case INTERACT_AT -> handler.onInteraction(hand, location);
        }
    }

    public interface Handler {
        void onInteraction(InteractionHand hand);

        void onInteraction(InteractionHand hand, Vec3 location);

        void onAttack();
    }

    private enum Action {
        INTERACT, ATTACK, INTERACT_AT
    }
}
