// Stand-in for Minecraft AbstractClientPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(final ClientLevel clientLevel, final GameProfile gameProfile) {
        // Starts at the origin facing yaw 0, while the game's constructor uses the level's shared
        // spawn position and angle.
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }

    // Only the local player's game mode is known on this client (there is no player list sync).
    private GameType gameMode() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player == this && minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() : null;
    }

    @Override
    public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(getUUID()); }

    /**
     * Leaves out the game's narrowing of the view while a bow is drawn or a spyglass is used.
     */
    public float getFieldOfViewModifier() {
        float modifier = getAbilities().flying ? 1.1F : 1.0F;
        final float walkingSpeed = (float) getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        modifier *= ((float) getAttributeValue(Attributes.MOVEMENT_SPEED) / walkingSpeed + 1.0F) / 2.0F;
        if (walkingSpeed == 0.0F || Float.isNaN(modifier) || Float.isInfinite(modifier)) modifier = 1.0F;
        return NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(this, modifier)).getNewFovModifier();
    }
}
