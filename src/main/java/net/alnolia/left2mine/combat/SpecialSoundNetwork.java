/*
 * Defines a play-to-client Cue payload that carries an entity id, a sound suffix and a volume, and
 * turns each received cue into a Received event on the client's main thread. send and bossMusicEnd
 * only send from the server, to the players tracking the mob.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends special infected voice cues and boss music stops to the players tracking the entity. */
public final class SpecialSoundNetwork {
	public record Cue(int entity, String suffix, float volume) implements CustomPacketPayload {
		public static final Type<Cue> TYPE = new Type<>(CombatContent.id("special_voice"));
		/**
		 * The decoder must read fields in the same order the encoder writes them: varint id,
		 * string suffix, float volume.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of((b, p) -> {
					b.writeVarInt(p.entity);
					b.writeUtf(p.suffix);
					b.writeFloat(p.volume);
				},
				b -> new Cue(b.readVarInt(), b.readUtf(), b.readFloat()));
		@Override
		public Type<Cue> type() {
			return TYPE;
		}
	}

	/** Posted on the client event bus for each received cue. */
	public static final class Received extends Event {
		public final Cue cue;
		public Received(Cue cue) {
			this.cue = cue;
		}
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// enqueueWork moves posting onto the main thread, so Received listeners do not run on the
		// network thread.
		event.registrar("1").playToClient(Cue.TYPE, Cue.CODEC, (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(p))));
	}

	/**
	 * Silent mobs send no voice cues.
	 */
	public static void send(SpecialInfected mob, String suffix, float volume) {
		if (!mob.level().isClientSide && !mob.isSilent()) {
			PacketDistributor.sendToPlayersTrackingEntity(mob, new Cue(mob.getId(), suffix, volume));
		}
	}

	/**
	 * Sent even for silent mobs, with volume 0; for TANK the suffix is "tank_music_end".
	 */
	public static void bossMusicEnd(SpecialInfected mob) {
		if (!mob.level().isClientSide) {
			PacketDistributor.sendToPlayersTrackingEntity(mob,
					new Cue(mob.getId(), mob.kind.id() + "_music_end", 0.0f));
		}
	}

	private SpecialSoundNetwork() {
	}
}
