// Stand-in for Minecraft LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The player this client drives: it moves itself (the server takes its position) and tells the server what it does. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input = new Input();
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;
    private double xLast;
    private double yLast;
    private double zLast;
    private float yRotLast;
    private float xRotLast;
    private boolean lastOnGround;
    private int positionReminder;
    private boolean wasShiftKeyDown;
    private boolean wasSprinting;
    private boolean flashOnSetHealth;

    public LocalPlayer(final Minecraft minecraft, final ClientLevel clientLevel, final ClientPacketListener connection) {
        super(clientLevel, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isControlledByLocalInstance() { return true; }

    @Override
    public boolean isEffectiveAi() { return true; }

    /** The movement input of this tick (listeners may change it), then the player's own movement. */
    @Override
    public void aiStep() {
        // Key state is not read into the input here, and the game's slowdown for sneaking or using
        // an item, its sprint rules and its flight toggling are left out.
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        super.aiStep();
    }

    @Override
    protected void serverAiStep() {
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
    }

    public boolean drop(final boolean fullStack) {
        final ItemStack selected = getInventory().getSelected();
        final ItemStack removed = selected.isEmpty() ? ItemStack.EMPTY : selected.split(fullStack ? selected.getCount() : 1);
        connection.send(new ServerboundPlayerActionPacket(fullStack ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.ZERO, Direction.DOWN));
        return !removed.isEmpty();
    }

    @Override
    public void swing(final InteractionHand hand) {
        super.swing(hand);
        connection.send(new ServerboundSwingPacket(hand));
    }

    /** The health the server sent; a drop shows as a hurt (the first value just sets it). */
    public void hurtTo(final float health) {
        if (!flashOnSetHealth) {
            setHealth(health);
            flashOnSetHealth = true;
            return;
        }
        final float lost = getHealth() - health;
        setHealth(health);
        if (lost > 0.0F) {
            lastHurt = lost;
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        } else if (lost < 0.0F) {
            invulnerableTime = 10;
        }
    }

    /** Asks the server to respawn this dead player. */
    public void respawn() {
        connection.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    @Override
    public void tick() {
        super.tick();
        // Unlike the game, this reports the position even while riding, with no vehicle move or
        // steering packets.
        sendPosition();
        yBobO = yBob;
        xBobO = xBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
    }

    // What the server takes from this client each tick: sneaking and sprinting, then where the player is and looks.
    private void sendPosition() {
        if (isSprinting() != wasSprinting) {
            connection.send(new ServerboundPlayerCommandPacket(this, isSprinting() ? ServerboundPlayerCommandPacket.Action.START_SPRINTING
                    : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
            wasSprinting = isSprinting();
        }
        if (isShiftKeyDown() != wasShiftKeyDown) {
            connection.send(new ServerboundPlayerCommandPacket(this, isShiftKeyDown() ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY
                    : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
            wasShiftKeyDown = isShiftKeyDown();
        }
        final double dx = getX() - xLast, dy = getY() - yLast, dz = getZ() - zLast;
        positionReminder++;
        final boolean moved = dx * dx + dy * dy + dz * dz > 4.0E-8 || positionReminder >= 20;
        final boolean rotated = getYRot() != yRotLast || getXRot() != xRotLast;
        if (!moved && !rotated && onGround() == lastOnGround) return;
        // Always sends the full position-and-rotation packet, whereas the game sends
        // position-only, rotation-only or on-ground-only packets when only those changed.
        connection.send(new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround()));
        if (moved) {
            xLast = getX();
            yLast = getY();
            zLast = getZ();
            positionReminder = 0;
        }
        yRotLast = getYRot();
        xRotLast = getXRot();
        lastOnGround = onGround();
    }
}
