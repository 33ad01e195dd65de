/*
 * Tracks each actor's shove fatigue in its persistent NBT data and mirrors the cooldown to its
 * client. begin() raises a penalty count, which restore() zeroes after RESTORE_TICKS without a
 * shove, and stores the tick the next shove is allowed plus the recovery length. ready(),
 * recovering() and penalty() read those keys. On the server, begin(), clear(), login and dimension
 * change send a Sync payload, and the client handler writes the ready tick and duration into its
 * own copy for cooldownPercent(). predict() writes a base-length cooldown without touching the
 * penalty.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.alnolia.left2mine.survival.Adrenaline;

public final class ShoveRules {
    public static final int ACTIVE_TICKS = 4;
    public static final int BASE_INTERVAL = 14;
    public static final int MIN_PENALTY = 5;
    public static final int MAX_PENALTY = 8;
    /**
     * Ticks since the last shove after which restore() resets the penalty count to zero.
     */
    public static final int RESTORE_TICKS = 80;
    /**
     * Keys: COUNT holds the penalty, LAST the tick of the last shove, READY the first tick a new
     * shove is allowed, DURATION the recovery length that scales the cooldown fraction.
     */
    private static final String COUNT = "left2mineShovePenalty";
    private static final String LAST = "left2mineLastShove";
    private static final String READY = "left2mineNextShove";
    private static final String DURATION = "left2mineShoveRecovery";

    private ShoveRules() {
    }

    public static boolean ready(LivingEntity actor) {
        restore(actor);
        // A missing READY key reads as 0, so an actor that never shoved, or was cleared, is ready.
        return actor.level().getGameTime() >= actor.getPersistentData().getLong(READY);
    }

    public static boolean recovering(LivingEntity actor) {
        CompoundTag data = actor.getPersistentData();
        // Measured from LAST over the base interval only, so it ends before a penalty-extended
        // READY tick.
        return data.contains(LAST) && actor.level().getGameTime() < data.getLong(LAST) + BASE_INTERVAL;
    }

    /**
     * Records a shove and returns its recovery time. While adrenaline is active the penalty stays at zero,
     * so recovery is only the base interval; otherwise each shove raises the penalty and late shoves
     * take longer to recover.
     */
    public static int begin(LivingEntity actor) {
        restore(actor);
        CompoundTag data = actor.getPersistentData();
        long tick = actor.level().getGameTime();
        // Under adrenaline a penalty of 0 is also stored, so the streak starts over at 1
        // afterwards.
        int penalty = Adrenaline.active(actor) ? 0 : Math.min(MAX_PENALTY, data.getInt(COUNT) + 1);
        data.putInt(COUNT, penalty);
        data.putLong(LAST, tick);
        // Penalties 0 to 4 give 14 ticks; 5 gives 34, 6 gives 54, and 7 and 8 both give 74, since
        // the extra time caps at 60.
        int recovery = BASE_INTERVAL + Math.min(60, Math.max(0, penalty - 4) * 20);
        data.putLong(READY, tick + recovery);
        data.putInt(DURATION, recovery);
        if (actor instanceof ServerPlayer player) {
            sync(player);
        }
        return recovery;
    }

    private static void restore(LivingEntity actor) {
        CompoundTag data = actor.getPersistentData();
        long tick = actor.level().getGameTime();
        long last = data.getLong(LAST);
        // Also resets when the stored tick lies after the current game time; a missing LAST reads
        // as 0, so any game time of 80 or more resets.
        if (last > tick || tick - last >= RESTORE_TICKS) {
            data.putInt(COUNT, 0);
        }
    }

    public static int penalty(LivingEntity actor) {
        restore(actor);
        return actor.getPersistentData().getInt(COUNT);
    }

    public static void clear(LivingEntity actor) {
        CompoundTag data = actor.getPersistentData();
        data.remove(COUNT);
        data.remove(LAST);
        data.remove(READY);
        data.remove(DURATION);
        if (actor instanceof ServerPlayer player) {
            sync(player);
        }
    }

    public static float cooldownPercent(LivingEntity actor, float partialTick) {
        CompoundTag data = actor.getPersistentData();
        // A missing READY reads as 0, so the remaining time is not positive and the fraction is 0.
        long remaining = data.getLong(READY) - actor.level().getGameTime();
        if (remaining <= 0L) {
            return 0.0F;
        }
        // The floor of BASE_INTERVAL avoids dividing by zero when DURATION is absent or 0.
        int duration = Math.max(BASE_INTERVAL, data.getInt(DURATION));
        // With 7 ticks remaining of 14 and partialTick 0.5, this gives 6.5 / 14, about 0.46.
        return Math.clamp((remaining - Math.clamp(partialTick, 0.0F, 1.0F)) / duration, 0.0F, 1.0F);
    }

    public static void predict(LivingEntity actor) {
        CompoundTag data = actor.getPersistentData();
        data.putLong(READY, actor.level().getGameTime() + BASE_INTERVAL);
        data.putInt(DURATION, BASE_INTERVAL);
    }

    public record Sync(ResourceLocation dimension, long readyAt, int recoveryTicks)
            implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(CombatContent.id("shove_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeLong(value.readyAt);
                    buffer.writeVarInt(value.recoveryTicks);
                },
                buffer -> new Sync(buffer.readResourceLocation(), buffer.readLong(), buffer.readVarInt())
        );

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Runs on the main thread via enqueueWork and applies the values only if the player is
        // still in the dimension the packet names.
        event.registrar("2").playToClient(Sync.TYPE, Sync.CODEC, (Sync payload, IPayloadContext context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player.level().dimension().location().equals(payload.dimension())) {
                player.getPersistentData().putLong(READY, payload.readyAt());
                // Clamped to 0 through 74, the largest recovery begin() can produce.
                player.getPersistentData().putInt(DURATION, Math.clamp(payload.recoveryTicks(), 0, BASE_INTERVAL + 60));
            }
        }));
    }

    public static void sync(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Sends the server's current READY and DURATION, both 0 after clear().
        PacketDistributor.sendToPlayer(player, new Sync(
                player.level().dimension().location(), data.getLong(READY), data.getInt(DURATION)));
    }

    /**
     * Resends the cooldown on login, and dimension() does the same on a dimension change, because
     * the client copy is written only by Sync.
     */
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }
}
