/*
 * Registers three particle types under the "left2mine" namespace and a server-to-client blast
 * payload. The server calls blast to send the dimension, position and a random seed to nearby
 * players. On the client, the payload handler (registrar version "1") queues work that reposts the
 * decoded payload as a Received event on NeoForge.EVENT_BUS, where other code can react to it.
 * Because register hands the DeferredRegister and the payload listener to the given bus, it has to
 * be called with the mod event bus before registration events fire.
 */
package net.alnolia.left2mine.combat;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CombatEffects {
  private static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, "left2mine");
  public static final Supplier<SimpleParticleType> FIRE = TYPES.register("fire", () -> new SimpleParticleType(false));
  public static final Supplier<SimpleParticleType> BILE = TYPES.register("bile", () -> new SimpleParticleType(false));
  public static final Supplier<SimpleParticleType> SMOKER_CLOUD = TYPES.register("smoker_cloud", () -> new SimpleParticleType(false));

  public static void register(IEventBus bus) {
    TYPES.register(bus);
    // Payload handlers run off the main client thread, so enqueueWork moves posting onto the main
    // thread before any listener touches game state.
    bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1").playToClient(Blast.TYPE, Blast.CODEC,
        (payload, context) -> context.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(payload)))));
  }

  public static void blast(ServerLevel level, Vec3 pos) {
    // Passing null as the excluded player means every player within 64 blocks receives it,
    // including any player who caused the blast. The seed goes with the payload so that receivers
    // can derive the same random values for this blast.
    PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, 64,
        new Blast(level.dimension().location(), pos, level.random.nextLong()));
  }

  public record Blast(ResourceLocation dimension, Vec3 pos, long seed) implements CustomPacketPayload {
    public static final Type<Blast> TYPE = new Type<>(CombatContent.id("blast_effect"));
    /**
     * Writer and reader must keep the same order: dimension, then x, y, z as doubles, then the
     * seed. Java evaluates the Vec3 constructor arguments left to right, so the three reads come
     * back as x, y, z.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Blast> CODEC = StreamCodec.of(
        (buffer, value) -> {
          buffer.writeResourceLocation(value.dimension);
          buffer.writeDouble(value.pos.x);
          buffer.writeDouble(value.pos.y);
          buffer.writeDouble(value.pos.z);
          buffer.writeLong(value.seed);
        }, buffer -> new Blast(buffer.readResourceLocation(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readLong()));

    @Override
    public Type<Blast> type() {
      return TYPE;
    }
  }
  /**
   * Client-side event carrying one decoded Blast. It is posted on NeoForge.EVENT_BUS from the
   * queued main-thread work.
   */
  public static final class Received extends Event {
    public final Blast blast;
    public Received(Blast blast) {
      this.blast = blast;
    }
  }

  private CombatEffects() {}
}
