package net.alnolia.left2mine.ragdoll;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.BlastDamage;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedHitboxes;
import net.alnolia.left2mine.combat.MeleeDamage;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialInfected;

/**
 * Entity deaths → client ragdoll simulation.
 *
 * A death sends one compact packet with the entity ids, skin, posture, impact point and launch force; each
 * tracking client simulates the ragdoll itself.
 */
public final class RagdollNetwork {
	/** Tells the clients in a dimension to drop all of their ragdolls. */
	public record Clear(ResourceLocation dimension) implements CustomPacketPayload {
		public static final Type<Clear> TYPE = new Type<>(CombatContent.id("clear_ragdolls"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Clear> CODEC = StreamCodec.of((buf, p) -> buf.writeResourceLocation(p.dimension), buf -> new Clear(buf.readResourceLocation()));
		@Override public Type<Clear> type() {return TYPE;}
	}

	/** Posted on the client when a Clear packet arrives. */
	public static final class Cleared extends Event {
		public final Clear packet;
		public Cleared(Clear packet) {this.packet = packet;}
	}

	public record Spawn(ResourceLocation dimension, UUID id, int entityId, int skin, Vec3 position, float yaw, Vec3 force, int posture, Vec3 impactOffset, boolean instaKill, int severedMask, Vec3 velocity) implements CustomPacketPayload {
		public static final Type<Spawn> TYPE = new Type<>(CombatContent.id("ragdoll"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Spawn> CODEC = StreamCodec.of((buf, p) -> {
			// Field order here must match the reader below exactly; the impact offset is prefixed
			// by a presence flag so a null offset costs one byte and reads back as null.
			buf.writeResourceLocation(p.dimension); buf.writeUUID(p.id); buf.writeVarInt(p.entityId); buf.writeByte(p.skin); writeVector(buf, p.position); buf.writeFloat(p.yaw); writeVector(buf, p.force); buf.writeByte(p.posture); buf.writeBoolean(p.impactOffset != null); if (p.impactOffset != null) writeVector(buf, p.impactOffset); buf.writeBoolean(p.instaKill); buf.writeByte(p.severedMask); writeVector(buf, p.velocity);
		}, buf -> new Spawn(buf.readResourceLocation(), buf.readUUID(), buf.readVarInt(), buf.readUnsignedByte(), readVector(buf), buf.readFloat(), readVector(buf), buf.readUnsignedByte(), buf.readBoolean() ? readVector(buf) : null, buf.readBoolean(), buf.readUnsignedByte(), readVector(buf)));
		public Spawn(ResourceLocation dimension, UUID id, int entityId, int skin, Vec3 position, float yaw, Vec3 force, int posture, Vec3 impactOffset, boolean instaKill, int severedMask) {this(dimension, id, entityId, skin, position, yaw, force, posture, impactOffset, instaKill, severedMask, Vec3.ZERO);}
		public Spawn(ResourceLocation dimension, UUID id, int entityId, int skin, Vec3 position, float yaw, Vec3 force, int posture, Vec3 impactOffset) {this(dimension, id, entityId, skin, position, yaw, force, posture, impactOffset, false, 0);}
		public Spawn(ResourceLocation dimension, UUID id, int entityId, int skin, Vec3 position, float yaw, Vec3 force, int posture) {this(dimension, id, entityId, skin, position, yaw, force, posture, null);}
		/** Convenience constructor: posture 0, no impact point. */
		public Spawn(ResourceLocation dimension, UUID id, int entityId, int skin, Vec3 position, float yaw, Vec3 force) {this(dimension, id, entityId, skin, position, yaw, force, 0);}
		@Override public Type<Spawn> type() {return TYPE;}
	}

	/** Posted on the client when a Spawn packet arrives. */
	public static final class Spawned extends Event {
		public final Spawn packet;
		public Spawned(Spawn packet) {this.packet = packet;}
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// The registrar version string must be the same on both sides; changing either codec
		// without bumping it lets mismatched clients misread packets.
		PayloadRegistrar registrar = event.registrar("6");
		// Handlers run on the network thread, so the event is queued onto the main client thread
		// before any listener touches ragdoll state.
		registrar.playToClient(Spawn.TYPE, Spawn.CODEC, (packet, context) -> context.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Spawned(packet))));
		registrar.playToClient(Clear.TYPE, Clear.CODEC, (packet, context) -> context.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Cleared(packet))));
	}

	public static void death(CommonInfected victim, DamageSource source, float damage) {
		death(victim, victim.skin(), source, damage, 0);
	}

