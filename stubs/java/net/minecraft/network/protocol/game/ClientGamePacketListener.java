// Stand-in for Minecraft ClientGamePacketListener: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * Declares only some of the game's client handlers; the game's own interface has many more, such
 * as those for commands and scoreboards.
 */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleChangeDifficulty(ClientboundChangeDifficultyPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleSetHealth(ClientboundSetHealthPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleRotateMob(ClientboundRotateHeadPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetEquipment(ClientboundSetEquipmentPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleDamageEvent(ClientboundDamageEventPacket packet);

    void handleAnimate(ClientboundAnimatePacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleSoundEntityEvent(ClientboundSoundEntityPacket packet);

    void handleStopSoundEvent(ClientboundStopSoundPacket packet);

    void handleParticleEvent(ClientboundLevelParticlesPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handlePlayerChat(ClientboundPlayerChatPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);
}
