/*
 * Sends combat feedback to players. When a server player takes damage, a Hit payload carrying the
 * dimension and the damage origin is sent to that player, and clear() sends an empty Clear
 * payload. The client handlers turn each payload into a Hurt or Cleared event on the NeoForge bus.
 * The class also cancels knockback for survivor actors and keeps the hunger bar full for
 * non-spectator players who cannot build.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.alnolia.left2mine.bot.SurvivorActor;

public final class PlayerFeedback {
	public static void register(RegisterPayloadHandlersEvent e) {
		// Both payloads are client-bound under protocol version "1"; enqueueWork moves event
		// posting from the network thread onto the client's main thread.
		PayloadRegistrar r = e.registrar("1");
		r.playToClient(Hit.TYPE, Hit.CODEC, (Hit p, IPayloadContext c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Hurt(p))));
		r.playToClient(Clear.TYPE, Clear.CODEC, (Clear p, IPayloadContext c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Cleared())));
	}
	public static void knockback(LivingKnockBackEvent e) {
		if (SurvivorActor.is(e.getEntity())) e.setCanceled(true);
	}
	public static void damage(LivingDamageEvent.Post e) {
		if (!(e.getEntity() instanceof ServerPlayer player)) return;
		// Absorption is added back so that a hit fully soaked by absorption hearts still produces
		// feedback; only hits dealing nothing at all are skipped.
		if (e.getNewDamage() + e.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0) return;
		DamageSource source = e.getSource();
		// An attacking entity's position is used first; otherwise the source position is used,
		// which may be null for damage with no location, and in that case nothing is sent.
		Vec3 origin = source.getEntity() == null ? source.getSourcePosition() : source.getEntity().position();
		// Non-finite coordinates are skipped because the codec writes the origin as raw doubles.
		if (origin != null && Double.isFinite(origin.lengthSqr())) PacketDistributor.sendToPlayer(player, new Hit(player.level().dimension().location(), origin));
	}
	public static void tick(PlayerTickEvent.Pre event) {
		Player player = event.getEntity();
		// Food 20, saturation 5 and exhaustion 0 are reset on every tick, so these players never
		// lose hunger.
		if (player instanceof ServerPlayer && !player.getAbilities().mayBuild && !player.isSpectator()) {
			player.getFoodData().setFoodLevel(20);
			player.getFoodData().setSaturation(5);
			player.getFoodData().setExhaustion(0);
		}
	}
	public static void clear(ServerPlayer player) { PacketDistributor.sendToPlayer(player, new Clear()); }
	public record Hit(ResourceLocation dimension, Vec3 origin) implements CustomPacketPayload {
		public static final Type<Hit> TYPE = new Type<>(CombatContent.id("hurt_direction"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Hit> CODEC = StreamCodec.of(
			(b, h) -> { b.writeResourceLocation(h.dimension); b.writeDouble(h.origin.x); b.writeDouble(h.origin.y); b.writeDouble(h.origin.z); },
			b -> new Hit(b.readResourceLocation(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble())));
		@Override public Type<Hit> type() { return TYPE; }
	}
	public record Clear() implements CustomPacketPayload {
		public static final Type<Clear> TYPE = new Type<>(CombatContent.id("clear_hurt_directions"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Clear> CODEC = StreamCodec.unit(new Clear());
		@Override public Type<Clear> type() { return TYPE; }
	}
	public static final class Hurt extends Event { public final Hit hit; public Hurt(Hit hit) { this.hit = hit; } }
	public static final class Cleared extends Event {}
	private PlayerFeedback() {}
}
