/*
 * Turns server-side damage and deaths of living entities into Burst payloads for the players
 * tracking the victim, plus the victim itself. A surviving hit sends at once. A death builds its
 * packet immediately but sends it from a task queued on the server, after rechecking that the
 * death stands. On the receiving side the payload handler moves onto the main thread and reposts
 * the burst as a Received event on the game bus. The class also owns the blood particle register.
 */
package net.alnolia.left2mine.blood;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.alnolia.left2mine.Left2Mine;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.MeleeDamage;
import net.alnolia.left2mine.combat.SpecialInfected;

@EventBusSubscriber(modid = Left2Mine.MOD_ID)
public final class BloodNetwork {
    /**
     * Screen kinds travel as the last byte of a Burst; only deaths of infected get a kind other
     * than NONE.
     */
    public static final byte SCREEN_NONE = 0;
    public static final byte SCREEN_BLOOD = 1;
    public static final byte SCREEN_MELEE_SHARP = 2;
    public static final byte SCREEN_MELEE_BLUNT = 3;

    private static final DeferredRegister<ParticleType<?>> PARTICLES =
        DeferredRegister.create(Registries.PARTICLE_TYPE, Left2Mine.MOD_ID);
    public static final Supplier<SimpleParticleType> BLOOD =
        PARTICLES.register("blood", () -> new SimpleParticleType(false));

    /**
     * Has to be called with the mod bus during construction so the particle register is attached
     * and the Burst payload is known to the network; "2" is the version string of this payload
     * registrar.
     */
    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);

        modBus.addListener((RegisterPayloadHandlersEvent event) ->
            event.registrar("2").playToClient(
            Burst.TYPE,
            Burst.CODEC,
            (Burst packet, IPayloadContext context) -> context.enqueueWork(() ->
                NeoForge.EVENT_BUS.post(new Received(packet)))
        ));
    }

    /**
     * Fires after damage is applied; a surviving victim gets a non-death, non-explosion burst with
     * a splatter on about one hit in twenty, since nextInt(20) yields 0 to 19 and only 0 counts.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Client-side copies of the event are ignored so packets only go out from the server, and
        // armor stands never bleed.
        if (!(victim.level() instanceof ServerLevel) || victim instanceof ArmorStand)
            return;

        // Skip damage that left nothing applied or hit an already dead entity.
        float appliedDamage = event.getNewDamage();
        // A lethal hit leaves health at or below zero, so it is skipped here and covered only by
        // the death burst from dying.
        if (appliedDamage <= 0.0F || victim.getHealth() <= 0.0F)
            return;

        // Melee reports the exact contact and force; every other source emits from the body.
        send(victim, burst(victim, false, victim.getRandom().nextInt(20) == 0, false, event.getSource()));
    }

    // Lowest priority so other listeners get their chance to cancel the death first.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dying(LivingDeathEvent event) {
        // Deaths always request a splatter, and the explosion flag comes from the damage type tag
        // of the killing source.
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level) || victim instanceof ArmorStand)
            return;

        // Built now so it carries the victim's position and motion at death rather than when the
        // queued task runs.
        Burst packet = burst(victim, true, true, event.getSource().is(DamageTypeTags.IS_EXPLOSION), event.getSource());
        // Defer sending and recheck that the death still stands before showing the burst.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
            // All four checks must pass: not canceled by another listener, victim still in the
            // world, still in the same level, and still dead or dying.
            if (!event.isCanceled() && !victim.isRemoved() && victim.level() == level && victim.isDeadOrDying())
                send(victim, packet);
        }));
    }

    /**
     * Melee sources give the exact contact point and a velocity of length 0.22 along the force,
     * for example force (3, 0, 4) becomes (0.132, 0, 0.176), with height 0 and explosion forced
     * false.
     */
    private static Burst burst(
        LivingEntity victim,
        boolean death,
        boolean splatter,
        boolean explosion,
        DamageSource source
    ) {
        byte screenKind = BloodNetwork.SCREEN_NONE;
        // Infected deaths pick a screen kind from the source: a sharp melee weapon, a blunt one,
        // or any other source as plain blood.
        if (death && (victim instanceof CommonInfected || victim instanceof SpecialInfected)) {
            screenKind = source instanceof MeleeDamage melee
                ? (melee.sharp ? SCREEN_MELEE_SHARP : SCREEN_MELEE_BLUNT)
                : SCREEN_BLOOD;
        }
        if (source instanceof MeleeDamage melee) {
            return new Burst(
                victim.level().dimension().location(),
                melee.point,
                melee.force.normalize().scale(0.22),
                0.0F,
                death,
                splatter,
                false,
                victim.getRandom().nextLong(),
                screenKind
            );
        }

        // Non-melee damage originates from the body, not from the weapon or projectile.
        var motion = victim.getDeltaMovement();
        // Horizontal motion is doubled, then the look direction and a small lift are added; motion
        // (0.1, -0.08, 0) with look (0, 0, 1) gives (0.2, 0.02, 0.3).
        var velocity = new Vec3(motion.x * 2.0, motion.y, motion.z * 2.0)
            .add(victim.getLookAngle().scale(0.3))
            .add(0.0, 0.1, 0.0);

        return new Burst(
            victim.level().dimension().location(),
            victim.position(),
            velocity,
            victim.getEyeHeight(),
            death,
            splatter,
            explosion,
            victim.getRandom().nextLong(),
            screenKind
        );
    }

    private static void send(LivingEntity victim, Burst packet) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim, packet);
    }

    private static void writeVector(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    /**
     * Java evaluates arguments left to right, so x, y and z are read in the order writeVector
     * wrote them.
     */
    private static Vec3 readVector(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public record Burst(
        ResourceLocation dimension,
        Vec3 position,
        Vec3 velocity,
        float height,
        boolean death,
        boolean splatter,
        boolean explosion,
        long randomSeed,
        byte screenKind
    ) implements CustomPacketPayload {
        public static final Type<Burst> TYPE = new Type<>(CombatContent.id("blood_burst"));
        /**
         * Write and read must list the nine fields in the same order and widths; a change on one
         * side only would misread every later field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC =
            StreamCodec.of(
                (buf, p) -> {
                    buf.writeResourceLocation(p.dimension);
                    BloodNetwork.writeVector(buf, p.position);
                    BloodNetwork.writeVector(buf, p.velocity);
                    buf.writeFloat(p.height);
                    buf.writeBoolean(p.death);
                    buf.writeBoolean(p.splatter);
                    buf.writeBoolean(p.explosion);
                    buf.writeLong(p.randomSeed);
                    buf.writeByte(p.screenKind);
                },
                buf -> new Burst(
                    buf.readResourceLocation(),
                    BloodNetwork.readVector(buf),
                    BloodNetwork.readVector(buf),
                    buf.readFloat(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readByte()
                )
            );

        public Burst(
            ResourceLocation dimension,
            Vec3 position,
            Vec3 velocity,
            float height,
            boolean death,
            boolean splatter,
            boolean explosion,
            long randomSeed
        ) {
            this(dimension, position, velocity, height, death, splatter, explosion,
                randomSeed, SCREEN_NONE);
        }

        @Override
        public Type<Burst> type() {
            return TYPE;
        }
    }

    /**
     * Posted on the game bus from the payload handler's queued work, so listeners run on the
     * receiving side's main thread.
     */
    public static final class Received extends Event {
        public final Burst burst;

        public Received(Burst burst) {
            this.burst = burst;
        }
    }

    private BloodNetwork() {
    }
}
