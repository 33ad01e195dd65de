/*
 * Drives a scripted client-side check of the propane carryable, first waiting for the interaction
 * suite and afterwards handing off to the gas can suite. Each client call to tick advances a step
 * counter and runs the actions scheduled for that step. Client-side steps act on the connected
 * client directly, while world changes and server assertions are queued onto the integrated server
 * through server(). While a queued task is outstanding the counter stands still, so step numbers
 * count completed steps rather than elapsed game ticks. Screenshots are requested by setting a
 * name that the next rendered frame writes out, and passed checks accumulate into a report that
 * the other suites' reports surround.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableItem;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.Carryables;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Registered on the client event bus only so that frame receives render events; every other member
 * is static state for a single run of the script.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CarryableVerification {
    /**
     * Read once at class load from a JVM system property, so the script's screenshots stay off
     * unless the process was started with that flag set.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.carryablesOnly");
    private static final StringBuilder RESULTS = new StringBuilder();
    /**
     * Set on the client thread before a server task is queued and cleared on the server thread
     * when it ends; volatile so the client sees the release.
     */
    private static volatile boolean pending;
    /**
     * Holds the first error text from a server task or a screenshot write; the next tick rethrows
     * it on the client thread.
     */
    private static volatile String failure;
    /**
     * Written on the server thread at step 1 and read by the client at steps 15 and 18, where the
     * client looks up its own copy of the entity by this network id.
     */
    private static volatile int objectId;
    private static int ticks;
    private static int captures;
    private static boolean interactionChecked;
    /**
     * A screenshot file name waiting for the next rendered frame; null means no capture is
     * requested.
     */
    private static String capture;
    /**
     * The player's block position when the arena is built; every offset in the script is measured
     * from it.
     */
    private static BlockPos base;
    private static CarryableEntity object;
    private static CarryableEntity chain;
    private static CarryableEntity fire;
    private static CarryableEntity stale;
    private static CarryableEntity wallThrow;
    private static CommonInfected exposed;
    private static CommonInfected protectedMob;
    private static ItemStack pistol;
    private static ItemStack rifle;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ACTIVE || capture == null) {
            return;
        }
        try (var shot = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            shot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).getParent()
                    .resolve(capture + ".png"));
            // Counted so the final step can require at least five saved images.
            captures++;
        } catch (Exception e) {
            failure = e.toString();
        } finally {
            // Cleared even after a failed write, so each request produces at most one capture
            // attempt instead of retrying every frame.
            capture = null;
        }
    }

    /**
     * Returns true only once this script and the gas can script have both finished. Until the
     * interaction suite reports done, each call only forwards to it, and the call on which it
     * finishes still returns false before this script's own steps begin.
     */
    static boolean tick() {
        if (!interactionChecked) {
            interactionChecked = CarryableInteractionVerification.tick();
            return false;
        }
        // A server-thread failure, including a failed check thrown inside a server task, is
        // rethrown here so the run stops on the client.
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        // Waits for the queued server task, so later steps never read fields that the task has not
        // yet written.
        if (pending) {
            return false;
        }

        var mc = Minecraft.getInstance();
        // Incremented only on calls that get past the guards above, so step numbers skip any call
        // spent waiting.
        int t = ++ticks;
        if (t == 1) {
            // Resets combat, bots, survivor state and effects, then builds the arena. The stone
            // floor covers x from -13 to 17 and z from -5 to 19, which is 31 by 25 columns, and
            // six air layers are cleared above each column.
            server(p -> {
                CombatRuntime.cleanup(p.serverLevel());
                BotRoster.clear(p.serverLevel());
                SurvivorState.clear(p);
                p.removeAllEffects();
                p.setHealth(20);
                base = p.blockPosition();
                p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1_200, 0, false, false));
                for (int x = -13; x <= 17; x++) {
                    for (int z = -5; z <= 19; z++) {
                        p.serverLevel().setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                        for (int y = 0; y < 6; y++) {
                            p.serverLevel().setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
                p.serverLevel().setDayTime(6_000);
                // Yaw 0 faces positive z, where the first tank stands two blocks ahead; the pitch
                // of 29 tilts the view downward.
                p.teleportTo(p.serverLevel(), base.getX() + .5, base.getY(), base.getZ() + .5, 0, 29);
                p.getInventory().clearContent();
                pistol = CombatContent.PISTOL.get().getDefaultInstance();
                rifle = CombatContent.gun(WeaponSpec.M16).getDefaultInstance();
                GunItem.initialize(pistol);
                GunItem.initialize(rifle);
                // The rifle goes in slot 0 and the pistol in slot 1; the pickup check at step 30
                // compares these exact stacks by reference.
                p.getInventory().setItem(0, rifle);
                p.getInventory().setItem(1, pistol);
                SurvivorActor.select(p, 0);
                object = spawn(p, at(0, 0, 2));
                objectId = object.getId();
                p.inventoryMenu.broadcastChanges();
            });
        }
        if (t == 15) {
            var entity = mc.level.getEntity(objectId);
            check(entity instanceof CarryableEntity, "Physical propane object reaches connected client");
            // The tank must be both outlined and within reach from where the player stands.
            check(InteractableHighlights.outlined(entity) && InteractableHighlights.reachable(),
                    "Propane uses the shared reachable white pickup outline");
            capture = "propane-ground";
        }
        if (t == 18) {
            var entity = mc.level.getEntity(objectId);
            check(mc.gameMode.interact(mc.player, entity, InteractionHand.MAIN_HAND).consumesAction(),
                    "Right-click pickup takes vanilla networking path");
        }
        if (t == 30) {
            check(mc.player.getMainHandItem().getItem() instanceof CarryableItem, "Server equips carryable on client");
            check(mc.player.getMainHandItem().getHoverName().getString().equals("Propane Tank"),
                    "Propane name localized");
            var model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            // Fails if the held item falls back to the missing model, or if its particle sprite
            // name contains "missing".
            check(model != mc.getModelManager().getMissingModel()
                            && !model.getParticleIcon().contents().name().getPath().contains("missing"),
                    "Approved model and palette bake successfully");
            server(p -> check(p.getInventory().getItem(0) == rifle && p.getInventory().getItem(1) == pistol,
                    "Pickup preserves primary, secondary and their ammunition"));
            // Levels the view straight ahead, and the chat is cleared, so the first-person capture
            // shows the held tank clearly.
            aim(mc, 0);
            mc.gui.getChat().clearMessages(true);
            capture = "propane-first-person";
        }
        if (t == 38) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            capture = "propane-third-person";
        }
        if (t == 44) {
            // Setting both the current and previous body yaw keeps interpolation from blending the
            // side view back toward the front.
            mc.player.yBodyRotO = 60;
            mc.player.yBodyRot = 60;
            capture = "propane-third-person-side";
        }
        if (t == 48) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Switched back to the right arm at step 50, after the left-handed frame has been
            // captured.
            mc.player.setMainArm(HumanoidArm.LEFT);
            capture = "propane-left-handed";
        }
        if (t == 50) {
            mc.player.setMainArm(HumanoidArm.RIGHT);
        }
        if (t == 55) {
            mc.options.keyAttack.setDown(true);
            // Posts the same input event that a left-click raises, so the carry handler can cancel
            // it and suppress the swing.
            var input = new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                    0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(input);
            check(input.isCanceled() && !input.shouldSwingHand(),
                    "Left-click begins object throw instead of vanilla attack");
        }
        if (t == 58) {
            // Only three steps after the throw, the previous weapon must already be back in the
            // main hand.
            check(mc.player.getMainHandItem().is(CombatContent.gun(WeaponSpec.M16)),
                    "Throw restores weapon before the former six-tick windup could finish");
            capture = "propane-throw";
        }
        if (t == 70) {
            check(mc.player.getMainHandItem().is(CombatContent.gun(WeaponSpec.M16)),
                    "Throw restores the previous weapon");
            server(p -> {
                var props = props(p);
                check(props.size() == 1, "Throw creates exactly one recoverable object");
                object = props.getFirst();
                check(!object.armed(), "Throwing never ignites propane");
                // Slot 5 is the temporary hotbar slot that holds the carried item.
                check(p.getInventory().getItem(5).isEmpty(), "Temporary hotbar slot is cleared");
            });
        }
        if (t == 90) {
            // The attack key has stayed down since step 55; a full magazine shows the restored
            // automatic rifle never fired.
            server(p -> check(GunItem.ammo(rifle) == WeaponSpec.M16.ammo.magazine(),
                    "Holding the throw button cannot fire the restored automatic rifle"));
            mc.options.keyAttack.setDown(false);
        }
        if (t == 92) {
            // Pressing and then releasing at step 93 sends a fresh attack input; step 95 expects
            // it to have spent rifle ammo.
            mc.options.keyAttack.setDown(true);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                            0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
        }
        if (t == 93) {
            mc.options.keyAttack.setDown(false);
        }
        if (t == 95) {
            server(p -> {
                check(GunItem.ammo(rifle) < WeaponSpec.M16.ammo.magazine(),
                        "Releasing and pressing again fires the restored rifle normally");
                check(!object.isRemoved() && !object.armed() && object.onGround(),
                        "Tank lands without exploding or expiring");
                // Measured from the arena origin at(0, 0, 0), the tank must have landed less than
                // 16 blocks away.
                check(object.position().distanceTo(at(0, 0, 0)) < 16,
                        "Throw arc stays within a bounded distance");
                // Puts the tank back in front of the player at rest and on the ground, so the
                // pickup does not depend on where it landed.
                object.setPos(at(0, 0, 1.5));
                object.setDeltaMovement(Vec3.ZERO);
                object.setOnGround(true);
                check(Carryables.pickup(p, object), "Thrown object can be recovered");
            });
        }
        if (t == 106) {
            server(p -> {
                // The size check right after startThrow proves the tank is released in the same
                // call. The second startThrow must then fail because nothing is held.
                check(Carryables.startThrow(p), "Recovered object starts another throw");
                check(props(p).size() == 1 && p.getInventory().getItem(5).isEmpty(),
                        "Throw releases exactly one tank in the same server call, without a timer");
                check(!Carryables.startThrow(p), "Repeated throw request cannot duplicate it");
                SurvivorActor.select(p, 0);
            });
        }
        if (t == 114) {
            server(p -> {
                check(props(p).size() == 1 && p.getInventory().getItem(5).isEmpty(),
                        "Switch after instant throw cannot create another tank");
                check(p.getMainHandItem() == rifle, "Switching keeps the newly selected weapon");
                int rounds = GunItem.ammo(rifle);
                // A carry-throw action aimed at slot 0 now reaches the rifle; it must be refused
                // and leave the rounds unchanged.
                check(!GunItem.handle(p, new GunAction(0, GunAction.CARRY_THROW)) && GunItem.ammo(rifle) == rounds,
                        "Delayed carry packet cannot fire a replacement gun");
                props(p).forEach(net.minecraft.world.entity.Entity::discard);
                // The tank at x 8 and the chain tank at x 10 sit two blocks apart. The exposed
                // infected stands one block from the tank, in front of the stone wall built along
                // z 5, while the protected one stands behind that wall at z 6.5.
                object = spawn(p, at(8, 0, 3));
                chain = spawn(p, at(10, 0, 3));
                exposed = common(p, at(8, 0, 4));
                protectedMob = common(p, at(8, 0, 6.5));
                for (int x = 5; x <= 11; x++) {
                    for (int y = 0; y < 5; y++) {
                        p.serverLevel().setBlock(base.offset(x, y, 5), Blocks.STONE.defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                }
                // A pistol trace from the eye toward the tank's box centre, ten blocks long, must
                // record one hit and prime the tank.
                var result = Hitscan.trace(p, WeaponSpec.PISTOL, p.getEyePosition(),
                        object.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize().scale(10));
                check(result.hits() == 1 && object.armed(), "Real firearm hitscan strikes and primes physical propane");
            });
        }
        if (t == 125) {
            server(p -> {
                check(object.isRemoved() && chain.isRemoved(),
                        "Damaged tank and nearby tank chain-react without recursive entity iteration");
                check(!exposed.isAlive(), "Propane blast kills an exposed nearby infected");
                // The infected were spawned with 50 health, so exactly 50 here means the blast did
                // no damage through the wall.
                check(protectedMob.isAlive() && protectedMob.getHealth() == 50,
                        "Solid cover protects an infected from the blast");
                // A wall block right beside the blast point must still be stone.
                check(p.serverLevel().getBlockState(base.offset(8, 1, 5)).is(Blocks.STONE),
                        "Propane does not damage map terrain");
                protectedMob.discard();
                fire = spawn(p, at(8, 0, 0));
                MolotovFire.touch(fire);
                check(fire.armed(), "Molotov fire starts the propane reaction");
                // Round trip through NBT: save the burning tank, discard it, and load the tag into
                // a fresh entity.
                var tag = new CompoundTag();
                fire.saveWithoutId(tag);
                fire.discard();
                fire = CombatContent.CARRYABLE_ENTITY.get().create(p.level());
                fire.load(tag);
                // The reloaded copy is given a new random UUID rather than the one carried in the
                // saved tag before it is added to the world.
                fire.setUUID(UUID.randomUUID());
                p.serverLevel().addFreshEntity(fire);
                check(fire.armed() && fire.kind() == CarryableKind.PROPANE,
                        "Object identity and active reaction survive NBT reload");
            });
        }
        if (t == 135) {
            server(p -> {
                // Ten steps after reloading, the burning tank must still exist, because its
                // warning delay has not run out.
                check(!fire.isRemoved(), "Fire reaction retains its short warning delay after loading");
                // A stone wall three wide and three high at z 4. The tank at z 6 stands behind it,
                // and the trace starts from z 0 on the near side.
                for (int x = -5; x <= -3; x++) {
                    for (int y = 0; y < 3; y++) {
                        p.serverLevel().setBlock(base.offset(x, y, 4), Blocks.STONE.defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                }
                wallThrow = spawn(p, at(-4, 0, 6));
                var origin = at(-4, 1.6, 0);
                Hitscan.trace(p, WeaponSpec.PISTOL, origin,
                        wallThrow.getBoundingBox().getCenter().subtract(origin).normalize().scale(10));
                check(!wallThrow.armed(), "A bullet cannot ignite propane through solid cover");
                // Relaunched toward positive z from z 2 at 0.95 per tick, the tank should strike
                // the wall's near face at base z plus 4.
                wallThrow.setPos(at(-4, .35, 2));
                wallThrow.setDeltaMovement(0, .2, .95);
            });
        }
        if (t == 153) {
            server(p -> {
                check(fire.isRemoved(), "Burning tank eventually explodes");
                check(!wallThrow.isRemoved() && !wallThrow.armed()
                                && wallThrow.getBoundingBox().maxZ <= base.getZ() + 4.001,
                        "Thrown tank collides with a wall without igniting or passing through");
                wallThrow.discard();
                stale = spawn(p, at(0, 0, 2));
                var tag = new CompoundTag();
                stale.saveWithoutId(tag);
                // Bumps the stored game seed 100 above the map's current seed, so the loaded
                // object belongs to another session; step 164 expects it removed.
                tag.putInt("gameSeed", MapSavedData.get(p.serverLevel()).seed() + 100);
                stale.load(tag);
                BlockPos node = base.offset(-5, 0, 7);
                p.serverLevel().setBlock(node, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
                var block = (MapBlockEntity) p.serverLevel().getBlockEntity(node);
                block.edit(n -> {
                    n.putInt("type", 7);
                    n.putInt("amount", 2);
                });
                // The node is configured with amount 2, and the check counts carryables within two
                // blocks of the node.
                CombatRuntime.spawnItem(p.serverLevel(), block, 1);
                check(p.serverLevel().getEntitiesOfClass(CarryableEntity.class, new AABB(node).inflate(2)).size() == 2,
                        "Carryables preset spawns physical objects");
                p.serverLevel().removeBlock(node, false);
                BlockPos custom = base.offset(-9, 0, 7);
                p.serverLevel().setBlock(custom, MapBlocks.BY_NAME.get("itemspawn").get().defaultBlockState(), 3);
                var customBlock = (MapBlockEntity) p.serverLevel().getBlockEntity(custom);
                customBlock.edit(n -> n.putInt("amount", 1));
                // The authored item here is a propane stack, and amount 1 must yield exactly one
                // physical object near that node.
                MapAuthoring.configureItem(p, customBlock, CarryableKind.PROPANE.item().getDefaultInstance());
                CombatRuntime.spawnItem(p.serverLevel(), customBlock, 1);
                check(p.serverLevel().getEntitiesOfClass(CarryableEntity.class, new AABB(custom).inflate(1)).size() == 1,
                        "Custom authored propane spawn creates the physical object");
                p.serverLevel().removeBlock(custom, false);
            });
        }
        if (t == 164) {
            server(p -> {
                check(stale.isRemoved(), "Loaded object from another session is removed");
                props(p).forEach(net.minecraft.world.entity.Entity::discard);
                object = spawn(p, at(0, 0, 1.5));
            });
        }
        if (t == 180) {
            server(p -> {
                // Fills every empty hotbar slot with a pistol, including the temporary slot 5, so
                // the pickup has nowhere to go.
                for (int i = 0; i < Inventory.SELECTION_SIZE; i++) {
                    if (p.getInventory().getItem(i).isEmpty()) {
                        p.getInventory().setItem(i, CombatContent.PISTOL.get().getDefaultInstance());
                    }
                }
                check(!Carryables.pickup(p, object) && !object.isRemoved(),
                        "Full hotbar rejects pickup without replacing equipment");
                p.getInventory().setItem(5, ItemStack.EMPTY);
                check(Carryables.pickup(p, object), "Free temporary slot permits pickup");
                // Marks the survivor as down; step 186 checks the held tank was dropped into the
                // world exactly once.
                SurvivorState.data(p).putBoolean("down", true);
            });
        }
        if (t == 186) {
            server(p -> {
                check(p.getInventory().getItem(5).isEmpty() && props(p).size() == 1,
                        "Incapacitation drops the held tank once");
                SurvivorState.clear(p);
                object = props(p).getFirst();
                object.setPos(at(0, 0, 1.5));
                object.setDeltaMovement(Vec3.ZERO);
                object.setOnGround(true);
            });
        }
        if (t == 199) {
            server(p -> {
                check(Carryables.pickup(p, object), "Propane remains reusable after interruption");
                // Calls the logout handler directly with a synthetic event, without disconnecting
                // the player.
                Carryables.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
                check(p.getInventory().getItem(5).isEmpty() && props(p).size() == 1,
                        "Logout hook drops the object without a duplicate inventory stack");
                object = props(p).getFirst();
                object.setOnGround(true);
                check(Carryables.pickup(p, object), "Dropped carryable is recoverable for shove check");
            });
        }
        if (t == 210) {
            // Right-click with the tank in hand must be consumed as a shove; the captures at steps
            // 212 to 225 record its animation frames.
            check(mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND).consumesAction(),
                    "Right-click uses the held tank to shove");
        }
        if (t == 212) {
            capture = "propane-shove-windup";
        }
        if (t == 214) {
            capture = "propane-shove-swipe";
        }
        if (t == 219) {
            capture = "propane-shove-recovery";
        }
        if (t == 225) {
            capture = "propane-shove-idle";
        }
        // Checked one step after the swipe frame is requested, while the shove is still
        // recovering.
        if (t == 213) {
            server(p -> {
                check(ShoveRules.recovering(p) && !Carryables.startThrow(p),
                        "Shove cooldown prevents throwing during the shove");
                check(p.getMainHandItem().getItem() instanceof CarryableItem && props(p).isEmpty(),
                        "Shoving retains the tank without dropping or igniting it");
            });
        }
        if (t == 227) {
            server(p -> {
                check(Carryables.startThrow(p) && props(p).size() == 1,
                        "Throw releases immediately once shove recovery finishes");
                object = props(p).getFirst();
                object.setOnGround(true);
                check(Carryables.pickup(p, object), "Held-item cleanup fixture recovers the thrown tank");
                // Picks the tank up again first, so cleanup must both remove world entities and
                // clear the held item.
                CombatRuntime.cleanup(p.serverLevel());
                check(props(p).isEmpty(), "Session cleanup removes carryable entities");
                check(!(p.getMainHandItem().getItem() instanceof CarryableItem),
                        "Session cleanup clears a currently held tank");
                check(captures >= 5, "Ground, both hand modes, throw and third-person screenshots recorded");
                p.removeAllEffects();
            });
        }
        // The script ends at step 227. From step 231 on, each call forwards to the gas can suite
        // until it reports completion.
        return t > 230 && GasCanVerification.tick();
    }

    /**
     * Offsets from the centre of the base block's bottom face, so at(0, 0, 2) is base x plus 0.5,
     * base y, and base z plus 2.5.
     */
    private static Vec3 at(double x, double y, double z) {
        return Vec3.atBottomCenterOf(base).add(x, y, z);
    }

    /**
     * Creates a propane tank from the default item stack and adds it to the server level. Call it
     * only from server tasks.
     */
    private static CarryableEntity spawn(ServerPlayer p, Vec3 where) {
        var object = CarryableEntity.create(
                p.serverLevel(), CarryableKind.PROPANE.item().getDefaultInstance(), where);
        p.serverLevel().addFreshEntity(object);
        return object;
    }

    /**
     * Counts live carryables within 40 blocks of the base, covering the whole arena. Removed
     * entities are filtered out, so tanks discarded in the same task are not counted.
     */
    private static List<CarryableEntity> props(ServerPlayer p) {
        return p.serverLevel().getEntitiesOfClass(CarryableEntity.class, new AABB(base).inflate(40),
                e -> !e.isRemoved());
    }

    private static CommonInfected common(ServerPlayer p, Vec3 where) {
        // AI is disabled so the infected stay exactly where placed. Health is set to 50 so the
        // blast checks can compare against that exact value.
        var mob = CombatContent.COMMON.get().create(p.level());
        mob.setNoAi(true);
        mob.setPos(where);
        mob.setHealth(50);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Sets both the current and previous rotation so the next frame does not interpolate from an
     * older view.
     */
    private static void aim(Minecraft mc, float pitch) {
        mc.player.setYRot(0);
        mc.player.yRotO = 0;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
    }

    /**
     * Queues the action on the integrated server and blocks script progress through pending until
     * it finishes. Any exception is stored in failure for the client to rethrow. The player is
     * found by UUID on the server thread, so the action receives the server-side player object.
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
     * A failed check throws with its message, stopping the current step. Only passed checks are
     * recorded in the report.
     */
    private static void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
        RESULTS.append("PASS: ").append(message).append('\n');
    }

    static String report() {
        // Joins the three suites in the order they run: interaction, propane, then gas can.
        return CarryableInteractionVerification.report() + RESULTS.toString() + GasCanVerification.report();
    }
}
