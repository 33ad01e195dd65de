/*
 * Every other game tick on each server level, gathers the common infected that are attacking
 * survivors and, for each player, counts how many there are, how many are close, near or in sight,
 * then sends a Status payload to that player's client. A per-level map of per-player State keeps
 * hysteresis: music starts at START attackers, continues while more than STOP remain, and stops
 * only after QUIET_TICKS below that. The theme comes from map data, where a stored preference is
 * turned into a session theme by beginSession and removed by endSession. register must run during
 * payload registration so the client can decode Status, which it receives as a posted Received
 * event.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapSavedData;

/**
 * Tells each player's client whether horde music should play, based on how
 * many common infected are attacking the survivors and how close they are.
 */
@EventBusSubscriber(modid = "left2mine")
public final class HordeMusicDirector {
    /**
     * START and STOP form a hysteresis band: 15 attackers start the music, 4 to 14 keep it going,
     * and 3 or fewer starts the quiet timer.
     */
    public static final int START = 15;
    public static final int STOP = 3;
    /**
     * Counted in game time; since update runs every 2 ticks, this is about 25 updates before music
     * stops.
     */
    public static final int QUIET_TICKS = 50;
    /**
     * These are compared squared against distanceToSqr: 60 gives 3600, 15 gives 225 and 7.5 gives
     * 56.25.
     */
    public static final double SIGHT_RANGE = 60.0;
    public static final double CLOSE = 15.0;
    public static final double NEAR = 7.5;

