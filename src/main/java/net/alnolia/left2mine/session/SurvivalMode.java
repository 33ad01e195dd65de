package net.alnolia.left2mine.session;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.map.MapSavedData;

/**
 * Survival round clock: a prepared survival game waits until its trigger, then runs one
 * continuous panic while the time counts up, and the team's defeat freezes the time as the last
 * score and possibly the world record.
 */
public final class SurvivalMode {
    /** Medal thresholds in game ticks: bronze 2, silver 4, gold 6, platinum 8, diamond 10 minutes. */
    private static final long[] MEDALS = {2_400L, 4_800L, 7_200L, 9_600L, 12_000L};
    /** Text colours for no medal, then bronze to diamond. */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700, 0xFFE5E4E2, 0xFF7FE9FF};

    /**
     * Elapsed is the server's running time at sending; last is the frozen score, shown while the
     * clock is not running.
     */
    public record Status(ResourceLocation dimension, boolean active, boolean running, long elapsed, long best,
                         long last) implements CustomPacketPayload {
        /**
         * The id must be the same on client and server for the payload to be matched.
         */
        public static final Type<Status> TYPE = new Type<>(CombatContent.id("survival_status"));
        /**
         * Write and read order must stay the same: dimension, active, running, elapsed, best,
         * last.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeResourceLocation(p.dimension);
                    b.writeBoolean(p.active);
                    b.writeBoolean(p.running);
                    b.writeVarLong(p.elapsed);
                    b.writeVarLong(p.best);
                    b.writeVarLong(p.last);
                },
                b -> new Status(b.readResourceLocation(), b.readBoolean(), b.readBoolean(), b.readVarLong(),
                        b.readVarLong(), b.readVarLong()));

        @Override
        public Type<Status> type() {
            return TYPE;
        }
    }

    /** Posted on the game bus when a status arrives on the client. */
    public static final class Updated extends Event {
        public final Status status;

        public Updated(Status status) {
            this.status = status;
        }
    }

    /**
     * The registrar version "1" is shared by both sides. A change to the payload layout goes with
     * a new version.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler runs on the network thread, so the post is moved onto the client main thread.
        event.registrar("1").playToClient(Status.TYPE, Status.CODEC, (status, ctx) ->
                ctx.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Updated(status))));
    }

    /**
     * Starts the round's clock and its continuous panic (no wave limit). A round already running
     * keeps its start time, so a repeated trigger changes nothing.
     */
    public static void begin(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        // This throws, so the command reports the missing survival game instead of starting a
        // clock.
        if (!data.inGame() || !data.booleanValue("survivalInGame")) {
            throw new IllegalStateException("No survival game is running. Use /left2mine start survival.");
        }
        // This returns before any edit, so the running clock and panic state stay untouched.
        if (data.booleanValue("survivalStarted")) return;
        // This is read once, so the start time and lastPanicTime are the same tick.
        long now = level.getGameTime();
        data.edit(tag -> {
            tag.putBoolean("survivalStarted", true);
            tag.putLong("gameStartTime", now);
            // The previous round's frozen score is dropped when a new round starts.
            tag.putLong("lastSurvivalTime", 0L);
            // Zero waves left keeps the panic going until the round ends.
            tag.putInt("panicWavesLeft", 0);
            tag.putLong("panicDelay", 0L);
            tag.putLong("panicWarnTime", 0L);
            tag.remove("automaticHordeWarning");
            tag.putBoolean("inPanicEvent", true);
            tag.putBoolean("readyToPanic", true);
            tag.putLong("lastPanicTime", now);
        });
        SessionMusic.send(level, SessionMusic.Kind.PANIC);
        // Clients learn running = true only through this sync.
        sync(level);
    }

    /**
     * Freezes a running round at gameTime: the elapsed time becomes the last score and raises the
     * record. A round that is not running (prepared or already frozen) is left as it is.
     */
    public static void finish(CompoundTag tag, long gameTime) {
        // A round already frozen keeps its first score, so a second finish changes nothing.
        if (!tag.getBoolean("survivalInGame") || !tag.getBoolean("survivalStarted")) return;
        // This is clamped so a start time later than gameTime scores zero, not a negative time.
        long elapsed = Math.max(0L, gameTime - tag.getLong("gameStartTime"));
        tag.putLong("lastSurvivalTime", elapsed);
        // The record only ever rises. clearRecord is the only way back to 0.
        tag.putLong("bestSurvivalTime", Math.max(tag.getLong("bestSurvivalTime"), elapsed));
        // Clearing this is what lets begin start a fresh clock later.
        tag.putBoolean("survivalStarted", false);
    }

    /** The team was wiped: the time stops at once, before the delayed restart. */
    public static void defeat(ServerLevel level) {
        long now = level.getGameTime();
        MapSavedData.get(level).edit(tag -> finish(tag, now));
        sync(level);
    }

    public static void clearRecord(ServerLevel level) {
        MapSavedData.get(level).edit(tag -> tag.putLong("bestSurvivalTime", 0L));
        sync(level);
    }

    public static void sync(ServerLevel level) {
        // Every player in this level's dimension gets the same status. The dimension field lets
        // the client match it.
        PacketDistributor.sendToPlayersInDimension(level, status(level));
    }

    private static Status status(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        boolean active = data.inGame() && data.booleanValue("survivalInGame");
        boolean running = active && data.booleanValue("survivalStarted");
        long last = data.longValue("lastSurvivalTime");
        // A running clock sends live time: started at 1,000 and now at 3,400 gives 2,400 ticks,
        // which is bronze. Otherwise the frozen last score is sent.
        long elapsed = running ? Math.max(0L, level.getGameTime() - data.longValue("gameStartTime")) : last;
        return new Status(level.dimension().location(), active, running, elapsed,
                data.longValue("bestSurvivalTime"), last);
    }

    /** 0 for no medal, then 1 bronze, 2 silver, 3 gold, 4 platinum, 5 diamond. */
    public static int medal(long ticks) {
        int medal = 0;
        while (medal < MEDALS.length && ticks >= MEDALS[medal]) medal++;
        return medal;
    }

    /** ARGB colour of the medal the time reaches. */
    public static int color(long ticks) {
        // COLORS has one entry more than MEDALS, so every result from 0 to 5 is a valid index.
        return COLORS[medal(ticks)];
    }

    /** Minutes, seconds and hundredths, e.g. 7,210 ticks is "06:00.50". */
    public static String time(long ticks) {
        long clamped = Math.max(0L, ticks);
        // At 20 ticks per second the hundredths step by 5. Minutes do not wrap, so 72,000 ticks
        // shows "60:00.00".
        return String.format(Locale.ROOT, "%02d:%02d.%02d", clamped / 1_200L, clamped / 20L % 60L,
                clamped % 20L * 5L);
    }

    private SurvivalMode() {}
}
