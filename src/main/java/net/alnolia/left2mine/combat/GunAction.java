/*
 * A client-to-server payload for gun input: slot, an action code from the constants below, an
 * attempt number and an optional shot view. The codec writes three varints, then a presence flag,
 * then the view only when present.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One packet carries every gun action below. The client may include at most one view sample.
 */
public record GunAction(int slot, int action, int attempt, ShotView view) implements CustomPacketPayload {
	/**
	 * These numbers are what travels on the wire, so changing one changes what both sides take
	 * that action to mean.
	 */
	public static final int SHOOT = 0;
	public static final int RELOAD = 1;
	public static final int SHOVE = 2;
	public static final int SHOOT_HELD = 3;
	public static final int BURST_AIM = 4;
	public static final int ZOOM = 5;
	public static final int CHAINSAW_RUN = 6;
	public static final int CHAINSAW_STOP = 7;
	public static final int CARRY_THROW = 8;

	public static final Type<GunAction> TYPE = new Type<>(CombatContent.id("gun_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GunAction> CODEC = StreamCodec.of((buffer, value) -> {
		buffer.writeVarInt(value.slot);
		buffer.writeVarInt(value.action);
		buffer.writeVarInt(value.attempt);
		// The presence flag lets a null view round-trip; reading must follow exactly this order.
		buffer.writeBoolean(value.view != null);
		if (value.view != null) ShotView.write(buffer, value.view);
	}, buffer -> {
		int slot = buffer.readVarInt();
		int action = buffer.readVarInt();
		int attempt = buffer.readVarInt();
		// Java evaluates arguments left to right, so the flag and view are read after the three
		// varints.
		return new GunAction(slot, action, attempt, buffer.readBoolean() ? ShotView.read(buffer) : null);
	});

	/**
	 * Actions sent without an attempt carry -1 and no view.
	 */
	public GunAction(int slot, int action) { this(slot, action, -1, null); }
	public GunAction(int slot, int action, int attempt) { this(slot, action, attempt, null); }

	@Override public Type<GunAction> type() { return TYPE; }
}
