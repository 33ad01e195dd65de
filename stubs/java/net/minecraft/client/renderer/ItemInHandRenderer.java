// Stand-in for Minecraft ItemInHandRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The first-person hands. Each hand gets RenderHandEvent; unless it is cancelled the held item gets its
 * extensions' hand transform and goes through the item renderer. The arm itself and vanilla's swing and
 * equip poses are drawings and are left out.
 */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    private float mainHandHeight;
    private float oMainHandHeight;
    private float offHandHeight;
    private float oOffHandHeight;
    private int lastSelectedSlot = -1;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
            ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        itemRenderer.renderStatic(entity, stack, context, leftHand, pose, buffers, entity.level(), light,
                OverlayTexture.NO_OVERLAY, entity.getId() + context.ordinal());
    }

    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers,
            LocalPlayer player, int light) {
        final float attack = player.getAttackAnim(partialTick);
        final InteractionHand swingingHand = player.swingingArm != null ? player.swingingArm : InteractionHand.MAIN_HAND;
        final float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        // Both hands always get their turn here, whereas the game skips one while the other draws
        // a bow or holds a loaded crossbow, and tilts the hands by the player's bob angles.
        for (InteractionHand hand : InteractionHand.values()) {
            final boolean main = hand == InteractionHand.MAIN_HAND;
            final float swing = swingingHand == hand ? attack : 0.0F;
            final float equip = 1.0F - (main ? Mth.lerp(partialTick, oMainHandHeight, mainHandHeight)
                    : Mth.lerp(partialTick, oOffHandHeight, offHandHeight));
            final ItemStack stack = main ? mainHandItem : offHandItem;
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick, pitch, swing, equip, stack))
                    .isCanceled()) {
                continue;
            }
            renderArmWithItem(player, partialTick, hand, swing, stack, equip, pose, buffers, light);
        }
        buffers.endBatch();
    }

    private void renderArmWithItem(LocalPlayer player, float partialTick, InteractionHand hand, float swing, ItemStack stack,
            float equip, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        final HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        final boolean right = arm == HumanoidArm.RIGHT;
        pose.pushPose();
        IClientItemExtensions.of(stack).applyForgeHandTransform(pose, player, arm, stack, partialTick, equip, swing);
        renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, buffers, light);
        pose.popPose();
    }

    /** Each tick the shown items follow the held ones: a changed item lowers the hand, then rises as the new one. */
    public void tick() {
        oMainHandHeight = mainHandHeight;
        oOffHandHeight = offHandHeight;
        final LocalPlayer player = minecraft.player;
        if (player == null) return;
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        if (ItemStack.matches(mainHandItem, main)) mainHandItem = main;
        if (ItemStack.matches(offHandItem, off)) offHandItem = off;
        final boolean reequipMain = reequips(mainHandItem, main, player.getInventory().selected);
        final boolean reequipOff = reequips(offHandItem, off, -1);
        if (!reequipMain && mainHandItem != main) mainHandItem = main;
        if (!reequipOff && offHandItem != off) offHandItem = off;
        // The main hand's target height is always 1 here, whereas the game uses the cube of the
        // attack strength so the hand dips after a swing, and it lowers both hands while they are
        // busy, as when riding a boat.
        mainHandHeight += Mth.clamp((reequipMain ? 0.0F : 1.0F) - mainHandHeight, -0.4F, 0.4F);
        offHandHeight += Mth.clamp((reequipOff ? 0.0F : 1.0F) - offHandHeight, -0.4F, 0.4F);
        if (mainHandHeight < 0.1F) mainHandItem = main;
        if (offHandHeight < 0.1F) offHandItem = off;
    }

    // As NeoForge decides it: a stack appearing or going re-equips, otherwise the item says (told of a slot change).
    private boolean reequips(ItemStack from, ItemStack to, int slot) {
        if (from.isEmpty() && to.isEmpty()) return false;
        if (from.isEmpty() || to.isEmpty()) return true;
        boolean slotChanged = false;
        if (slot != -1) {
            slotChanged = slot != lastSelectedSlot;
            lastSelectedSlot = slot;
        }
        return from.getItem().shouldCauseReequipAnimation(from, to, slotChanged);
    }

    public void itemUsed(InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) mainHandHeight = 0;
        else offHandHeight = 0;
    }
}
