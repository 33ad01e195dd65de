/*
 * Draws each survivor's carried items attached to the animated body part, leaving out empty stacks
 * and any item type currently held in either hand. The local player's list is read live from
 * CarriedEquipment.items. Other players' lists come from a static UUID map filled by
 * CarriedEquipment.Updated events whose dimension matches the current client level. The map is
 * emptied when the client level object changes or on logout, and a player's entry is dropped when
 * that entity leaves a client-side level. Each drawn stack is also reported to two verification
 * hooks.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.alnolia.left2mine.combat.CarriedEquipment;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;

/**
 * Renders a survivor's carried equipment attached to the body, skipping items
 * already held in either hand. Remote survivors use the latest snapshot
 * received for the current dimension.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CarriedEquipmentLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Latest carried list per remote player UUID, valid only for the level held in the field
     * below.
     */
    private static final Map<UUID, List<ItemStack>> equipment = new HashMap<>();
    private static ClientLevel level;

    public CarriedEquipmentLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Compares by object identity, so any new client level object drops every stored snapshot,
     * since they were received for the previous level.
     */
    private static void checkLevel() {
        if (level != Minecraft.getInstance().level) {
            equipment.clear();
            level = Minecraft.getInstance().level;
        }
    }

    @SubscribeEvent
    public static void updated(CarriedEquipment.Updated event) {
        checkLevel();
        // Snapshots for another dimension, or arriving while no level is loaded, are discarded
        // rather than stored.
        CarriedEquipment.Snapshot snapshot = event.snapshot;
        // Compare by dimension key rather than level identity.
        if (level != null && level.dimension().location().equals(snapshot.dimension())) {
            equipment.put(snapshot.player(), snapshot.items());
        }
    }
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        equipment.clear();
        level = null;
    }

    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        // Only client-side departures remove an entry; server-side leave events are ignored.
        if (event.getLevel().isClientSide()) equipment.remove(event.getEntity().getUUID());
    }


    /**
     * Returns an empty list for dead, spectating or invisible survivors. Hand items are compared
     * by item type, so a carried stack is hidden whenever the same item sits in the main hand or
     * offhand, even if the two stacks differ.
     */
    static List<ItemStack> visible(LivingEntity survivor) {
        checkLevel();
        if (!survivor.isAlive() || survivor.isSpectator() || survivor.isInvisible()) return List.of();
        List<ItemStack> items = survivor == Minecraft.getInstance().player
                ? CarriedEquipment.items(survivor) : equipment.getOrDefault(survivor.getUUID(), List.of());
        return items.stream().filter(stack -> !stack.isEmpty()
                && !stack.is(survivor.getMainHandItem().getItem())
                && !stack.is(survivor.getOffhandItem().getItem())).toList();
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float amount, float partial, float age, float yaw, float pitch) {
        // Passes the parent model's body so carried items follow its animation.
        renderCarried(pose, buffers, light, player, getParentModel().body);
    }

    static void renderCarried(PoseStack pose, MultiBufferSource buffers, int light, LivingEntity survivor,
                              ModelPart body) {
        List<ItemStack> carried = visible(survivor);
        pose.pushPose();
        // Attach to the animated body part so accessories follow its pose.
        body.translateAndRotate(pose);
        for (ItemStack stack : carried) {
            // Dual pistols are drawn twice; the second copy negates the x scale so it appears
            // mirrored.
            int copies = GunItem.spec(stack) == WeaponSpec.DUAL_PISTOL ? 2 : 1;
                for (int copy = 0; copy < copies; copy++) {
                    pose.pushPose();
                    // In body space, each item is moved up by 0.25 (negative y), turned 180
                    // degrees about Y, and scaled to 0.625 with y and z negated.
                    pose.translate(0, -0.25, 0);
                    pose.mulPose(Axis.YP.rotationDegrees(180));
                    pose.scale(copy == 0 ? 0.625F : -0.625F, -0.625F, -0.625F);
                    // Uses the HEAD display transform and the entity id as the render seed.
                    Minecraft.getInstance().getItemRenderer().renderStatic(survivor, stack, ItemDisplayContext.HEAD,
                            false, pose, buffers, survivor.level(), light, OverlayTexture.NO_OVERLAY, survivor.getId());
                    pose.popPose();
                }
            // The hooks run once per stack, not once per mirrored copy; the equipment hook only
            // receives client players.
            if (survivor instanceof AbstractClientPlayer local) {
                EquipmentVerification.rendered(local, stack);
            }
            SupplyCarryVerification.rendered(survivor, stack);
        }
        // Balances the pushPose made before the body transform.
        pose.popPose();
    }
}
