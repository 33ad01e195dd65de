/*
 * Registers two server-to-client payloads, a swing and an impact. When each one arrives on the
 * main thread, it is reposted on the NeoForge event bus as Received or Contact. Shoved is a
 * separate event that the melee item posts on the client when it predicts a shove. Listeners
 * subscribe to these events instead of handling packets.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MeleeNetwork {
  public static void register(RegisterPayloadHandlersEvent event) {
    // Each payload has its own registrar version string, "2" for swings and "1" for impacts.
    event.registrar("2")
        .playToClient(Swing.TYPE, Swing.CODEC,
            (payload, context) -> context.enqueueWork(
                () -> NeoForge.EVENT_BUS.post(new Received(payload))));
    event.registrar("1")
        .playToClient(Impact.TYPE, Impact.CODEC,
            (payload, context) -> context.enqueueWork(
                () -> NeoForge.EVENT_BUS.post(new Contact(payload))));
  }

  public record Swing(net.minecraft.resources.ResourceLocation dimension, int entity,
      int combo, long tick, int variant, int attempt) implements CustomPacketPayload {
    public static final Type<Swing> TYPE = new Type<>(CombatContent.id("melee_swing"));
    /**
     * The writer and reader must keep the same field order, so a new field goes into both lambdas
     * at the same position.
     */
    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Swing> CODEC =
        StreamCodec.of((buffer, value) -> {
          buffer.writeResourceLocation(value.dimension); buffer.writeVarInt(value.entity);
          buffer.writeVarInt(value.combo); buffer.writeLong(value.tick);
          buffer.writeVarInt(value.variant); buffer.writeVarInt(value.attempt);
        }, buffer -> new Swing(buffer.readResourceLocation(), buffer.readVarInt(),
            buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt()));

    public Swing(net.minecraft.resources.ResourceLocation dimension, int entity,
        int combo, long tick) {
      // The short constructors default variant to 0 and attempt to -1.
      this(dimension, entity, combo, tick, 0, -1);
    }

    public Swing(net.minecraft.resources.ResourceLocation dimension, int entity,
        int combo, long tick, int variant) {
      this(dimension, entity, combo, tick, variant, -1);
    }

    @Override public Type<Swing> type() { return TYPE; }
  }

  public record Impact(net.minecraft.resources.ResourceLocation dimension, int entity,
      long tick, net.minecraft.world.phys.Vec3 point, boolean flesh, int block)
      implements CustomPacketPayload {
    public static final Type<Impact> TYPE = new Type<>(CombatContent.id("melee_impact"));
    /**
     * The point is sent as three raw doubles, followed by the flesh flag and a varint block value.
     */
    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Impact> CODEC =
        StreamCodec.of((buffer, value) -> {
          buffer.writeResourceLocation(value.dimension); buffer.writeVarInt(value.entity);
          buffer.writeLong(value.tick); buffer.writeDouble(value.point.x);
          buffer.writeDouble(value.point.y); buffer.writeDouble(value.point.z);
          buffer.writeBoolean(value.flesh); buffer.writeVarInt(value.block);
        }, buffer -> new Impact(buffer.readResourceLocation(), buffer.readVarInt(),
            buffer.readLong(), new net.minecraft.world.phys.Vec3(
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readBoolean(), buffer.readVarInt()));

    @Override public Type<Impact> type() { return TYPE; }
  }

  /**
   * Fired on the client for each received impact.
   */
  public static final class Contact extends net.neoforged.bus.api.Event {
    public final Impact impact;
    public Contact(Impact impact) { this.impact = impact; }
  }

  /**
   * Fired on the client for each received swing.
   */
  public static final class Received extends net.neoforged.bus.api.Event {
    public final Swing swing;
    public Received(Swing swing) { this.swing = swing; }
  }

  public static final class Shoved extends net.neoforged.bus.api.Event {}

  private MeleeNetwork() {}
}
