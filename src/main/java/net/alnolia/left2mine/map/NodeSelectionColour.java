/*
 * Recomputes each server player's colour every tick and pairs it with the player's current
 * dimension. A packet goes out only when that pair differs from the last one sent to that player,
 * so a dimension change alone also triggers a send. The client applies an update only while it is
 * in the same dimension, storing the colour in its player's persistent data under CLIENT_COLOUR.
 */
package net.alnolia.left2mine.map;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends each player's node selection colour to their client whenever it changes. */
@EventBusSubscriber(modid = "left2mine")
public final class NodeSelectionColour {
    public static final String CLIENT_COLOUR = "left2mineSelectionColour";

    /**
     * Record equality covers both fields, which the tick handler relies on to detect changes.
     */
    public record Update(ResourceLocation dimension, int colour) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Update> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("left2mine", "node_selection_colour"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeInt(value.colour);
                },
                buffer -> new Update(buffer.readResourceLocation(), buffer.readInt()));

        @Override
        public CustomPacketPayload.Type<Update> type() {
            return TYPE;
        }
    }

    /**
     * Weak keys let entries go with their player objects; a new ServerPlayer has no entry, so its
     * first tick always sends.
     */
    private static final Map<ServerPlayer, Update> sent = new WeakHashMap<>();

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Update update = new Update(player.level().dimension().location(),
                NodeLinkerItem.selectionColour(player));
        if (!update.equals(sent.get(player))) {
            PacketDistributor.sendToPlayer(player, update);
            sent.put(player, update);
        }
    }

    @EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(Update.TYPE, Update.CODEC, (Update update, IPayloadContext context) -> {
                // Runs the store on the client's main thread rather than the network thread.
                context.enqueueWork(() -> {
                    // Drops an update sent for a dimension the client has already left.
                    if (context.player().level().dimension().location().equals(update.dimension)) {
                        context.player().getPersistentData().putInt(CLIENT_COLOUR, update.colour);
                    }
                });
            });
        }
    }
}
