/*
 * Defines the server-to-client chainsaw motion packet and two client events. An arriving packet is
 * decoded and posted again on the main thread as Received. PredictedShove is a cancellable event
 * that the item posts before it predicts a shove.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ChainsawNetwork {
   /**
    * Mode values carried in Motion.mode.
    */
   public static final int DRAW = 0, IDLE = 1, CUT = 2, SHOVE = 3, OFF = 4;
   public record Motion(ResourceLocation dimension, int entity, int mode, long since) implements CustomPacketPayload {
      public static final Type<Motion> TYPE = new Type<>(CombatContent.id("chainsaw_motion"));
      /**
       * Writer and reader use the same order: dimension, entity id and mode as var-ints, then
       * since as a long; changing one side without the other breaks decoding.
       */
      public static final StreamCodec<RegistryFriendlyByteBuf, Motion> CODEC = StreamCodec.of(
         (b,v) -> { b.writeResourceLocation(v.dimension); b.writeVarInt(v.entity); b.writeVarInt(v.mode); b.writeLong(v.since); },
         b -> new Motion(b.readResourceLocation(), b.readVarInt(), b.readVarInt(), b.readLong()));
      @Override public Type<Motion> type() { return TYPE; }
   }
   /** Posted on the client when a chainsaw motion packet arrives. */
   public static final class Received extends Event { public final Motion motion; public Received(Motion motion) { this.motion = motion; } }
   public static final class PredictedShove extends Event implements ICancellableEvent {}
   public static void register(RegisterPayloadHandlersEvent event) {
      // Registered under protocol version "1", client-bound only; enqueueWork moves the event post
      // off the network thread.
      event.registrar("1").playToClient(Motion.TYPE, Motion.CODEC, (Motion payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(payload))));
   }
   private ChainsawNetwork() {}
}
