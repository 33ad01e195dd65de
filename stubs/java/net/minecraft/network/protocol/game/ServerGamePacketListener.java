// Stand-in for Minecraft ServerGamePacketListener: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handleAnimate(ServerboundSwingPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleChat(ServerboundChatPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);

    void handleClientCommand(ServerboundClientCommandPacket packet);
}
