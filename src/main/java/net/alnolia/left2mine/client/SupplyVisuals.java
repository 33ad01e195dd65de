/*
 * Drives the first-person view of supply items (pills, pipe bomb, molotov, bile bomb, first aid)
 * on the client. It replaces vanilla hand rendering with animated arms and the item, both posed
 * from sampled motion clips. Shared static state tracks the level, player, held item, slot, equip
 * time and one playing action. context() resyncs that state before every tick, event, input and
 * frame. Actions come from local predictions and from server motions, and a server echo close in
 * time to a local prediction is dropped.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.SupplyActions;
import net.alnolia.left2mine.combat.SupplyMotionNetwork;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SupplyVisuals {
    /**
     * Motion clips keyed by item registry path; the bile bomb has no entry and borrows the molotov
     * clips through asset().
     */
    private static final Map<String, GunMotion.Asset> ASSETS = Map.of(
    "pills", PillsMotionData.create(),
    "pipebomb", PipebombMotionData.create(),
    "molotov", MolotovMotionData.create(),
    "firstaid", FirstaidMotionData.create());

    /**
     * One running action: the stack it began with, the slot it belongs to, and its start time on
     * the animation clock, in ticks.
     */
    private record Playing(ItemStack stack, int slot, SupplyMotionNetwork.Action action, double start) {}

    private static ClientLevel level;
    private static LocalPlayer owner;
    private static Item held;
    /**
     * -1 means no slot recorded yet, so the first real selection always counts as a change.
     */
    private static int slot = -1;
    /**
     * Clock time of the last item or slot change; the draw clip plays from here.
     */
    private static double equippedAt;
    private static Playing playing;
    /**
     * Used only when the left2mine.handPositionsOnly system property is true; they force a clip
     * and a millisecond position in hand().
     */
    static String previewClip;
    static double previewMs;

    private SupplyVisuals() {}

    static void warm() {
        // Calling any static method loads the class and builds ASSETS; size() is just a cheap
        // read.
        ASSETS.size();
    }

    private static GunMotion.Asset asset(Item item) {
        return ASSETS.get(item == CombatContent.BILE_BOMB.get() ? "molotov" : BuiltInRegistries.ITEM.getKey(item).getPath());
    }

    private static double time(float partial) {
        return ClientAnimationClock.time(level, partial);
    }

    /**
     * Action lengths in clock ticks. CANCEL lasts 0, so context() drops it as soon as any time has
     * passed.
     */
    private static double duration(Playing p) {
        return switch (p.action) {
        case USE -> 10.0;
        case THROW -> SupplyActions.THROW_TICKS;
        case SHOVE -> 14.0;
        case CANCEL -> 0.0;
        };
    }

    private static void context() {
        Minecraft mc = Minecraft.getInstance();
        // A new level or player makes every cached value stale, so all of it is reset.
        if (level != mc.level || owner != mc.player) {
            level = mc.level;
            owner = mc.player;
            held = null;
            slot = -1;
            playing = null;
        }
        if (owner == null)
            return;

        ItemStack stack = owner.getMainHandItem();
        int selected = owner.getInventory().selected;
        // The action stops on a slot change, lock, death or timeout, or when the hand holds some
        // other item. An empty hand alone does not stop it.
        if (playing != null && (selected != playing.slot || SurvivorState.locked(owner) || !owner.isAlive() || time(0.0F) - playing.start > duration(playing) || !stack.isEmpty() && !stack.is(playing.stack.getItem())))
            playing = null;
        // When the last pill or grenade is used or thrown, the hand goes empty mid-animation.
        // Returning keeps held and slot so the clip finishes; otherwise held would become null and
        // the animation would vanish.
        if (stack.isEmpty() && playing != null && (playing.action == SupplyMotionNetwork.Action.USE || playing.action == SupplyMotionNetwork.Action.THROW))
            return;
        Item next = SupplyActions.supported(stack) ? stack.getItem() : null;
        // Any change of supported item or slot restarts the draw clip and drops the running
        // action.
        if (next != held || slot != selected) {
            held = next;
            slot = selected;
            equippedAt = time(0.0F);
            playing = null;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
    }

    @SubscribeEvent
    public static void predicted(SupplyMotionNetwork.Predicted event) {
        context();
        if (owner == null || held == null || SurvivorState.locked(owner))
            return;
        // Repeating the same action while it still runs does not restart it.
        if (playing != null && playing.action == event.action && time(0.0F) - playing.start < duration(playing))
            return;
        playing = new Playing(owner.getMainHandItem().copy(), owner.getInventory().selected, event.action, time(0.0F));
    }

    @SubscribeEvent
    public static void received(SupplyMotionNetwork.Received event) {
        context();
        SupplyMotionNetwork.Motion p = event.motion;
        // Only motions for this player, in this dimension and in the selected slot apply.
        if (owner == null || p.entity() != owner.getId() || !level.dimension().location().equals(p.dimension()) || p.slot() != owner.getInventory().selected)
            return;
        if (p.action() == SupplyMotionNetwork.Action.CANCEL) {
            // A cancel clears the clip only if it names the item that is playing.
            if (playing != null && BuiltInRegistries.ITEM.getKey(playing.stack.getItem()).equals(p.item()))
                playing = null;
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(p.item());
        ItemStack actual = owner.getMainHandItem();
        // An empty hand is accepted because the server may report an action that used up the last
        // item.
        if (!SupplyActions.supported(item.getDefaultInstance()) || !actual.isEmpty() && !actual.is(item) || SurvivorState.locked(owner))
            return;
        // Ignore the server echo of a motion that was already predicted locally
        if (playing != null && playing.action == p.action() && playing.stack.is(item) && Math.abs(playing.start - p.tick()) < 5.0)
            return;
        // The server motion is adopted as is: it starts at the server tick and uses a default
        // stack, since the hand may now be empty.
        held = item;
        slot = p.slot();
        playing = new Playing(item.getDefaultInstance(), slot, p.action(), p.tick());
    }

    static void shoveInput() {
        context();
        if (owner == null || held == null || SurvivorState.locked(owner) || !owner.isAlive() || owner.isSpectator() || !ShoveRules.ready(owner))
            return;
        PacketDistributor.sendToServer(new GunAction(owner.getInventory().selected, GunAction.SHOVE));
        // Stops any ongoing use, such as healing, before the shove. Clearing playing keeps a
        // still-running clip from matching the same-action check in predicted.
        owner.stopUsingItem();
        ShoveRules.predict(owner);
        playing = null;
        SupplyMotionNetwork.predict(SupplyMotionNetwork.Action.SHOVE);
    }

    static String currentClip() {
        context();
        return clip(time(0.0F));
    }

    private static String clip(double now) {
        if (held == null)
            return "none";
        if (playing != null)
            return switch (playing.action) {
        case USE -> "use";
        // A throw is split by time. Before PREPARE_TICKS it plays the prepare clip, and after that
        // the throwItem clip.
        case THROW -> now - playing.start < SupplyActions.PREPARE_TICKS ? "prepare" : "throwItem";
        case SHOVE -> "shove";
        case CANCEL -> "idle";
        };
        if (held == CombatContent.FIRST_AID.get() && owner.isUsingItem() && owner.getUseItem().is(held))
            return "heal";
        // Clock ticks times 50 give milliseconds, the unit of the clip durations. For example, 4
        // ticks after equipping is 200 ms, which still plays the draw clip if draw lasts longer.
        return (now - equippedAt) * 50.0 < asset(held).duration("draw") ? "draw" : "idle";
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        context();
        if (owner == null || held == null || Minecraft.getInstance().getCameraEntity() != owner)
            return;
        // Both hands are cancelled so vanilla draws neither; only the main-hand event goes on to
        // draw the custom arms and item.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;

        Minecraft mc = Minecraft.getInstance();
        double now = time(event.getPartialTick());
        GunMotion.Asset a = asset(held);
        String clip = clip(now);
        double age = playing == null ? 0.0 : now - playing.start;
        GunMotion.Pose pose;
        if (Boolean.getBoolean("left2mine.handPositionsOnly") && previewClip != null) {
            clip = previewClip;
            pose = a.sample(clip, previewMs);
        } else
            pose = clip.equals("draw") ? a.sample("draw", (now - equippedAt) * 50.0) :
            clip.equals("use") ? a.sample("use", age * 50.0) :
            clip.equals("prepare") ? a.sample("prepare", age * 50.0) :
            clip.equals("throwItem") ? a.sample("throwItem", (age - SupplyActions.PREPARE_TICKS) * 50.0) :
            clip.equals("shove") ? a.sample("shove", age / 14.0 * a.duration("shove")) :
            a.sample("idle", now * 50.0 % a.duration("idle"));

        PoseStack stack = event.getPoseStack();
        boolean left = owner.getMainArm() == HumanoidArm.LEFT;
        stack.pushPose();
        // Mirroring X turns the right-handed poses into left-handed ones.
        stack.scale(left ? -1.0F : 1.0F, 1.0F, 1.0F);
        if (clip.equals("heal")) {
            // Healing lowers the view over the first 5 ticks of use. At 2.5 ticks lower is 0.5,
            // which gives a drop of 0.225, a push of 0.06 and a tilt of 12.5 degrees.
            double lower = Math.clamp((owner.getTicksUsingItem() + event.getPartialTick()) / 5.0, 0.0, 1.0);
            stack.translate(0.0, -0.45 * lower, 0.12 * lower);
            stack.mulPose(Axis.XP.rotationDegrees((float) (25.0 * lower)));
        }
        // First aid and the prepare, use and shove clips bring in the second hand; other clips
        // render it with support 0.
        float support = held == CombatContent.FIRST_AID.get() || clip.equals("prepare") || clip.equals("use") || clip.equals("shove") ? 1.0F : 0.0F;
        // Pose entries 3 to 6 place the arms; entry 0 is the item.
        MeleeHands.render(stack, event.getMultiBufferSource(), event.getPackedLight(), pose.get(3).position(), pose.get(4).position(), pose.get(5).position(), pose.get(6).position(), left, support);

        // Once a throw passes RELEASE_TICKS the item is hidden, since it has left the hand.
        boolean show = playing == null || playing.action != SupplyMotionNetwork.Action.THROW || age < SupplyActions.RELEASE_TICKS;
        if (show) {
            GunMotion.Transform weapon = pose.get(0);
            Vec3 pos = weapon.position();
            stack.translate(pos.x, pos.y, pos.z);
            stack.mulPose(weapon.rotation());
            if (held == CombatContent.FIRST_AID.get()) {
                stack.mulPose(Axis.YP.rotationDegrees(-45.0F));
                stack.mulPose(Axis.ZP.rotationDegrees(-15.0F));
            } else {
                stack.mulPose(Axis.ZP.rotationDegrees(-12.0F));
                stack.mulPose(Axis.YP.rotationDegrees(held == CombatContent.MOLOTOV.get() ? 180.0F : held == CombatContent.PILLS.get() ? 150.0F : 0.0F));
            }
            float scale = held == CombatContent.BILE_BOMB.get() ? 0.44F : a.modelScale();
            stack.scale(scale, scale, scale);
            // The playing stack is drawn because the real hand may already be empty after the last
            // item was used or thrown.
            ItemStack item = playing == null ? owner.getMainHandItem() : playing.stack;
            BakedModel model = mc.getItemRenderer().getModel(item, level, owner, 0);
            mc.getItemRenderer().render(item, ItemDisplayContext.NONE, false, stack, event.getMultiBufferSource(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, model);
        }
        stack.popPose();
    }
}