    private static final String PREFERENCE = "hordeMusicTheme";
    private static final String SESSION_THEME = "sessionHordeMusicTheme";
    /**
     * Weak keys let a level that is no longer referenced elsewhere drop its player states even
     * without reset.
     */
    private static final Map<ServerLevel, Map<UUID, State>> states = new WeakHashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves posting Received off the network thread onto the receiving side's main
        // thread.
        event.registrar("2").playToClient(
                Status.TYPE, Status.CODEC,
                (payload, context) -> context.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(payload))));
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Even game times only, so each server level updates every second tick.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 2L == 0L)
            update(level);
    }

    /**
     * Drops all hysteresis and last-sent state for the level, so the next update starts each
     * player fresh and resends.
     */
    public static void reset(ServerLevel level) {
        states.remove(level);
    }

    /**
     * A stored value matching no theme id, including "random" itself, reads back as "random".
     */
    public static String preference(ServerLevel level) {
        String stored = MapSavedData.get(level).stringValue(PREFERENCE);
        return HordeTheme.find(stored) == null ? "random" : stored;
    }

    public static void preference(ServerLevel level, String choice) {
        // Valid choices are "random" and each theme id; an unknown choice throws before map data
        // is edited.
        if (!HordeTheme.CHOICES.contains(choice))
            throw new IllegalArgumentException("Unknown horde music theme: " + choice);
        MapSavedData.get(level).edit(data -> data.putString(PREFERENCE, choice));
    }

    /** Fixes the session's theme from the preference, rolling one when it is "random". */
    static void beginSession(ServerLevel level) {
        // preference returns "random" when no theme is stored, find yields null, and a theme is
        // then drawn uniformly from all values.
        HordeTheme theme = HordeTheme.find(preference(level));
        if (theme == null)
            theme = HordeTheme.values()[
                    level.random.nextInt(HordeTheme.values().length)];
        String rolled = theme.id();
        MapSavedData.get(level).edit(data -> data.putString(
                SESSION_THEME, rolled));
    }

    static void endSession(ServerLevel level) {
        MapSavedData.get(level).edit(data -> data.remove(SESSION_THEME));
    }

    /**
     * Reading the theme can write map data, because an in-game level without a session theme rolls
     * one here.
     */
    public static HordeTheme theme(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        HordeTheme theme = HordeTheme.find(
                data.stringValue(SESSION_THEME));
        // A game already in progress without a session theme picks one now.
        if (theme == null && data.inGame()) {
            beginSession(level);
            theme = HordeTheme.find(
                    data.stringValue(SESSION_THEME));
        }
        // Outside a game with no session theme, DEAD_CENTER is used.
        return theme == null ? HordeTheme.DEAD_CENTER : theme;
    }

    public static void update(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        long now = level.getGameTime();
        // Computed even when not eligible, so every Status carries a theme.
        HordeTheme theme = theme(level);
        // Music is only considered in the overworld, during a game, with no survivorWipeAt
        // recorded, not waiting for exit, and, in survival mode, only once survival has started.
        boolean eligible = level == level.getServer().overworld()
                && data.inGame() && !data.contains("survivorWipeAt")
                && !data.booleanValue("directorCadenceWaitingForExit")
                && (!data.booleanValue("survivalInGame")
                || data.booleanValue("survivalStarted"));
        // Built once per update and shared by every player; it stays empty when the level is not
        // eligible.
        ArrayList<CommonInfected> attackers = new ArrayList<>();
        if (eligible) for (Entity entity : level.getAllEntities())
            if (entity instanceof CommonInfected common
                    && common.attackingSurvivors())
                attackers.add(common);

        Map<UUID, State> listeners = states.computeIfAbsent(level, ignored -> new HashMap<>());
        var present = new HashSet<UUID>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID());
            State state = listeners.computeIfAbsent(player.getUUID(), ignored -> new State());
            // A player failing SurvivorActor.valid gets zero counts and is handled as not ready.
            boolean ready = eligible && SurvivorActor.valid(player);
            int aggressive = 0;
            int close = 0;
            int near = 0;
            int visible = 0;
            if (ready) for (CommonInfected infected : attackers) {
                // aggressive counts every attacker whatever its distance; for one 10 blocks away,
                // 100 < 225 counts as close but not near, since 100 ≥ 56.25.
                double distance = infected.distanceToSqr(player);
                aggressive++;
                if (distance < CLOSE * CLOSE) close++;
                if (distance < NEAR * NEAR) near++;
                // The range check comes first, so the line-of-sight test is skipped beyond 60
                // blocks.
                if (distance < SIGHT_RANGE * SIGHT_RANGE && player.hasLineOfSight(infected))
                    visible++;
            }

            boolean start = ready && aggressive >= START;
            // While playing, 8 attackers keep it going (8 > 3); while silent, the same 8 do not
            // start it (8 < 15).
            boolean shouldPlay = ready && (start || (state.playing && aggressive > STOP));
            if (shouldPlay) {
                state.playing = true;
                state.quietAt = -1L;
            } else if (!ready) {
                state.playing = false;
                state.quietAt = -1L;
            } else if (state.playing) {
                if (state.quietAt < 0L) state.quietAt = now;
                if (now - state.quietAt >= QUIET_TICKS) state.playing = false;
            }

            Status next = new Status(level.dimension().location(), state.playing,
                    aggressive, visible, close, near, theme);
            // Record equality covers every field, so any count change sends; otherwise a refresh
            // goes out at least every 20 ticks.
            if (!next.equals(state.last) || now - state.lastSent >= 20L) {
                PacketDistributor.sendToPlayer(player, next);
                state.last = next;
                state.lastSent = now;
            }
        }
        // Forgets players who left this level, and removes the level's map once no player remains.
        listeners.keySet().retainAll(present);
        if (listeners.isEmpty()) states.remove(level);
    }

    private HordeMusicDirector() {}

    /**
     * The reader must read fields in the same order the writer writes them; the theme goes over
     * the wire through writeEnum, so reordering HordeTheme constants changes the encoding.
     */
    public record Status(
            ResourceLocation dimension,
            boolean active,
            int aggressive,
            int visible,
            int close,
            int near,
            HordeTheme theme) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(CombatContent.id("horde_music"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeBoolean(value.active);
                    buffer.writeVarInt(value.aggressive);
                    buffer.writeVarInt(value.visible);
                    buffer.writeVarInt(value.close);
                    buffer.writeVarInt(value.near);
                    buffer.writeEnum(value.theme);
                },
                        buffer -> new Status(
                                buffer.readResourceLocation(),
                                buffer.readBoolean(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readEnum(HordeTheme.class)));

        @Override
        public Type<Status> type() {
            return TYPE;
        }
    }

    /** Posted only on the receiving physical client. */
    public static final class Received extends Event {
        public final Status status;

        public Received(Status status) {
            this.status = status;
        }
    }

    /**
     * last starts null, so a player's first update always sends; quietAt of -1 means no quiet
     * period is running.
     */
    private static final class State {
        HordeMusicDirector.Status last;
        boolean playing;
        long quietAt = -1L;
        long lastSent;
    }
}
