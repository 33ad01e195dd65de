/*
 * Runs a scripted, client-driven check of gas can behaviour, and only when the
 * left2mine.carryablesOnly system property is true. Each tick() call advances a step counter and,
 * at fixed step numbers, either acts on the client player or queues work on the integrated server
 * via server(). While that server work is pending, tick() returns early without advancing, so
 * later steps see its results. check() throws on the first failed expectation and records passes
 * for report(). Setting capture asks frame() to save a screenshot after the next rendered frame.
 * Errors raised on the server thread or while saving a screenshot are stored in failure and
 * rethrown by the next tick().
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.Carryables;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;

/** Drives actual held-item, render, camera and fire state for gas can checks and saves screenshots as evidence. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class GasCanVerification {
  /**
   * Boolean.getBoolean is false when the property is unset, so the event handlers do nothing in
   * normal play.
   */
  private static final boolean ACTIVE = Boolean.getBoolean("left2mine.carryablesOnly");
  private static final StringBuilder RESULTS = new StringBuilder();
  /**
   * These fields are volatile because the server-thread lambdas write pending, failure and
   * objectId while the client thread reads them.
   */
  private static volatile boolean pending,
      ignitionSound;
  private static volatile String failure;
  private static volatile int objectId;
  private static int ticks;
  private static int captures;
  private static String capture;
  private static BlockPos base;
  /**
   * Set and dereferenced only inside server() lambdas, so these entities are touched only on the
   * server thread.
   */
  private static CarryableEntity can, neighbor, airborne, wet, blast;
  private static CommonInfected victim;
  private static ItemStack rifle;

  @SubscribeEvent
  public static void sound(PlaySoundEvent event) {
    // Latched and never reset; step 120 asserts it was seen.
    if (ACTIVE && event.getSound() != null && event.getSound().getLocation().equals(CombatContent.id("gascan_ignite")))
      ignitionSound = true;
  }

  @SubscribeEvent
  public static void frame(RenderFrameEvent.Post event) {
    // Each capture name is consumed by at most one frame; the finally clears it even when writing
    // fails, so a failing capture is not retried every frame.
    if (!ACTIVE || capture == null) return;
    try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
      // Saves next to the report file named by left2mine.combatClientReport; if that property is
      // unset, the resulting exception is recorded as the failure.
      image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
          .getParent()
          .resolve(capture + ".png"));
      // Counted here and checked at step 455, which needs at least six of the seven captures.
      captures++;
    } catch (Exception e) {
      failure = e.toString();
    } finally {
      capture = null;
    }
  }

  static boolean tick() {
    if (failure != null) throw new IllegalStateException(failure);
    // Returning before ++ticks keeps the step number frozen until the queued server action has
    // finished.
    if (pending) return false;
    var mc = Minecraft.getInstance();
    int t = ++ticks;
    // Step 1 clears a 27 by 22 by 7 test box around the player, with stone at y-1 and air above,
    // using flag 2 so clients are updated without neighbour updates. The teleport gives yaw 0 and
    // pitch 29, facing +z and down toward the can placed two blocks ahead.
    if (t == 1) server(p -> {
      CombatRuntime.cleanup(p.serverLevel());
      base = p.blockPosition();
      p.setHealth(20F);
      p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1_200, 0, false, false));
      for (int x = -13; x <= 13; x++)
        for (int z = -4; z <= 17; z++)
          for (int y = -1; y < 6; y++)
            p.serverLevel().setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
      p.teleportTo(p.serverLevel(), base.getX() + .5, base.getY(), base.getZ() + .5, 0, 29);
      p.getInventory().clearContent();
      rifle = CombatContent.gun(WeaponSpec.M16).getDefaultInstance();
      GunItem.initialize(rifle);
      p.getInventory().setItem(0, rifle);
      SurvivorActor.select(p, 0);
      can = spawn(p, at(0, 0, 2));
      objectId = can.getId();
      // Pushes the rebuilt inventory to the client so the rifle is held before the first
      // client-side checks.
      p.inventoryMenu.broadcastChanges();
    });
    // The 14-step delay gives the spawned entity time to reach the client level before it is
    // looked up by id.
    if (t == 15) {
      check(
          mc.level.getEntity(objectId) instanceof CarryableEntity c && c.kind() == CarryableKind.GAS_CAN,
          "Gas can identity reaches connected client");
      capture = "gascan-ground";
    }
    if (t == 18) check(
        mc.gameMode.interact(mc.player, mc.level.getEntity(objectId), InteractionHand.MAIN_HAND).consumesAction(),
        "Gas can pickup uses real client interaction");
    if (t == 30) {
      var stack = mc.player.getMainHandItem();
      check(
          stack.is(CarryableKind.GAS_CAN.item()) && stack.getHoverName().getString().equals("Gas Can"),
          "Gas can equips and has its translated name");
      // Both the missing model and a particle sprite whose path contains "missing" count as an
      // unbaked model.
      BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
      check(
          model != mc.getModelManager().getMissingModel()
              && !model.getParticleIcon().contents().name().getPath().contains("missing"),
          "Gas can model and palette bake on the client");
      // Pitch is zeroed on both the current and previous rotation so the interpolated frame frames
      // the held can, and chat is cleared so it does not cover the screenshot.
      mc.player.setXRot(0);
      mc.player.xRotO = 0;
      mc.gui.getChat().clearMessages(true);
      capture = "gascan-first-person";
    }
    if (t == 36) {
      mc.player.setMainArm(HumanoidArm.LEFT);
      capture = "gascan-left-handed";
    }
    if (t == 40) {
      mc.player.setMainArm(HumanoidArm.RIGHT);
      mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
      capture = "gascan-third-person";
    }
    if (t == 44) {
      // Setting both body rotations removes interpolation from the old angle, so the side capture
      // shows a 60-degree turn.
      mc.player.yBodyRotO = 60F;
      mc.player.yBodyRot = 60F;
      capture = "gascan-third-person-side";
    }
    if (t == 48) mc.options.setCameraType(CameraType.FIRST_PERSON);
    if (t == 50)
      check(mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND).consumesAction(), "Gas can right-click starts a shove");
    if (t == 54) capture = "gascan-shove";
    if (t == 65) {
      // Pressing the key and posting the trigger event goes through the same input path as a real
      // click; the key is released at step 68, after the throw.
      mc.options.keyAttack.setDown(true);
      NeoForge.EVENT_BUS.post(
          new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
    }
    if (t == 68) {
      check(mc.player.getMainHandItem().is(CombatContent.gun(WeaponSpec.M16)), "Gas can throws instantly and restores the rifle");
      mc.options.keyAttack.setDown(false);
    }
    // The == compares the same ItemStack object placed at step 1, proving the carry did not
    // replace the rifle. The can then round-trips through saveWithoutId, discard and load into a
    // fresh entity before being picked up again; the select at the end drops it, which step 95
    // confirms.
    if (t == 90) server(p -> {
      var props = props(p);
      check(props.size() == 1 && !props.getFirst().armed() && props.getFirst().onGround(), "Thrown gas can lands intact without igniting");
      check(
          p.getInventory().getItem(0) == rifle && GunItem.ammo(rifle) == WeaponSpec.M16.ammo.magazine(),
          "Gas can carry and throw preserve the previous gun and ammo");
      can = props.getFirst();
      CompoundTag tag = new CompoundTag();
      can.saveWithoutId(tag);
      can.discard();
      can = CombatContent.CARRYABLE_ENTITY.get().create(p.level());
      can.load(tag);
      can.setPos(at(0, 0, 1.5));
      can.setOnGround(true);
      p.serverLevel().addFreshEntity(can);
      check(
          can.kind() == CarryableKind.GAS_CAN && !can.armed() && Carryables.pickup(p, can),
          "Saved gas can reloads with its identity and remains recoverable");
      SurvivorActor.select(p, 0);
    });
    if (t == 95) server(p -> {
      check(props(p).size() == 1 && p.getInventory().getItem(5).isEmpty(), "Switching weapons drops the gas can once");
      props(p).forEach(Entity::discard);
      can = spawn(p, at(6, 0, 4));
      neighbor = spawn(p, at(7, 0, 4));
      victim = CombatContent.COMMON.get().create(p.level());
      // Zero speed keeps the infected at x 6.7, between the cans at x 6 and 7, so fire from either
      // reaches it.
      victim.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
      victim.setPos(at(6.7, 0, 4));
      victim.setHealth(50);
      p.serverLevel().addFreshEntity(victim);
      // Aims a pistol trace from the eyes toward the can's box centre, scaled to 10 blocks; a
      // single hit must arm the can while the infected keeps all 50 health.
      var hit = Hitscan.trace(
          p,
          WeaponSpec.PISTOL,
          p.getEyePosition(),
          can.getBoundingBox()
              .getCenter()
              .subtract(p.getEyePosition())
              .normalize()
              .scale(10));
      check(hit.hits() == 1 && can.armed(), "Firearm hitscan primes the gas can");
      check(victim.getHealth() == 50, "Ignition does not apply propane-style blast damage");
    });
    // Twenty steps after the shot, both cans must be gone, more than five fire blocks lie within
    // radius 5, the infected is burning and hurt, and the stone under the first can is intact.
    if (t == 115) server(p -> {
      check(can.isRemoved() && neighbor.isRemoved(), "Shot gas can ignites and spreading fire ignites the nearby can");
      check(fires(p, base.offset(6, 0, 4), 5) > 5, "Gas can produces a spreading temporary fire pool");
      check(
          victim.getPersistentData().getBoolean("left2mineBurning") && victim.getHealth() < 50,
          "Gas can fire burns an exposed infected (burning="
              + victim.getPersistentData().getBoolean("left2mineBurning")
              + ", health="
              + victim.getHealth()
              + ", removed="
              + victim.isRemoved()
              + ", position="
              + victim.position()
              + ")");
      check(p.serverLevel().getBlockState(base.offset(6, -1, 4)).is(Blocks.STONE), "Gas can fire preserves map terrain");
    });
    if (t == 120) {
      check(ignitionSound, "Native gas can ignition sound reaches the connected client");
      capture = "gascan-fire";
    }
    // One can hangs four blocks above the floor; the other sits above a water block placed at
    // floor level. Both take one point of player damage.
    if (t == 125) server(p -> {
      airborne = spawn(p, at(-8, 4, 3));
      airborne.hurt(p.damageSources().playerAttack(p), 1);
      wet = spawn(p, at(8, 3, 14));
      p.serverLevel().setBlock(base.offset(8, 0, 14), Blocks.WATER.defaultBlockState(), 3);
      wet.hurt(p.damageSources().playerAttack(p), 1);
    });
    // A propane tank two blocks from a third gas can is hurt, so step 138 can check that its
    // explosion ignites the can.
    if (t == 130) server(p -> {
      check(
          airborne.isRemoved() && fires(p, base.offset(-8, 0, 3), 2) > 0,
          "Melee-damaged airborne can spills fire onto the floor below");
      check(wet.isRemoved() && fires(p, base.offset(8, 0, 14), 2) == 0, "Fuel falling onto water cannot ignite the nearby bank");
      blast = spawn(p, at(-8, 0, 12));
      CarryableEntity propane = CarryableEntity.create(
          p.serverLevel(),
          CarryableKind.PROPANE.item().getDefaultInstance(),
          at(-10, 0, 12));
      p.serverLevel().addFreshEntity(propane);
      propane.hurt(p.damageSources().playerAttack(p), 1);
    });
    // A preset spawn node is first checked to yield both carryable kinds, then replaced by a fresh
    // node configured from a gas can stack, which must spawn exactly one gas can within one block.
    if (t == 138) server(p -> {
      check(blast.isRemoved() && fires(p, base.offset(-8, 0, 12), 3) > 0, "An actual propane explosion ignites a gas can into fire");
      BlockPos pos = base.offset(0, 0, 12);
      p.serverLevel().setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
      MapBlockEntity node = (MapBlockEntity) p.serverLevel().getBlockEntity(pos);
      node.edit(n -> {
        n.putInt("type", 7);
        n.putInt("amount", 64);
      });
      CombatRuntime.spawnItem(p.serverLevel(), node, 1);
      var spawned = p.serverLevel().getEntitiesOfClass(CarryableEntity.class, new AABB(pos).inflate(4));
      check(
          spawned.stream().anyMatch(c -> c.kind() == CarryableKind.GAS_CAN)
              && spawned.stream().anyMatch(c -> c.kind() == CarryableKind.PROPANE),
          "Carryables preset includes both gas cans and propane");
      spawned.forEach(Entity::discard);
      // Removing and re-placing the block gives a new block entity, so the preset settings do not
      // carry over into the custom spawner.
      p.serverLevel().removeBlock(pos, false);
      p.serverLevel().setBlock(pos, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
      node = (MapBlockEntity) p.serverLevel().getBlockEntity(pos);
      node.edit(n -> n.putInt("amount", 1));
      MapAuthoring.configureItem(p, node, CarryableKind.GAS_CAN.item().getDefaultInstance());
      CombatRuntime.spawnItem(p.serverLevel(), node, 1);
      spawned = p.serverLevel().getEntitiesOfClass(CarryableEntity.class, new AABB(pos).inflate(1));
      check(spawned.size() == 1 && spawned.getFirst().kind() == CarryableKind.GAS_CAN, "Custom gas can spawner creates the physical carryable");
      spawned.forEach(Entity::discard);
      p.serverLevel().removeBlock(pos, false);
    });
    // The long gap after step 138 lets all fire in radius 30 expire before the molotov path is
    // tested on a new can.
    if (t == 450) server(p -> {
      check(fires(p, base, 30) == 0, "Gas can fire expires naturally");
      can = spawn(p, at(0, 0, 2));
      MolotovFire.touch(can);
      check(can.armed(), "Existing molotov fire also ignites gas cans");
    });
    // Final step: the touched can must have reacted, and cleanup must leave no fire or carryables
    // within range.
    if (t == 455) server(p -> {
      check(can.isRemoved() && fires(p, base.offset(0, 0, 2), 5) > 0, "Fire-triggered can reacts through the shared carryable damage path");
      CombatRuntime.cleanup(p.serverLevel());
      check(fires(p, base, 30) == 0 && props(p).isEmpty(), "Session cleanup removes gas cans and their fire");
      check(captures >= 6, "Gas can ground, both hands, third-person, shove and fire captures saved");
      p.removeAllEffects();
    });
    // Returns true once the counter passes 458, three steps after the final checks.
    return t > 458;
  }

  /**
   * Counts molotov-fire blocks in a box from the centre's y up to y+2 with side 2r+1; radius 5
   * scans 11 by 3 by 11, or 363 positions.
   */
  private static int fires(ServerPlayer p, BlockPos center, int radius) {
    int count = 0;
    for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, 0, -radius), center.offset(radius, 2, radius)))
      if (p.level().getBlockState(pos).is(MapBlocks.BY_NAME.get("molotovfire").get())) count++;
    return count;
  }

  /**
   * Offsets from the bottom centre of base, so at(0, 0, 2) is base x+0.5, base y, base z+2.5.
   */
  private static Vec3 at(double x, double y, double z) {
    return Vec3.atBottomCenterOf(base).add(x, y, z);
  }

  private static CarryableEntity spawn(ServerPlayer p, Vec3 pos) {
    CarryableEntity c = CarryableEntity.create(p.serverLevel(), CarryableKind.GAS_CAN.item().getDefaultInstance(), pos);
    p.serverLevel().addFreshEntity(c);
    return c;
  }

  /**
   * Only entities not yet removed count, so cans discarded earlier in the same step are excluded.
   */
  private static List<CarryableEntity> props(ServerPlayer p) {
    return p.serverLevel()
        .getEntitiesOfClass(CarryableEntity.class, new AABB(base).inflate(40), e -> !e.isRemoved());
  }

  /**
   * pending is set before queueing, and the player is looked up by UUID on the server thread; any
   * exception, including a missing player, becomes the failure, and pending is always cleared.
   */
  private static void server(Consumer<ServerPlayer> action) {
    pending = true;
    var mc = Minecraft.getInstance();
    UUID id = mc.player.getUUID();
    mc.getSingleplayerServer().execute(() -> {
      try {
        action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
      } catch (Exception e) {
        failure = e.toString();
      } finally {
        pending = false;
      }
    });
  }

  /**
   * Only passes are recorded; the first failure's message ends the run through the thrown
   * exception.
   */
  private static void check(boolean ok, String message) {
    if (!ok) throw new IllegalStateException(message);
    RESULTS.append("PASS: ").append(message).append('\n');
  }

  static String report() {
    return RESULTS.toString();
  }

  private GasCanVerification() {}
}
