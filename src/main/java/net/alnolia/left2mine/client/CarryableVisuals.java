/*
 * Turns attack presses into throw requests and draws the held carryable item in first person on
 * the client, keeping all state in static fields. Every event handler first calls context(), which
 * clears that state when the client level changes and, when the main-hand carryable or selected
 * slot changes, re-stamps the equip time and clears the throw and shove stamps. A throw is blocked
 * while a screen is open, while the player is recovering, during a shove or during the throw
 * cooldown. Rendering replaces both vanilla hands and poses the item from the shove, draw or idle
 * motion track.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CarryableItem;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.Carryables;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.ShoveRules;

import org.joml.Quaternionf;

/** Client first-person visuals and throw input for carried items. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CarryableVisuals {
  private static final GunMotion.Asset PROPANE_MOTION = PropaneMotionData.create();

  private static final GunMotion.Asset GASCAN_MOTION = GascanMotionData.create();

  /** Fixed view rotation applied after the sampled motion rotation. */
  private static final Quaternionf VIEW_ROTATION =
      new Quaternionf().rotationZ((float) Math.toRadians(-8.0)).rotateY((float) Math.toRadians(22.0));

  /**
   * Last seen client level; a different level clears the held item, slot and attack latch.
   */
  private static ClientLevel level;

  private static Item held;

  /**
   * Selected hotbar index sent with the throw action; -1 when there is no player.
   */
  private static int slot = -1;

  /**
   * Clock time when the current item or slot was selected; the draw track plays for 6 units after
   * it.
   */
  private static double equipped;

  /**
   * Starts at -100 so that with the clock near 0, now minus throwAt is about 100, past the 20-unit
   * cooldown, and no throw is blocked at start.
   */
  private static double throwAt = -100.0;

  private static double shoveAt = -100.0;

  /**
   * Latch so that holding attack throws only once until the key is released.
   */
  private static boolean attackHeld;

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    context();
    // Clearing the latch here, once the key is up, lets the next press throw again.
    if (!Minecraft.getInstance().options.keyAttack.isDown()) attackHeld = false;
  }

  @SubscribeEvent
  public static void input(InputEvent.InteractionKeyMappingTriggered event) {
    context();
    var mc = Minecraft.getInstance();
    // Other attacks, or any press without a carryable held, fall through to vanilla handling.
    if (held == null || !event.isAttack()) return;

    // All throw attempts are combat actions; blocked throws must not swing.
    event.setCanceled(true);
    event.setSwingHand(false);
    if (attackHeld || mc.screen != null || !Carryables.allowed(mc.player)
        || ShoveRules.recovering(mc.player)
        // No throw while a shove is playing or during the throw cooldown.
        || now(0.0F) - shoveAt < 14.0 || now(0.0F) - throwAt < 20.0) return;
    // The latch and timestamp are set before sending, so repeated triggers while held cannot queue
    // extra throws.
    attackHeld = true;
    throwAt = now(0.0F);
    CombatClient.Input.consumeAttackUntilRelease();
    PacketDistributor.sendToServer(new GunAction(slot, GunAction.CARRY_THROW));
  }

  @SubscribeEvent
  public static void shoved(GunMotionNetwork.Shoved event) {
    context();
    if (held != null) shoveAt = now(0.0F);
  }

  @SubscribeEvent
  public static void hand(RenderHandEvent event) {
    context();
    Minecraft mc = Minecraft.getInstance();
    if (held == null || mc.getCameraEntity() != mc.player) return;
    // Cancel both hands; only the main hand renders the carried item.
    event.setCanceled(true);
    if (event.getHand() != InteractionHand.MAIN_HAND) return;

    double time = now(event.getPartialTick());
    // For example, a throw at time 100 hides the item until time 120.
    if (time - throwAt < 20.0) return;   // nothing drawn during the throw cooldown
    var transform = motion(time);
    // Fixed offset places the item at the lower right of the view.
    Vec3 anchor = transform.position().add(0.62, -0.58, -0.75);
    Quaternionf rotation = new Quaternionf(transform.rotation()).mul(VIEW_ROTATION);
    float scale = ((CarryableItem) held).kind.modelScale;
    PoseStack pose = event.getPoseStack();
    boolean mirrored = mc.player.getMainArm() == HumanoidArm.LEFT;
    pose.pushPose();
    // Scaling before the translate also flips the anchor's x, moving the item to the left side.
    if (mirrored) pose.scale(-1f, 1f, 1f);   // mirror for left-handed players
    pose.translate(anchor.x, anchor.y, anchor.z);
    pose.mulPose(rotation);
    pose.scale(scale, scale, scale);
    mc.getItemRenderer().renderStatic(mc.player.getMainHandItem(), ItemDisplayContext.NONE,
        event.getPackedLight(), OverlayTexture.NO_OVERLAY, pose, event.getMultiBufferSource(),
        mc.level, 0);
    pose.popPose();
  }

  /** Samples the shove track, then the draw track, otherwise the looping idle track. */
  private static GunMotion.Transform motion(double time) {
    // Only the gas can uses its own asset; every other kind uses the propane motion.
    var asset = ((CarryableItem) held).kind == CarryableKind.GAS_CAN ? GASCAN_MOTION : PROPANE_MOTION;
    double shove = time - shoveAt;
    double draw = time - equipped;
    // Shove wins over draw; elapsed time is normalized, so 7 of 14 units samples halfway through
    // the shove clip.
    if (shove >= 0 && shove < 14)
      return asset.sample("shove", shove / 14 * asset.duration("shove")).get(GunMotion.WEAPON);
    if (draw >= 0 && draw < 6)
      return asset.sample("draw", draw / 6 * asset.duration("draw")).get(GunMotion.WEAPON);
    // Idle loops by modulo: at time 3 with a duration of 40, 150 % 40 samples 30.
    return asset.sample("idle", time * 50.0 % asset.duration("idle")).get(GunMotion.WEAPON);
  }

  /** Animation clock time at the given partial tick. */
  private static double now(float partial) {
    return ClientAnimationClock.time(Minecraft.getInstance().level, partial);
  }

  /** Reset state whenever world or selected stack changes. */
  private static void context() {
    var mc = Minecraft.getInstance();
    if (level != mc.level) {
      level = mc.level;
      held = null;
      slot = -1;
      attackHeld = false;
    }
    Item item = mc.player != null && mc.player.getMainHandItem().getItem() instanceof CarryableItem
        ? mc.player.getMainHandItem().getItem() : null;
    int selected = mc.player == null ? -1 : mc.player.getInventory().selected;
    if (item != held || slot != selected) {
      held = item;
      slot = selected;
      // With no level, the equip stamp falls back to 0.
      equipped = level == null ? 0.0 : now(0.0F);
      // Switching items clears any pending shove or throw cooldown.
      shoveAt = -100.0;
      throwAt = -100.0;
    }
  }

  private CarryableVisuals() {}
}
