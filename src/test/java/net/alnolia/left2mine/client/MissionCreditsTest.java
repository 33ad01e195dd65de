package net.alnolia.left2mine.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.alnolia.left2mine.TestServer;
import net.alnolia.left2mine.session.MissionNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MissionCreditsTest {
    @Test
    void missionResultsOpenTheCreditsUntilTheVoteClosesThem() {
        // The client start loads every client subscriber; a listener on the wrong bus fails it.
        Minecraft mc = TestServer.client("credits");
        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        UUID id = UUID.randomUUID();
        CompoundTag result = new CompoundTag();
        result.putUUID("id", id);
        result.putLong("duration", 20L * 3_725L);
        result.putInt("difficulty", 3);
        CompoundTag zoey = new CompoundTag();
        zoey.putString("name", "Zoey");
        zoey.putBoolean("deceased", true);
        CompoundTag stats = new CompoundTag();
        stats.putInt("commonKilled", 12);
        zoey.put("stats", stats);
        ListTag players = new ListTag();
        players.add(zoey);
        result.put("players", players);

        PacketDistributor.sendToPlayer(player, new MissionNetwork.Results(result));
        MissionCreditsScreen credits = assertInstanceOf(MissionCreditsScreen.class, mc.screen);
        assertTrue(credits.lines.containsAll(List.of("Zoey[S]Deceased", "Total Mission Time[S]1:02:05", "Difficulty[S]Hard",
                "Common Infected Killed[S]12 - Zoey", "Deaths[S]0", "In Memory Of", "[C]Zoey")), credits.lines::toString);
        // The same results again (as sent on login) leave the running credits; the server's closing tally ends them.
        PacketDistributor.sendToPlayer(player, new MissionNetwork.Results(result));
        assertSame(credits, mc.screen);
        PacketDistributor.sendToPlayer(player, new MissionNetwork.Votes(id, 1, 1, true));
        assertNull(mc.screen);
    }
}