	public static void death(SurvivorBot victim, DamageSource source, float damage) {
		// Survivor skins start at 16 and special infected at 8, so common infected skins are
		// expected below 8 and the ranges never overlap; a ninth special kind would collide with
		// survivors.
		death(victim, 16 + victim.character().ordinal(), source, damage, 0);
	}

	public static void death(SpecialInfected victim, DamageSource source, float damage, int posture) {
		death(victim, 8 + victim.kind.ordinal(), source, damage, posture);
	}

	/**
	 * Shared death path: works out the hit part, severing mask and launch force once on the
	 * server, then sends them to every player tracking the victim.
	 */
	private static void death(LivingEntity victim, int skin, DamageSource source, float damage, int posture) {
		ShotDamage bullet = source instanceof ShotDamage b ? b : null;
		boolean instaKill = bullet != null && Dismemberment.instaKill(bullet.impactDamage(), victim.getMaxHealth());
		Vec3 position = victim.position();
		Vec3 offset = impactOffset(position, source);
		// Without a source position, use the common infected's target, else a point opposite the victim's look direction.
		Vec3 origin = source.getSourcePosition();
		if (origin == null) origin = victim instanceof CommonInfected common && common.getTarget() != null ? common.getTarget().position() : position.subtract(victim.getLookAngle());
		net.minecraft.world.phys.AABB body = InfectedHitboxes.body(victim);
		// The offset is re-based from the entity's feet to the bottom of its hitbox before the hit
		// part is chosen, so a hitbox that starts above the feet still maps correctly; a null
		// offset stays null.
		Vec3 bodyOffset = offset == null ? null : offset.subtract(0.0, body.minY - position.y, 0.0);
		int hitPart = Dismemberment.hitPart(bodyOffset, victim.yBodyRot, (float) body.getYsize(), (float) body.getXsize());
		// Sharp melee passes a fixed roll of 0 so the outcome depends only on the hit part; blunt
		// melee and shots roll randomly; any other source severs nothing (part 0).
		int part = source instanceof MeleeDamage melee ? Dismemberment.meleePart(hitPart, melee.sharp, melee.sharp ? 0.0F : victim.getRandom().nextFloat()) : bullet == null ? 0 : Dismemberment.choose(hitPart, instaKill, false, victim.getRandom().nextFloat(), 0);
		// Blasts roll a random severing pattern on the server, so every viewer sees the same parts missing;
		// survivors (skin 16 and up) only lose the part that was hit.
		int mask = source instanceof BlastDamage && skin < 16 ? Dismemberment.explosionMask(victim.getRandom()) : Dismemberment.mask(part);
		// Insta-kills throw the corpse harder.
		Vec3 force = deathForce(position, origin, source, bullet == null ? damage : bullet.impactDamage()).scale(Dismemberment.impulseScale(instaKill));
		// Melee kills pass on the swing's velocity.
		Vec3 velocity = source instanceof MeleeDamage melee ? melee.velocity : Vec3.ZERO;
		PacketDistributor.sendToPlayersTrackingEntity(victim, new Spawn(victim.level().dimension().location(), victim.getUUID(), victim.getId(), skin, position, victim.yBodyRot, force, posture, offset, instaKill, mask, velocity));
	}

	/** Hit point relative to the victim's position, or null when the source carries none. */
	private static Vec3 impactOffset(Vec3 position, DamageSource source) {
		// Melee always carries a hit point, so a melee death always has an impact offset.
		if (source instanceof MeleeDamage melee) return melee.point.subtract(position);
		return source instanceof ShotDamage bullet && bullet.impactPoint() != null ? bullet.impactPoint().subtract(position) : null;
	}

	/**
	 * Launch force for the corpse: blasts and melee hits carry their own, shots are computed from the bullet's
	 * velocity and power, anything else from the source position and damage.
	 */
	private static Vec3 deathForce(Vec3 position, Vec3 origin, DamageSource source, float damage) {
		if (source instanceof BlastDamage blast) return blast.corpseForce;
		if (source instanceof MeleeDamage melee) return melee.force;
		return source instanceof ShotDamage bullet ? RagdollImpulse.shot(position, origin, bullet.impactVelocity(), damage, bullet.power()) : RagdollImpulse.from(position, origin, damage, source.is(DamageTypeTags.IS_EXPLOSION));
	}

	/** Tells every client in the level's dimension to wipe its ragdolls. */
	public static void clear(ServerLevel level) {
		PacketDistributor.sendToPlayersInDimension(level, new Clear(level.dimension().location()));
	}

	private static void writeVector(RegistryFriendlyByteBuf buf, Vec3 v) {buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z);}
	private static Vec3 readVector(RegistryFriendlyByteBuf buf) {return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());}

	private RagdollNetwork() {
	}
}
