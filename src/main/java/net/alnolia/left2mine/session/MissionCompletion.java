/*
 * Ends a running campaign and then runs a credits vote whose state is kept in the map's saved
 * configuration tag. win takes a stats snapshot, stops the session, heals non-creative players,
 * stores the result and the set of viewers, and sends the result to every player. Viewers answer
 * with CreditAction packets, which action records as votes or finishes. update recounts and
 * broadcasts the tally and clears creditsActive once the credits close. update runs after each
 * recorded change, every 20 game ticks on the overworld, and when a viewer who has not finished
 * logs back in; cancel closes the credits without counting.
 */
package net.alnolia.left2mine.session;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.map.MapSavedData;

@EventBusSubscriber(modid = "left2mine")
public final class MissionCompletion {
    /**
     * Refuses with IllegalStateException unless a non-survival game is in progress;
     * MissionCommands.execute shows that message to the command sender.
     */
    public static void win(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame() || data.configuration().getBoolean("survivalInGame")) {
            throw new IllegalStateException("A campaign must be running to use /left2mine win.");
        }
        CompoundTag result = MissionStats.snapshot(level);
        GameSessions.stop(level);
        // Viewers are keyed by UUID string and include every player in the level at this moment,
        // creative players too, though only non-creative players are healed.
        CompoundTag viewers = new CompoundTag();
        for (ServerPlayer player : level.players()) {
            viewers.putBoolean(player.getUUID().toString(), true);
            if (!player.isCreative()) {
                player.setHealth(player.getMaxHealth());
                player.clearFire();
                player.fallDistance = 0.0F;
            }
        }
        // Votes and finishes are reset to empty tags so entries from an earlier credits round
        // don't count. creditsStarted is the start point for update's 12000-tick timeout.
        data.edit(t -> {
            t.put("lastMissionResult", result);
            t.putBoolean("creditsActive", true);
            t.put("creditViewers", viewers);
            t.put("creditVotes", new CompoundTag());
            t.put("creditFinished", new CompoundTag());
            t.putLong("creditsStarted", level.getGameTime());
        });
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, new MissionNetwork.Results(result));
        }
        // Sends the first tally right away; with no players present the viewer list is empty, so
        // the credits close in this same call.
        update(level);
    }

    /* Records a vote or finish from a credits viewer, only for the current mission result. */
    public static void action(ServerPlayer player, MissionNetwork.CreditAction action) {
        // A packet is dropped unless credits are active, its id matches the id stored in the
        // current result, the sender was recorded as a viewer, and the sender is in the overworld.
        // An answer to an earlier mission therefore fails the id check.
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        CompoundTag t = data.configuration();
        if (!t.getBoolean("creditsActive")
                || !t.getCompound("lastMissionResult").hasUUID("id")
                || !action.id().equals(t.getCompound("lastMissionResult").getUUID("id"))
                || !t.getCompound("creditViewers").getBoolean(player.getUUID().toString())
                || level != player.server.overworld()) {
            return;
        }
        // A finish removes the player from update's viewer count. For example, with 3 viewers and
        // 1 vote, a non-voter who finishes leaves 2 viewers and 1 vote.
        String field = action.finished() ? "creditFinished" : "creditVotes";
        // A repeated vote or finish returns here, so it neither writes again nor triggers another
        // update.
        if (t.getCompound(field).getBoolean(player.getUUID().toString())) {
            return;
        }
        // win created this compound, so getCompound returns the stored tag and the put goes into
        // saved data.
        data.edit(root -> root.getCompound(field).putBoolean(player.getUUID().toString(), true));
        update(level);
    }

    public static void cancel(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        CompoundTag t = data.configuration();
        if (!t.getBoolean("creditsActive") || !t.getCompound("lastMissionResult").hasUUID("id")) return;
        // The packet carries 0 votes, 0 voters and close set to true. It goes to every player in
        // the level, not only viewers, and update is not called.
        MissionNetwork.Votes packet = new MissionNetwork.Votes(t.getCompound("lastMissionResult").getUUID("id"),
                0, 0, true);
        level.players().forEach(p -> PacketDistributor.sendToPlayer(p, packet));
        data.edit(root -> root.putBoolean("creditsActive", false));
    }

    /* Credits close once no viewers remain, every remaining viewer has voted, or 12000 ticks have passed. */
    private static void update(ServerLevel level) {
        // For example, with 4 viewers online, one finished and 2 of the other 3 voted, votes is 2
        // and the size is 3, so the credits stay open until the third votes or 12000 ticks pass.
        MapSavedData data = MapSavedData.get(level);
        CompoundTag t = data.configuration();
        if (!t.getBoolean("creditsActive")) return;
        List<ServerPlayer> viewers = level.players().stream().filter(p ->
                t.getCompound("creditViewers").getBoolean(p.getUUID().toString())
                        && !p.hasDisconnected()
                        && !t.getCompound("creditFinished").getBoolean(p.getUUID().toString())
        ).toList();
        int votes = (int) viewers.stream().filter(p ->
                t.getCompound("creditVotes").getBoolean(p.getUUID().toString())).count();
        boolean close = viewers.isEmpty() || votes == viewers.size()
                || level.getGameTime() - t.getLong("creditsStarted") >= 12_000L;
        MissionNetwork.Votes packet = new MissionNetwork.Votes(t.getCompound("lastMissionResult").getUUID("id"),
                votes, viewers.size(), close);
        // The tally goes to all recorded viewers still in the level, including those who finished.
        // Once close is true the flag is cleared, so later calls stop at the creditsActive check.
        level.players().stream().filter(p -> t.getCompound("creditViewers").getBoolean(p.getUUID().toString()))
                .forEach(p -> PacketDistributor.sendToPlayer(p, packet));
        if (close) data.edit(root -> root.putBoolean("creditsActive", false));
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Only the overworld is checked, every 20 ticks, so closing by timeout can happen up to 19
        // ticks after the 12000-tick mark.
        if (event.getLevel() instanceof ServerLevel level && level == level.getServer().overworld()
                && level.getGameTime() % 20L == 0L) update(level);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag t = MapSavedData.get(player.serverLevel()).configuration();
        // A returning viewer who has not finished gets the stored result again, and update then
        // sends a fresh tally that counts them.
        if (t.getBoolean("creditsActive") && t.getCompound("creditViewers").getBoolean(player.getUUID().toString())
                && !t.getCompound("creditFinished").getBoolean(player.getUUID().toString())) {
            PacketDistributor.sendToPlayer(player, new MissionNetwork.Results(t.getCompound("lastMissionResult")));
            update(player.serverLevel());
        }
    }

    private MissionCompletion() {}
}
