/*
 * Runs a client-side scenario, scheduled by tick count, that checks interactable highlights for
 * pickups, ammo piles and doors, and saves screenshots of chosen states. Each call to tick
 * advances one step unless a server task is still queued. At fixed tick numbers it changes the
 * world on the integrated server through server, aims the local player, checks
 * InteractableHighlights against the vanilla crosshair result, and sometimes presses the use key
 * to test real interaction. Failures from either thread come out of tick as an
 * IllegalStateException, and tick returns true after the last step passes.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapDoorBlock;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class InteractableHighlightVerification {
    /**
     * Set while a server task is queued and cleared by the server thread when it finishes;
     * volatile so the client thread sees the change.
     */
    private static volatile boolean pending;
    /**
     * First error caught on the server thread or while writing a screenshot; tick rethrows it on
     * its next call.
     */
    private static volatile String failure;
    /**
     * Scenario clock, counted only on calls made while no server task is pending, so a slow server
     * step delays every later step instead of being skipped.
     */
    private static int ticks;
    /**
     * Entity id of the current single pickup; each new pickup spawned on the server replaces it,
     * and loot() resolves it on the client.
     */
    private static int lootId;
    /**
     * Ids of the two overlapping weapons in the model-selection step: the nearer shotgun decoy and
     * the M16 that should win.
     */
    private static int decoyId;
    private static int modelTargetId;
    /**
     * Number of screenshots written; the last step expects one for each of the eight capture
     * calls.
     */
    private static int frames;
    /**
     * Player block position at setup; every fixture is placed relative to it, mostly along +Z,
     * which yaw 0 faces.
     */
    private static BlockPos origin;
    /**
     * Reused later as the door position, so it is not always an ammo pile.
     */
    private static BlockPos nearAmmo;
    private static BlockPos farAmmo;
    /**
     * Screenshot name waiting for the next rendered frame, or null when none is requested.
     */
    private static String capture;

    /**
     * Called once per client tick by the harness; returns true when finished. Steps are spaced
     * several ticks apart so server changes, entity tracking and crosshair picking can reach the
     * client before the checks read them.
     */
    static boolean tick() {
        // Rethrown here because the server thread and the render listener cannot throw into this
        // thread themselves.
        if (failure != null) throw new IllegalStateException(failure);
        // Returning before the increment freezes the clock until the queued server task has run.
        if (pending) return false;
        var minecraft = Minecraft.getInstance();
        // setup runs on the server and places the first pickup 2 blocks ahead of the eye position,
        // with pitch 36.
        if (++ticks == 1) server(InteractableHighlightVerification::setup);
        if (ticks == 25) {
            var pickup = loot();
            check(InteractableHighlights.outlined(pickup), "Aimed pickup receives an outline in reach");
            // The custom highlight and the vanilla hit result must agree when the target is close
            // and centred.
            check(minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity().getId() == lootId,
                    "Aimed pickup is also the real crosshair interaction target");
            check(minecraft.shouldEntityAppearGlowing(pickup), "Pickup outline reaches the entity outline pass");
            check(pickup.getTeamColor() == InteractableHighlights.WHITE, "Pickup outline is white in reach");
            check(InteractableHighlights.reachable(), "Pickup target is marked reachable");
            capture("interactable-pickup-near-white");
        }
        if (ticks == 30) {
            server(player -> {
                var pickup = (MapLoot) player.level().getEntity(lootId);
                // Moves the pickup to 7 blocks ahead of the player (z+7.5 against the player's
                // z+0.5) and zeroes its velocity so it stays there for the far checks.
                pickup.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 7.5);
                pickup.setDeltaMovement(0.0, 0.0, 0.0);
            });
            // Pitch 11 is lower than 36 because the target is farther away; aimAtWideBlueLoot
            // assumes this pitch, since it only sets yaw.
            view(11.0f);
        }
        if (ticks == 40) aimAtWideBlueLoot(loot());
        // The aim from tick 40 gives a squared error of at least tan(12°)², so the pickup is
        // off-centre but still inside the blue limit.
        if (ticks == 45) {
            check(InteractableHighlights.outlined(loot()) && !InteractableHighlights.reachable()
                    && loot().getTeamColor() == 0x66ccff, "Far pickup glows within the enlarged blue radius despite missing the old search corridor");
            capture("interactable-pickup-far-wide-blue");
        }
        // Resets yaw to 0 so the far pickup is aimed at directly again for the plain out-of-reach
        // checks.
        if (ticks == 46) view(11.0f);
        if (ticks == 50) {
            var pickup = loot();
            check(InteractableHighlights.outlined(pickup), "Aimed pickup remains highlighted outside interaction reach");
            check(pickup.getTeamColor() == 0x66ccff, "Pickup outline is light blue outside interaction reach");
            check(!InteractableHighlights.reachable(), "Far pickup is marked unreachable");
            // Vanilla must not pick the far pickup, even though the custom highlight still
            // outlines it.
            check((minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity().getId() == lootId) == false,
                    "Far highlight does not extend the real entity interaction target");
            capture("interactable-pickup-far-blue");
        }
        if (ticks == 55) {
            server(player -> {
                player.level().getEntity(lootId).discard();
                // An ammo pile 3 blocks ahead. The M16 in slot 0 has storage set to 0, so a refill
                // can be seen in its reserve.
                nearAmmo = origin.offset(0, 0, 3);
                player.level().setBlock(nearAmmo, MapBlocks.BY_NAME.get("ammopile").get().defaultBlockState(), 3);
                var gun = new ItemStack(CombatContent.gun(WeaponSpec.M16));
                GunItem.initialize(gun);
                var state = GunItem.state(gun);
                state.putInt("storage", 0);
                gun.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                player.getInventory().setItem(0, gun);
                // Sends the changed slot to the client, whose inventory tick 75 reads.
                player.inventoryMenu.broadcastChanges();
            });
            view(32.0f);
        }
        // A white aim is off the pile's shape but inside the white error limit; see aimAtAmmo.
        if (ticks == 65) aimAtAmmo(false);
        if (ticks == 70) {
            // Text describing the vanilla hit, used only in the failure message below to show why
            // the custom target differed.
            String vanilla = minecraft.hitResult instanceof BlockHitResult vanillaBlock
                    ? vanillaBlock.getBlockPos() + "/" + minecraft.level.getBlockState(vanillaBlock.getBlockPos()).getBlock()
                    : String.valueOf(minecraft.hitResult);
            check(nearAmmo.equals(InteractableHighlights.block()),
                    "Off-centre ammo pile becomes the block highlight target: expected=" + nearAmmo + "/"
                    + minecraft.level.getBlockState(nearAmmo).getBlock() + ", custom=" + InteractableHighlights.block()
                    + ", vanilla=" + vanilla + ", yaw/pitch=" + minecraft.player.getYRot()
                    + "/" + minecraft.player.getXRot());
            // Proves the white highlight comes from angular tolerance and not from vanilla already
            // selecting the pile.
            check(!(minecraft.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(nearAmmo)),
                    "White-radius ammo aim is outside the pile's direct selection shape");
            check(InteractableHighlights.reachable() && InteractableHighlights.color() == InteractableHighlights.WHITE,
                    "Off-centre ammo pile outline is white in reach");
            // Top of the pile's selection shape. 0.0625 is one sixteenth of a block; the spawn
            // node's shape is read at the same position for comparison.
            double ammoHeight = minecraft.level.getBlockState(nearAmmo).getShape(minecraft.level, nearAmmo)
                    .max(Direction.Axis.Y);
            double nodeHeight = MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState()
                    .getShape(minecraft.level, nearAmmo).max(Direction.Axis.Y);
            check(Math.abs(ammoHeight - 0.0625) < 1e-6, "Ammo pile retained its one-pixel selection height");
            check(Math.abs(nodeHeight - 0.0525) < 1e-6, "Map nodes retained their legacy 0.0525-block selection height");
            capture("interactable-ammo-near-white");
            // click registers one press of the use key, which the client handles on a later tick,
            // so the refill is checked at tick 75.
            KeyMapping.click(minecraft.options.keyUse.getKey());
        }
        if (ticks == 75) {
            check(GunItem.reserve(minecraft.player.getInventory().getItem(0)) == WeaponSpec.M16.ammo.reserve(),
                    "Off-centre white ammo interaction refills the gun");
            server(player -> {
                ItemStack gun = player.getInventory().getItem(0);
                var state = GunItem.state(gun);
                // Empties storage again so tick 90 can tell whether the blue-aim use refilled it.
                state.putInt("storage", 0);
                gun.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                player.inventoryMenu.broadcastChanges();
            });
            // Blue aim: squared error near tan(14°)², above tan(12°)², so the pile is in reach but
            // outside the white limit.
            aimAtAmmo(true);
        }
        if (ticks == 80) {
            check(nearAmmo.equals(InteractableHighlights.block()) && !InteractableHighlights.reachable()
                    && InteractableHighlights.color() == 0x66ccff, "In-reach ammo pile glows blue well outside the white radius");
            capture("interactable-ammo-near-blue");
            KeyMapping.click(minecraft.options.keyUse.getKey());
        }
        // Reserve still 0 means the use press at tick 80 did nothing with the blue pile.
        if (ticks == 90) {
            check(GunItem.reserve(minecraft.player.getInventory().getItem(0)) == 0,
                    "Blue-radius ammo pile does not refill from off-centre use input");
            server(player -> {
                player.level().setBlock(nearAmmo, Blocks.AIR.defaultBlockState(), 3);
                // The pile moves to 8 blocks ahead, beyond reach, and is aimed at directly with
                // pitch 12 below.
                farAmmo = origin.offset(0, 0, 8);
                player.level().setBlock(farAmmo, MapBlocks.BY_NAME.get("ammopile").get().defaultBlockState(), 3);
            });
            view(12.0f);
        }
        if (ticks == 100) {
            check(farAmmo.equals(InteractableHighlights.block()), "Far aimed ammo pile remains a highlight target");
            check(!InteractableHighlights.reachable() && InteractableHighlights.color() == 0x66ccff,
                    "Ammo pile outline is light blue outside interaction reach");
            // Passes if there is no hit, a non-block hit, or a block hit on another position.
            check(minecraft.hitResult == null || minecraft.hitResult.getType() != HitResult.Type.BLOCK
                    || !farAmmo.equals(((BlockHitResult) minecraft.hitResult).getBlockPos()),
                    "Far highlight does not extend the real block interaction target");
            capture("interactable-ammo-far-blue");
        }
        if (ticks == 110) {
            server(player -> {
                player.level().setBlock(farAmmo, Blocks.AIR.defaultBlockState(), 3);
                // Slot 3 is emptied so the collected pills can be found there at tick 150.
                player.getInventory().setItem(3, ItemStack.EMPTY);
                var pills = MapLoot.create(player.serverLevel(), new ItemStack(CombatContent.PILLS.get()),
                        origin.getX() + 0.5, origin.getY() + 0.2, origin.getZ() + 2.5);
                check(player.level().addFreshEntity(pills), "Pickup spawned for real input check");
                lootId = pills.getId();
            });
            view(36.0f);
        }
        // Pitch 36 from the view call at tick 110 is kept; only yaw changes.
        if (ticks == 120) aimWithinBlueOutsideWhite(loot());
        if (ticks == 125) {
            var pickup = loot();
            // distanceToSqr ≤ 9 means within 3 blocks, so only the aim error keeps the pickup blue
            // here.
            check(minecraft.player.distanceToSqr(pickup) <= 9.0, "Blue-radius pickup is physically in reach");
            check(InteractableHighlights.outlined(pickup) && pickup.getTeamColor() == 0x66ccff,
                    "In-reach pickup outside white radius glows blue");
            check(!InteractableHighlights.reachable(), "In-reach blue pickup is not ready to collect");
            capture("interactable-pickup-near-blue");
            // This press must not collect the pickup, which tick 130 checks.
            KeyMapping.click(minecraft.options.keyUse.getKey());
        }
        if (ticks == 130) {
            check(minecraft.level.getEntity(lootId) instanceof MapLoot && minecraft.player.getInventory().getItem(3).isEmpty(),
                    "Use input does not collect an in-reach blue pickup");
            // Yaw back to 0 aims straight at the pickup, so it should become white and the vanilla
            // target.
            view(36.0f);
        }
        if (ticks == 135) {
            check(minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity().getId() == lootId,
                    "Pickup is the real crosshair target before the input test");
            check(InteractableHighlights.outlined(loot()) && InteractableHighlights.reachable(),
                    "Pickup returns to reachable white inside the smaller aim radius");
            KeyMapping.click(minecraft.options.keyUse.getKey());
        }
        if (ticks == 150) {
            // Collection is checked 15 ticks after the press to leave time for the server pickup
            // and its removal to sync.
            check(minecraft.player.getInventory().getItem(3).is(CombatContent.PILLS.get()),
                    "Real use input collects the aimed pickup");
            check(minecraft.level.getEntity(lootId) == null, "Real use input removes the collected pickup");
            server(player -> {
                // Creative mode, with a new pickup in the same spot, checks that the custom
                // highlight applies only in Adventure.
                player.setGameMode(GameType.CREATIVE);
                var bandage = MapLoot.create(player.serverLevel(), new ItemStack(CombatContent.FIRST_AID.get()),
                        origin.getX() + 0.5, origin.getY() + 0.2, origin.getZ() + 2.5);
                check(player.level().addFreshEntity(bandage), "Pickup spawned for non-Adventure highlight check");
                lootId = bandage.getId();
            });
            view(36.0f);
        }
        if (ticks == 175) {
            // Both the entity outline and the block target must be absent in Creative.
            check(!InteractableHighlights.outlined(loot()) && InteractableHighlights.block() == null,
                    "Creative mode does not apply the custom item highlight");
            server(player -> {
                player.level().getEntity(lootId).discard();
                nearAmmo = origin.offset(0, 0, 3);
                BlockState door = MapBlocks.BY_NAME.get("gamedoor1").get().defaultBlockState();
                // Each door half is placed with UPDATE_CLIENTS, which sends the change to clients
                // without neighbour updates; a door is then placed where the ammo pile was, and
                // view(0) looks at it level.
                player.level().setBlock(nearAmmo, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_CLIENTS);
                player.level().setBlock(nearAmmo.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
            });
            // Door steps use pitch 0, so the two-block door fills the centre of view.
            view(0.0f);
        }
        if (ticks == 200) {
            check(minecraft.level.getBlockState(nearAmmo).getBlock() instanceof MapDoorBlock,
                    "Non-Adventure door remained present for the highlight exclusion check");
            check(InteractableHighlights.block() == null, "Creative mode does not apply the custom door highlight");
            server(player -> {
                var level = player.serverLevel();
                level.setBlock(nearAmmo, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(nearAmmo.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                player.setGameMode(GameType.ADVENTURE);
                // Slot 0 is emptied so the gun found there at tick 235 can only be the collected
                // target.
                player.getInventory().setItem(0, ItemStack.EMPTY);
                player.inventoryMenu.broadcastChanges();
                var decoyGun = new ItemStack(CombatContent.gun(WeaponSpec.CHROME_SHOTGUN));
                GunItem.initialize(decoyGun);
                var targetGun = new ItemStack(CombatContent.gun(WeaponSpec.M16));
                GunItem.initialize(targetGun);
                // The shotgun is nearer, at z+2.5; the M16 is behind it at z+3.2, shifted in x to
                // line up with where the player will stand.
                var decoy = MapLoot.create(level, decoyGun, origin.getX() + 0.5, origin.getY(), origin.getZ() + 2.5);
                var target = MapLoot.create(level, targetGun, origin.getX() + 0.78, origin.getY(), origin.getZ() + 3.2);
                // Fixed rest poses keep the model selection deterministic.
                decoy.rest(0.0f, 0.0f, 0.0f);
                target.rest(90.0f, 0.0f, 0.0f);
                decoy.setOnGround(true);
                target.setOnGround(true);
                check(level.addFreshEntity(decoy) && level.addFreshEntity(target), "Overlapping visual-selection fixture spawned");
                decoyId = decoy.getId();
                modelTargetId = target.getId();
                // Stand close enough for the nearer inflated AABB/ray-trace decoy to be selected by vanilla.
                player.connection.teleport(origin.getX() + 0.78, origin.getY(), origin.getZ() + 0.5, 0.0f, 30.0f);
            });
        }
        // The M16 must win although the shotgun is nearer, which tests model-accurate picking.
        if (ticks == 225) {
            var decoy = loot(decoyId);
            var target = loot(modelTargetId);
            check(InteractableHighlights.outlined(target), "Crosshair selects the baked weapon model behind a nearer oversized hitbox");
            check(!InteractableHighlights.outlined(decoy), "Shotgun does not glow when only its inflated selection volume crosses the aim ray");
            check(InteractableHighlights.reachable() && target.getTeamColor() == InteractableHighlights.WHITE,
                    "Model-accurate weapon target retains normal reachable white highlighting");
            capture("interactable-mixed-model-white");
        }
        // Pressed two ticks after the checks so the highlight has settled on the target.
        if (ticks == 227) KeyMapping.click(minecraft.options.keyUse.getKey());
        if (ticks == 235) {
            // Only the M16 disappears; the shotgun stays a MapLoot in the world.
            check(minecraft.level.getEntity(modelTargetId) == null && minecraft.level.getEntity(decoyId) instanceof MapLoot,
                    "Real use collects the outlined model rather than the nearer weapon's oversized hitbox");
            check(minecraft.player.getInventory().getItem(0).getItem() instanceof GunItem gun && gun.spec == WeaponSpec.M16,
                    "Model-accurate interaction equipped the highlighted weapon");
            check(InteractableHighlights.outlined(loot(decoyId)), "Second weapon becomes the single highlighted target when the closest model is removed");
        }
        if (ticks == 245) {
            check(minecraft.level.getEntity(decoyId) instanceof MapLoot,
                    "Remaining weapon stays in the world after selecting the closest model");
            // Counts one written file for each capture call from tick 25 to tick 225.
            check(frames == 8, "Eight interaction screenshots including wide blue pickup and ammo states rendered");
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread. Sets the origin, Adventure mode and the first pickup, and puts
     * the player at the block centre looking along +Z at pitch 36.
     */
    private static void setup(ServerPlayer player) {
        origin = player.blockPosition();
        player.setGameMode(GameType.ADVENTURE);
        // Night vision lasts 400 ticks, longer than the 245-tick scenario; the two false flags
        // mark it as not ambient and hide its particles in the screenshots.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, false, false));
        var loot = MapLoot.create(player.serverLevel(), new ItemStack(CombatContent.PILLS.get()),
                origin.getX() + 0.5, origin.getY() + 0.2, origin.getZ() + 2.5);
        check(player.level().addFreshEntity(loot), "Pickup spawned for highlight check");
        lootId = loot.getId();
        player.connection.teleport(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0.0f, 36.0f);
    }

    /**
     * Resolves the current pickup on the client level. It fails if the entity is not tracked yet
     * or has been removed, so using it after collection would throw.
     */
    private static MapLoot loot() {
        var entity = Minecraft.getInstance().level.getEntity(lootId);
        check(entity instanceof MapLoot, "Pickup is tracked by the viewing client");
        return (MapLoot) entity;
    }

    /**
     * Same as loot() for an explicit id; the id is added to the message to tell the two weapons
     * apart.
     */
    private static MapLoot loot(int id) {
        var entity = Minecraft.getInstance().level.getEntity(id);
        check(entity instanceof MapLoot, "Pickup is tracked by the viewing client: " + id);
        return (MapLoot) entity;
    }

    /**
     * Aims the player at yaw 0, straight ahead along +Z, with the given pitch.
     */
    private static void view(float pitch) {
        var player = Minecraft.getInstance().player;
        player.setYRot(0.0f);
        // The previous-tick rotations are set too, so interpolation does not blend in the old
        // direction.
        player.yRotO = 0.0f;
        player.setXRot(pitch);
        player.xRotO = pitch;
    }

    /**
     * Searches for the yaw whose squared aim error against the pile's selection box is closest to
     * a target value, with pitch fixed at 32. The white target is half the white limit; the blue
     * target is tan(14°)² ≈ 0.0622, with candidates at or below tan(12°)² ≈ 0.0452 rejected.
     */
    private static void aimAtAmmo(boolean blue) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockState state = minecraft.level.getBlockState(nearAmmo);
        var box = state.getShape(minecraft.level, nearAmmo).bounds().move(nearAmmo);
        double target = blue ? Math.pow(Math.tan(Math.toRadians(14.0)), 2)
                : InteractableHighlights.WHITE_AIM_ERROR_SQR / 2.0;
        float pitch = 32.0f;
        float bestYaw = Float.NaN;
        double bestGap = Double.POSITIVE_INFINITY;
        // A step of 0.25 is exact in binary, so the float loop visits exactly 281 yaws from -35 to
        // 35 without drift.
        for (float yaw = -35.0f; yaw <= 35.0f; yaw += 0.25f) {
            Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
            MapLootRenderer.AimResult aim = MapLootRenderer.boxAim(box, minecraft.player.getEyePosition(1.0f),
                    direction, InteractableHighlights.AIM_RANGE, InteractableHighlights.BLUE_AIM_ERROR_SQR);
            // A squared error of 0 or less means the ray hits the box directly, which would not
            // test the tolerance; white candidates must also stay within the white limit.
            if (aim == null || aim.errorSqr() <= 0.0
                    || blue && aim.errorSqr() <= Math.pow(Math.tan(Math.toRadians(12.0)), 2)
                    || !blue && aim.errorSqr() > InteractableHighlights.WHITE_AIM_ERROR_SQR) continue;
            // The closest to the target wins, and on a tie the earlier, more negative yaw is kept.
            double gap = Math.abs(aim.errorSqr() - target);
            if (gap < bestGap) {
                bestGap = gap;
                bestYaw = yaw;
            }
        }
        // NaN means no yaw passed the filters.
        check(!Float.isNaN(bestYaw), "Fixture has an ammo aim direction for "
                + (blue ? "wide blue" : "off-centre white"));
        var player = minecraft.player;
        player.setYRot(bestYaw);
        player.yRotO = bestYaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
    }

    /**
     * Picks the yaw whose model-accurate aim error is closest to the midpoint of the white and
     * blue limits. Pitch must already be 36, because only yaw is written.
     */
    private static void aimWithinBlueOutsideWhite(MapLoot pickup) {
        var minecraft = Minecraft.getInstance();
        EntityRenderer<? super MapLoot> renderer = minecraft.getEntityRenderDispatcher().getRenderer(pickup);
        check(renderer instanceof MapLootRenderer, "Pickup uses the model-accurate renderer");
        // The midpoint keeps the aim away from both limits, so small changes in the eye position
        // do not flip the colour.
        double middle = (InteractableHighlights.WHITE_AIM_ERROR_SQR + InteractableHighlights.BLUE_AIM_ERROR_SQR) / 2.0;
        float pitch = 36.0f;
        float bestYaw = Float.NaN;
        double bestGap = Double.POSITIVE_INFINITY;
        for (float yaw = -20.0f; yaw <= 20.0f; yaw += 0.25f) {
            Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
            var aim = ((MapLootRenderer) renderer).pickAim(pickup, minecraft.player.getEyePosition(1.0f), direction,
                    InteractableHighlights.AIM_RANGE, InteractableHighlights.BLUE_AIM_ERROR_SQR);
            // Rejects any aim at or under the white limit, so the chosen aim is blue.
            if (aim == null || aim.errorSqr() <= InteractableHighlights.WHITE_AIM_ERROR_SQR) continue;
            double gap = Math.abs(aim.errorSqr() - middle);
            if (gap < bestGap) {
                bestGap = gap;
                bestYaw = yaw;
            }
        }
        check(!Float.isNaN(bestYaw), "Fixture has an aim direction between the white and blue radii");
        minecraft.player.setYRot(bestYaw);
        minecraft.player.yRotO = bestYaw;
    }

    /**
     * Finds a far aim that is off-centre but inside the blue limit: yaw is chosen so the squared
     * error is near tan(15°)² ≈ 0.0718 and not below tan(12°)² ≈ 0.0452. Pitch must already be 11.
     */
    private static void aimAtWideBlueLoot(MapLoot pickup) {
        Minecraft minecraft = Minecraft.getInstance();
        MapLootRenderer renderer = (MapLootRenderer) minecraft.getEntityRenderDispatcher().getRenderer(pickup);
        double minimum = Math.pow(Math.tan(Math.toRadians(12.0)), 2);
        double target = Math.pow(Math.tan(Math.toRadians(15.0)), 2);
        float pitch = 11.0f;
        float bestYaw = Float.NaN;
        double bestGap = Double.POSITIVE_INFINITY;
        for (float yaw = -35.0f; yaw <= 35.0f; yaw += 0.25f) {
            Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
            MapLootRenderer.AimResult aim = renderer.pickAim(pickup, minecraft.player.getEyePosition(1.0f), direction,
                    InteractableHighlights.AIM_RANGE, InteractableHighlights.BLUE_AIM_ERROR_SQR);
            if (aim == null || aim.errorSqr() < minimum) continue;
            double gap = Math.abs(aim.errorSqr() - target);
            if (gap < bestGap) {
                bestGap = gap;
                bestYaw = yaw;
            }
        }
        check(!Float.isNaN(bestYaw), "Fixture has a far pickup inside the enlarged blue radius");
        var player = minecraft.player;
        player.setYRot(bestYaw);
        player.yRotO = bestYaw;
    }

    /**
     * Only records the name; the next frame event takes the screenshot.
     */
    private static void capture(String name) { capture = name; }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Captures only when the left2mine.interactableHighlightsOnly system property is true.
        // Otherwise the pending name stays set and no frame is counted.
        if (!Boolean.getBoolean("left2mine.interactableHighlightsOnly") || capture == null) return;
        String name = capture;
        // The request is cleared before the attempt, so a failed write is not retried every frame.
        capture = null;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // Each PNG is written next to the file named by the left2mine.combatClientReport
            // property.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            frames++;
        } catch (Exception e) {
            failure = e.toString();
        }
    }

    /**
     * Queues a task on the integrated server and blocks scenario progress until it finishes. The
     * player is looked up again by UUID on the server thread, because the client player object is
     * not the server entity.
     */
    private static void server(Consumer<ServerPlayer> task) {
        pending = true;
        var minecraft = Minecraft.getInstance();
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                // A check that fails inside the task throws IllegalStateException, which is caught
                // here and stored for tick to rethrow.
                task.accept(minecraft.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                // Cleared even on failure, so tick can run and rethrow the stored error.
                pending = false;
            }
        });
    }

    /**
     * Used on both threads; on the server thread its exception is caught and stored in failure.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    /**
     * Returns a fixed summary of the checks, shown after tick has returned true.
     */
    static String report() {
        return "PASS: Adventure-mode ammo piles and pickups use an 18-degree blue and 2.5-degree white angular radius; far off-centre pickups glow blue; off-centre white ammo can refill while in-reach blue ammo cannot; the closest visible model wins overlapping pickup selection; out-of-reach targets remain blue; Creative mode receives no custom highlight; flat ammo and node selection heights match 1.12. Eight screenshots.\n";
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private InteractableHighlightVerification() {}
}
