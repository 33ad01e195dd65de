/*
 * Registers a client-to-server payload of two floats. On the server thread, each jockey within 4
 * blocks of the sending player whose victim is that player receives them as resist input.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends a jockey victim's resist input to the server. */
public final class JockeySteering {

    public record Input(float x, float z) implements CustomPacketPayload {
        public static final Type<Input> TYPE = new Type<>(CombatContent.id("jockey_resist"));

        /**
         * x is written before z, and the decoder reads the two floats in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeFloat(p.x);
                    b.writeFloat(p.z);
                },
                b -> new Input(b.readFloat(), b.readFloat()));

        @Override
        public Type<Input> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the handler from the network thread onto the main server thread, where
        // the entity lookup and the changes to the mobs happen.
        event.registrar("1").playToServer(Input.TYPE, Input.CODEC, (input, context) -> {
            context.enqueueWork(() -> {
                Player rider = context.player();
                // The search box is the sender's bounding box grown by 4 blocks in every
                // direction, so a jockey farther away gets no input. resistJockey receives the raw
                // floats.
                for (SpecialInfected mob : rider.level().getEntitiesOfClass(
                        SpecialInfected.class, rider.getBoundingBox().inflate(4.0D))) {
                    if (mob.kind == SpecialKind.JOCKEY && mob.victimId() == rider.getId()) {
                        mob.resistJockey(rider, input.x, input.z);
                    }
                }
            });
        });
    }

    private JockeySteering() {
    }
}
