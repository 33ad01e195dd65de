/*
 * Stores floating text tips in the level's saved data under "mapTips" and mirrors them to players
 * with Tip packets. create appends an entry with an absolute expiry tick, remove deletes the first
 * entry of the level's dimension at the exact position, and clear empties the list and tells
 * players in every level to clear. sync replaces a player's tips with the unexpired ones of their
 * dimension, on login and on dimension change. Every 20 game ticks, expired entries of the ticking
 * dimension are pruned.
 */
package net.alnolia.left2mine.session;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.map.MapSavedData;

@EventBusSubscriber(modid = "left2mine")
public final class MapTips {
    /**
     * A negative lifetime stores -1 and never expires, 0 stores and sends nothing, and a positive
     * lifetime counts ticks: at game time 500 a lifetime of 100 expires at 600. Any NaN or
     * infinite coordinate makes lengthSqr non-finite.
     */
    public static void create(ServerLevel level, Vec3 position, int lifetime, String text) {
        if (!Double.isFinite(position.lengthSqr()) || text.length() > 2048) throw new IllegalStateException("Tip coordinates must be finite and text at most 2048 characters.");
        if (lifetime == 0) return;
        CompoundTag entry = new CompoundTag();
        entry.putDouble("x", position.x); entry.putDouble("y", position.y); entry.putDouble("z", position.z);
        entry.putString("dimension", level.dimension().location().toString()); entry.putString("text", text);
        entry.putLong("expires", lifetime < 0 ? -1 : level.getGameTime() + lifetime);
        // Hitting the 256 cap throws inside the edit, so the entry is not added and no packet is
        // sent.
        MapSavedData.get(level).edit(t -> { ListTag tips = t.getList("mapTips", Tag.TAG_COMPOUND); if (tips.size() >= 256) throw new IllegalStateException("Remove an existing map tip before adding more (maximum 256)."); tips.add(entry); t.put("mapTips", tips); });
        send(level, new MissionNetwork.Tip(level.dimension().location(), position, lifetime, text, MissionNetwork.Tip.CREATE));
    }
    public static void remove(ServerLevel level, Vec3 position) {
        // Position matching is exact; only the first match in this dimension is removed, and the
        // REMOVE packet goes out even if nothing matched.
        MapSavedData.get(level).edit(t -> { ListTag tips = t.getList("mapTips", Tag.TAG_COMPOUND); for (int i = 0; i < tips.size(); i++) if (dimension(level, tips.getCompound(i)) && point(tips.getCompound(i)).equals(position)) { tips.remove(i); break; } });
        send(level, new MissionNetwork.Tip(level.dimension().location(), position, 0, "", MissionNetwork.Tip.REMOVE));
    }
    public static void clear(ServerLevel level) { MapSavedData.get(level).edit(t -> t.put("mapTips", new ListTag())); for (ServerLevel world : level.getServer().getAllLevels()) send(world, new MissionNetwork.Tip(world.dimension().location(), Vec3.ZERO, 0, "", MissionNetwork.Tip.CLEAR)); }
    private static boolean dimension(ServerLevel level, CompoundTag tip) { return tip.getString("dimension").equals(level.dimension().location().toString()); }
    private static Vec3 point(CompoundTag t) { return new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")); }
    private static void send(ServerLevel level, MissionNetwork.Tip packet) { PacketDistributor.sendToPlayersInDimension(level, packet); }
    // Clears the player's tips, then resends the unexpired ones of the player's dimension.
    public static void sync(ServerPlayer player) {
        ServerLevel level = player.serverLevel(); PacketDistributor.sendToPlayer(player, new MissionNetwork.Tip(level.dimension().location(), Vec3.ZERO, 0, "", MissionNetwork.Tip.CLEAR));
        for (Tag value : MapSavedData.get(level).configuration().getList("mapTips", Tag.TAG_COMPOUND)) {
            CompoundTag tip = (CompoundTag) value; long time = tip.getLong("expires");
            // Remaining lifetime is clamped to int range; a tip expiring at 600, seen at time 550,
            // is sent with 50. A tip whose expiry equals the current time counts as expired, as in
            // tick.
            if (dimension(level, tip) && (time < 0 || time > level.getGameTime())) PacketDistributor.sendToPlayer(player, new MissionNetwork.Tip(level.dimension().location(), point(tip), time < 0 ? -1 : (int) Math.min(Integer.MAX_VALUE, time - level.getGameTime()), tip.getString("text"), MissionNetwork.Tip.CREATE));
        }
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Pruning runs only on ticks divisible by 20, so a stale entry may stay stored for up to
        // 19 ticks; sync already skips it.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) return;
        MapSavedData data = MapSavedData.get(level); if (data.listEmpty("mapTips")) return;
        // Only entries of the ticking level's dimension are pruned, and permanent tips (-1) are
        // kept.
        data.edit(t -> t.getList("mapTips", Tag.TAG_COMPOUND).removeIf(value -> { CompoundTag tip = (CompoundTag) value; return dimension(level, tip) && tip.getLong("expires") >= 0 && tip.getLong("expires") <= level.getGameTime(); }));
    }
    private MapTips() {}
}
