/*
 * Keeps a server-side flashlight flag in each player's persistent data and mirrors it to that
 * player's client. The client sends Toggle, and the server stores the request only when allowed
 * permits it. It plays a sound on a real change and always answers with State, which the client
 * re-posts as an Updated event. Login, dimension change and respawn silently turn the flag off,
 * and each player tick turns it off once the player is no longer allowed.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine")
public final class Flashlight {
	/**
	 * Absence of this key means off; set removes it rather than storing false.
	 */
	private static final String KEY = "left2mineFlashlight";

	public record Toggle(boolean enabled) implements CustomPacketPayload {
		public static final Type<Toggle> TYPE = new Type<>(CombatContent.id("flashlight_toggle"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Toggle> CODEC =
				ByteBufCodecs.BOOL.map(Toggle::new, Toggle::enabled).cast();
		@Override public Type<Toggle> type() { return TYPE; }
	}

	public record State(boolean enabled) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(CombatContent.id("flashlight_state"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
				ByteBufCodecs.BOOL.map(State::new, State::enabled).cast();
		@Override public Type<State> type() { return TYPE; }
	}

	public static final class Updated extends Event {
		public final boolean enabled;
		public Updated(boolean enabled) { this.enabled = enabled; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar("1");
		// enqueueWork runs the change on the main thread; a request to turn on becomes off when
		// the player is not allowed, and a sound is played.
		r.playToServer(Toggle.TYPE, Toggle.CODEC, (Toggle toggle, IPayloadContext context) -> context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player)
				set(player, toggle.enabled && allowed(player), true);
		}));
		// The client only posts the new state as an event; it stores nothing here.
		r.playToClient(State.TYPE, State.CODEC, (State state, IPayloadContext context) -> context.enqueueWork(() ->
				NeoForge.EVENT_BUS.post(new Updated(state.enabled))));
	}

	public static boolean allowed(Player player) {
		return player.isAlive() && !player.isSpectator() && !SurvivorState.dead(player);
	}

	/**
	 * getBoolean yields false when the key is missing.
	 */
	public static boolean on(Player player) { return player.getPersistentData().getBoolean(KEY); }

	private static void set(ServerPlayer player, boolean enabled, boolean sound) {
		// The change is measured before writing, so the sound plays only on a real transition.
		boolean changed = on(player) != enabled;
		if (enabled) player.getPersistentData().putBoolean(KEY, true);
		else player.getPersistentData().remove(KEY);
		// A null first argument to playSound means no player is excluded, so the toggling player
		// hears it too.
		if (changed && sound)
			player.serverLevel().playSound(null, player, CombatContent.FLASHLIGHT.get(),
					SoundSource.PLAYERS, 1f, 1f);
		// State is sent even when nothing changed, which keeps a client that requested a forbidden
		// toggle in sync.
		PacketDistributor.sendToPlayer(player, new State(enabled));
	}

	/** Turns the flashlight off silently and tells the client. */
	public static void reset(ServerPlayer player) { set(player, false, false); }

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reset(player);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reset(player);
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reset(player);
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// Checking on first limits resets, and their packets, to players whose light is still lit.
		if (event.getEntity() instanceof ServerPlayer player && on(player) && !allowed(player)) reset(player);
	}

	private Flashlight() {}
}
