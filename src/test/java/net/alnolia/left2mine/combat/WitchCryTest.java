/*
 * A player joins with a Connection that keeps only the suffix of each special-sound cue sent to
 * it. A witch is placed 30 blocks away, has her anger set through a save-data round trip, and is
 * asked for her ambient sound once. The received cues must be exactly "cry", with nothing else.
 */
package net.alnolia.left2mine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.alnolia.left2mine.TestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WitchCryTest {
    @Test
    void anIdleWitchAtTheAgitationThresholdStillCries() {
        try (TestServer test = TestServer.fresh("witch-cry")) {
            List<String> cues = new ArrayList<>();
            ServerPlayer player = test.join("Hero", new Connection() {
                @Override
                public void send(Packet<?> packet) {
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof SpecialSoundNetwork.Cue cue) cues.add(cue.suffix());
                }
            });
            ServerLevel level = test.overworld();
            SpecialInfected witch = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(level);
            // The witch is placed 30 blocks along +Z from the player.
            witch.setPos(player.position().add(0, 0, 30));
            CompoundTag tag = new CompoundTag();
            // Her full save data is written first, so reading it back changes only AngerLevel and
            // leaves every other value as it was.
            witch.addAdditionalSaveData(tag);
            // Anger 600 is not yet above the agitation threshold: her own idle loop stays quiet.
            tag.putInt("AngerLevel", 600);
            witch.readAdditionalSaveData(tag);
            level.addFreshEntity(witch);
            witch.playAmbientSound();
            // The list must hold exactly one cue, so no other special sound reached this player.
            assertEquals(List.of("cry"), cues);
        }
    }
}
