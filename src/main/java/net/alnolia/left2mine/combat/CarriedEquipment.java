/*
 * Mirrors which of a survivor's first five slots hold mod equipment, so clients can draw it on the
 * model. Each server-player tick calls `sync`, which rebuilds the five display items and compares
 * them with the last list kept in a weak map. Only when something changed does it store the new
 * list and send a `Snapshot` to trackers and the entity itself. A player who starts tracking a
 * survivor gets a full snapshot at once, because the change check would not resend an unchanged
 * list. Logout and dimension change drop the stored list so the next tick resends. Clients get
 * each snapshot as an `Updated` event on their main thread.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.survival.HealingItem;

/**
 * Syncs the equipment a survivor carries in its first five slots to every
 * tracking player via a snapshot payload, so it can be shown on the model.
 */
@EventBusSubscriber(modid = "left2mine")
public final class CarriedEquipment
{
    /** Registers the client-bound snapshot payload. */
    public static void register(RegisterPayloadHandlersEvent event)
    {
        // Clients receive each snapshot on the main thread as an `Updated` event. The "1" version
        // must match on both sides.
        event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Updated(p))));
    }

    /** The display items of one survivor, empty where the slot should not render. */
    public static List<ItemStack> items(LivingEntity player)
    {
        // Each slot becomes its item's default instance, which drops count and components. This
        // happens only if the item is one of the five equipment classes and the entity is alive
        // and not spectating; otherwise the slot is `EMPTY`. For example, a dead survivor yields
        // five `EMPTY` stacks. The list always has exactly five entries, which the codec relies on
        // because it writes no length.
        var result = new ArrayList<ItemStack>(5);
        for (int slot = 0; slot < 5; slot++)
        {
            ItemStack stack = SurvivorActor.item(player, slot);
            boolean equipment = stack.getItem() instanceof ChainsawItem
                    || stack.getItem() instanceof MeleeItem
                    || stack.getItem() instanceof GunItem
                    || stack.getItem() instanceof GrenadeItem
                    || stack.getItem() instanceof HealingItem;
            result.add(equipment && player.isAlive() && !player.isSpectator()
                    ? stack.getItem().getDefaultInstance() : ItemStack.EMPTY);
        }
        // The immutable copy is what gets stored in `previous`, so later code cannot alter the
        // remembered loadout.
        return List.copyOf(result);
    }

    private static Snapshot snapshot(LivingEntity player, List<ItemStack> items)
    {
        return new Snapshot(player.level().dimension().location(), player.getUUID(), items);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        sync(player);
    }

    /** Broadcasts the slots to trackers and the entity itself when they changed. */
    public static void sync(LivingEntity player)
    {
        List<ItemStack> items = items(player);
        List<ItemStack> old = previous.get(player);
        boolean changed = old == null;
        // A first sync (no stored list) always sends. Otherwise only the item type is compared,
        // which is enough because `items` already reduced every slot to a default instance.
        for (int i = 0; !changed && i < 5; i++) changed = !ItemStack.isSameItem(items.get(i), old.get(i));
        if (!changed) return;
        // The new list is stored before sending, so the next tick compares against what clients
        // were just told.
        previous.put(player, items);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player, items));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event)
    {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        // Only survivors are sent, and only to the new viewer. The tick path syncs every
        // `ServerPlayer` without this check.
        if (!(event.getTarget() instanceof LivingEntity player) || !SurvivorActor.is(player)) return;
        PacketDistributor.sendToPlayer(viewer, snapshot(player, items(player)));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Dropping the entry makes the next `sync` see no stored list and send a full snapshot.
        previous.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // After a dimension change, the next tick resends because no stored list remains. The
        // snapshot then carries the new dimension id.
        previous.remove(event.getEntity());
    }

    /** The last synced loadout per entity, weak so removed entities get collected. */
    private static final Map<LivingEntity, List<ItemStack>> previous = new WeakHashMap<>();

    private CarriedEquipment() {}

    public record Snapshot(ResourceLocation dimension, UUID player, List<ItemStack> items) implements CustomPacketPayload
    {
        public static final Type<Snapshot> TYPE = new Type<>(CombatContent.id("carried_equipment"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeResourceLocation(p.dimension);
                    b.writeUUID(p.player);
                    // No count is written; the decoder reads exactly five stacks. The optional
                    // codec lets `EMPTY` slots pass through.
                    for (ItemStack item : p.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(b, item);
                },
                b ->
                {
                    ResourceLocation dimension = b.readResourceLocation();
                    UUID player = b.readUUID();
                    var items = new ArrayList<ItemStack>(5);
                    for (int i = 0; i < 5; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(b));
                    return new Snapshot(dimension, player, List.copyOf(items));
                });

        @Override
        public Type<Snapshot> type() { return TYPE; }
    }

    /** Client-side bus event carrying a received {@linkplain Snapshot snapshot}. */
    public static final class Updated extends Event
    {
        public final Snapshot snapshot;
        public Updated(Snapshot snapshot) { this.snapshot = snapshot; }
    }
}
