/*
 * Carries session music state changes from server to clients. The server wraps the level's
 * dimension id and a Kind in a Cue and sends it to players in that dimension. On the client, the
 * registered handler re-posts each Cue as a Received event on the NeoForge bus. register has to
 * run during payload registration, or the Cue type has no codec or handler.
 */
package net.alnolia.left2mine.session;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.alnolia.left2mine.combat.CombatContent;

public final class SessionMusic {
    public record Cue(ResourceLocation dimension, Kind kind) implements CustomPacketPayload {
        public static final Type<Cue> TYPE = new Type<>(CombatContent.id("session_music"));
        /**
         * The field order has to match on both sides: the location first, then the enum. writeEnum
         * sends the constant's ordinal, so reordering Kind changes what each number means.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeResourceLocation(p.dimension);
                    b.writeEnum(p.kind);
                },
                b -> new Cue(b.readResourceLocation(), b.readEnum(Kind.class)));

        @Override
        public Type<Cue> type() {
            return TYPE;
        }
    }

    public enum Kind { STOP, START, SAFEROOM, HORDE, PANIC }

    /**
     * Posted on the game bus when a cue arrives on the client.
     */
    public static final class Received extends Event {
        public final Cue cue;

        public Received(Cue cue) {
            this.cue = cue;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version is "1". enqueueWork posts the event on the client main thread
        // instead of the network thread.
        event.registrar("1").playToClient(Cue.TYPE, Cue.CODEC, (cue, ctx) ->
                ctx.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(cue))));
    }

    /** Broadcast a session-music state change to all players in the given dimension. */
    public static void send(ServerLevel level, Kind kind) {
        // HORDE and PANIC leave the horde director's state untouched.
        if (kind == Kind.STOP || kind == Kind.START || kind == Kind.SAFEROOM) {
            HordeMusicDirector.reset(level); // stop, start and saferoom cues reset the horde music director
        }
        PacketDistributor.sendToPlayersInDimension(level, new Cue(level.dimension().location(), kind));
    }

    private SessionMusic() {}
}
