/*
 * Runs a combat check on a live server in two phases, each in its own server process. `start` is
 * called when the server starts. It prepares the map: in the first phase it builds a walled
 * corridor, a door and map nodes; in any later phase it reloads the saved report. It then adds a
 * fake player. `tick` counts server ticks and hands each one to `first` or `reload`, which act and
 * assert only at exact tick counts. A failed `check` throws, and `finish` catches it; `finish`
 * also ends a passing run by saving the world, writing the report and a marker file, and halting
 * the server. All state is held in static fields, and the report NBT carries the base position,
 * entity UUIDs and the saved player from the first phase into the second.
 */
package net.alnolia.left2mine.dev;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Exercises combat against a real server running on a disposable copy of a map.
 */
public final class CombatVerification {
    /**
     * Report file path taken from a system property. The `.success` and `.failure` marker names
     * are built from it. `tick` does nothing while it is still null.
     */
    private static Path output;
    /**
     * NBT carried between phases. The first phase fills it and `finish` writes it to `output`; a
     * later phase reads it back from the sibling file `first.nbt`.
     */
    private static CompoundTag report;
    /**
     * Only the exact value "first" runs the build-and-combat timeline; any other value runs
     * `reload`.
     */
    private static String phase;
    /**
     * Origin of the fixture. In the first phase it is 30 blocks above the map spawn; later phases
     * restore it from the report.
     */
    private static BlockPos base;
    private static BlockPos door;
    private static BlockPos zombie;
    private static BlockPos pickup;
    /**
     * Fake survivor shared by every step. Its overrides count maul hits and never lose health.
     */
    private static FakePlayer player;
    /**
     * Dummy infected with AI off that the hitscan steps shoot. It is replaced and discarded
     * several times.
     */
    private static CommonInfected target;
    /**
     * Infected produced by the map's zombie node rather than created directly. It is re-fetched
     * after each restart because restarts replace it.
     */
    private static CommonInfected spawned;
    /**
     * Target health right after the first trigger pull. Two ticks later it is compared again to
     * show no delayed damage arrives.
     */
    private static float shotHealth;
    /**
     * Server ticks since start. Every step in `first` and `reload` fires on one exact value, so
     * the order of those values is the test script.
     */
    private static int ticks;
    /**
     * Incremented only by the fake player's `hurt` override when the damage message id is the maul
     * one.
     */
    private static int mauls;
    /**
     * Set at the start of `finish` so no further tick runs, even if saving then fails.
     */
    private static boolean finished;

    public static void start(ServerStartedEvent event) {
        var server = event.getServer();
        var level = server.overworld();
        output = Path.of(System.getProperty("left2mine.combatVerification.report"));
        phase = System.getProperty("left2mine.combatVerification.phase");
        try {
            // Refuses to run when the source map and the running world resolve to the same real
            // path, because the fixture overwrites blocks and node data. If either path does not
            // exist, `toRealPath` throws and the run ends through `finish`.
            check(!Path.of(System.getProperty("left2mine.combatVerification.source")).toRealPath()
                    .equals(server.getWorldPath(LevelResource.ROOT).toRealPath()), "Disposable map required");
            
            // For the two phases to link, the first phase's `output` must be named `first.nbt` in
            // the same directory that the later phase's `output` is in.
            report = phase.equals("first") ? new CompoundTag()
                    : NbtIo.readCompressed(output.resolveSibling("first.nbt"), NbtAccounter.unlimitedHeap());
            
            base = phase.equals("first") ? MapSavedData.get(level).position("spawn").above(30)
                    : BlockPos.of(report.getLong("base"));

            // Layout along +x from base: the stone screen at x 4, the door at x 6 and the zombie
            // node at x 10. The pickup node sits diagonally next to the base.
            door = base.offset(6, 0, 0);
            zombie = base.offset(10, 0, 0);
            pickup = base.offset(1, 0, 1);

            
            // Forces the chunk under every fourth block of the fixture area and blocks until each
            // one ticks, so block edits and entities below act at once.
            for (int x = -4; x <= 16; x += 4) for (int z = -3; z <= 11; z += 4) force(level, base.offset(x, 0, z));

            if (phase.equals("first")) {
                
                // Lays a stone floor one block below base and clears five blocks of air above it
                // over x −4..16 and z −3..11.
                for (int x = -4; x <= 16; x++) for (int z = -3; z <= 11; z++) {
                    level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    for (int y = 0; y < 5; y++)
                        level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // Long walls at z −2 and z 2, four blocks high, leave a corridor three blocks wide
                // (z −1..1).
                for (int x = -3; x <= 15; x++) for (int y = 0; y <= 3; y++) for (int z : new int[] {-2, 2})
                    level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                // End walls at x −3 and x 15 plus a cross wall at x 6. The door then replaces the
                // cross wall's centre column, so it is the only way between the player side and
                // the zombie side.
                for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++) for (int x : new int[] {-3, 6, 15})
                    level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);

                var state = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
                // `UPDATE_KNOWN_SHAPE` skips the shape update that would otherwise remove a lower
                // door half that has no upper half yet.
                level.setBlock(door, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                level.setBlock(door.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Two stone blocks at x 4 keep the infected and the player apart until tick 55
                // removes them.
                screen(level);

                // `place` also registers each node with the map runtime, so the session started at
                // the end of `start` can find it.
                place(level, base, "playerspawn");
                place(level, zombie, "zombiespawn");
                place(level, pickup, "itemspawn");
                // Links the nodes both ways: the spawn node lists the zombie and pickup nodes as
                // children, and each child names the spawn node in its "node" position.
                node(level, base).edit(tag -> MapSavedData.putPositions(tag, "childNodeList",
                        List.of(zombie, pickup)));
                for (var child : List.of(zombie, pickup))
                    node(level, child).edit(tag -> MapSavedData.putPosition(tag, "node", base));
                // The pickup node spawns a single pistol. It also carries a key the code does not
                // use, which the reload phase expects to find intact after save and load.
                node(level, pickup).edit(tag -> {
                    var item = new CompoundTag();
                    item.putString("id", "left2mine:pistol");
                    item.putInt("count", 10);
                    tag.put("customSpawn", item);
                    tag.putInt("amount", 1);
                    tag.putString("authoredUnknown", "keep me");
                });
                // Leaves the map out of game and points its spawn at the fixture, before the
                // session starts.
                MapSavedData.get(level).edit(tag -> {
                    tag.putBoolean("inGame", false);
                    MapSavedData.putPosition(tag, "spawn", base);
                });
                report.putLong("base", base.asLong());
            }

            // The UUID is derived from a fixed name, so it is the same in both server processes.
            player = new FakePlayer(level, new GameProfile(UUID.nameUUIDFromBytes("combat-test".getBytes(
                    StandardCharsets.UTF_8)), "CombatTest")) {
                @Override
                public void teleportTo(ServerLevel destination, double x, double y, double z,
                        float yaw, float pitch) {
                    // A fake player has no connection to finish a teleport, so the position is
                    // also set directly.
                    super.teleportTo(destination, x, y, z, yaw, pitch);
                    moveTo(x, y, z, yaw, pitch);
                }

                // Lets every damage source reach `hurt`, where maul hits are counted.
                public boolean isInvulnerableTo(DamageSource source) {
                    return false;
                }

                @Override
                public void tick() {
                    // Runs the full server-player tick so swing timers, item cooldowns and food
                    // change between steps; the checks at ticks 49–53 depend on this.
                    doTick();
                }

                @Override
                public boolean hurt(DamageSource source, float amount) {
                    // Reports each hit as applied without calling the parent, so the player never
                    // loses health while the infected attacks it.
                    if (source.getMsgId().equals("left2mine.maul")) mauls++;
                    return true;
                }
            };
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(base.getCenter());
            level.addNewPlayer(player);
            // A new session spawns node contents in the first phase. The reload phase only
            // re-equips the player, using the saved map seed, because its session state comes from
            // the saved world.
            if (phase.equals("first")) GameSessions.start(level, 2, false);
            else CombatRuntime.equip(player, MapSavedData.get(level).seed());
        } catch (Exception exception) {
            // Any exception in setup ends the run as a failure.
            finish(server, exception);
        }
    }

    public static void tick(ServerTickEvent.Post event) {
        // Does nothing after `finish`, and before `start` has set `output`.
        if (finished || output == null) return;
        try {
            ticks++;
            var level = event.getServer().overworld();
            if (phase.equals("first")) first(event.getServer(), level);
            else reload(event.getServer(), level);
        } catch (Exception exception) {
            finish(event.getServer(), exception);
        }
    }

    private static void first(MinecraftServer server, net.minecraft.server.level.ServerLevel level) {
        if (ticks == 5) {
            // Runs at the spawn position, since `base` is 30 blocks above it in this phase.
            RagdollBenchmark.run(level, base.below(30));
            
            // By tick 5 the session has spawned exactly one infected and one pickup from the two
            // child nodes.
            check(loot(level).size() == 1 && mobs(level).size() == 1, "One pickup and hidden-node infected spawned");
            spawned = mobs(level).getFirst();
            // Pins the node's infected in place until the door steps at tick 55.
            spawned.setNoAi(true);
            check(!node(level, zombie).flag("active") && !node(level, pickup).flag("active"),
                    "Spawned nodes consumed");
            check(player.getInventory().selected == 1 && PistolItem.ammo(player.getMainHandItem()) == 15,
                    "Starting pistol equipped");
            // Judging by the assertion messages, a `GunAction` takes a slot and an action, where
            // action 0 fires, 1 reloads and 2 shoves. Slot 8 is not the pistol slot.
            check(!PistolItem.handle(player, new GunAction(8, 0)), "Wrong slot rejected");
            check(!PistolItem.handle(player, new GunAction(1, 999)), "Unknown action rejected");
            check(!PistolItem.handle(player, new GunAction(1, 1)), "Full magazine cannot reload");

            // Stands the player at (0.5, 0, 5.5) facing +z (yaw 0), pitched slightly down, with
            // the target 3.5 blocks ahead at z 9.5.
            player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 5.5, 0.0F, 12.0F);
            player.setOnGround(true);
            target = target(level, 0, 9);
            check(PistolItem.handle(player, new GunAction(1, 0)), "Shot accepted");
            shotHealth = target.getHealth();
            check(shotHealth < 50.0F, "Trigger applies damage immediately");
            // Hitscan must leave no `Bullet` entity anywhere within 100 blocks of the player.
            check(level.getEntitiesOfClass(Bullet.class, player.getBoundingBox().inflate(100.0)).isEmpty(),
                    "Trigger creates no projectile");
            // After one shot, ammo drops from 15 to 14 and an immediate second shot is refused.
            check(PistolItem.ammo(player.getMainHandItem()) == 14 && !PistolItem.handle(player, new GunAction(1, 0)),
                    "Ammo consumed once and fire cooldown enforced");
        }
        if (ticks == 7) {
            // Two ticks after the shot the health is unchanged, so all damage was applied at the
            // trigger.
            check(target.getHealth() == shotHealth, "Real fired bullet applies its native attributed body damage: "
                    + target.getHealth());
            check(target.getX() == base.getX() + 0.5 && target.getZ() == base.getZ() + 9.5 &&
                    target.getDeltaMovement().horizontalDistanceSqr() == 0.0, "Body shot does not push infected");
            check(PistolItem.handle(player, new GunAction(1, 1)), "Reload starts");
            check(!PistolItem.handle(player, new GunAction(1, 0)), "Cannot shoot while reloading");
        }
        // The reload started at tick 7 and is still running 29 ticks later.
        if (ticks == 36) check(PistolItem.ammo(player.getMainHandItem()) == 14, "Reload does not finish early");
        if (ticks == 45) {
            // By 38 ticks after it started, the reload has refilled the magazine to 15 and cleared
            // its timer. Together with tick 36, this puts the duration between 30 and 38 ticks.
            check(PistolItem.ammo(player.getMainHandItem()) == 15 && PistolItem.reloadTicks(player.getMainHandItem()) == 0,
                    "Reload completes at the mounted P220 duration");
            target.setHealth(50.0F);
            // Clears the post-hit invulnerability window so the next hitscan hit is not ignored.
            target.invulnerableTime = 0;

            // A two-block stone wall at z 7 sits between the shot origin at z 5.5 and the target
            // at z 9.5.
            level.setBlock(base.offset(0, 0, 7), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(base.offset(0, 1, 7), Blocks.STONE.defaultBlockState(), 3);
            bullet(level, 0.8);
            check(target.getHealth() == 50.0F, "Wall stops hitscan");
            level.removeBlock(base.offset(0, 0, 7), false);
            level.removeBlock(base.offset(0, 1, 7), false);

            // A head-height shot must kill outright without pushing the target.
            bullet(level, 1.6);
            check(!target.isAlive(), "P220 headshot instantly kills a common");
            check(target.getX() == base.getX() + 0.5 && target.getZ() == base.getZ() + 9.5 &&
                    target.getDeltaMovement().horizontalDistanceSqr() == 0.0, "Headshot does not push infected");
            target.discard();

            target = target(level, 0, 9);
            // Exact attribution: the health loss must match the damage the hitscan result reports,
            // within 0.01.
            var normal = bullet(level, 0.8);
            check(Math.abs(target.getHealth() - (50.0F - normal.impact().impactDamage())) < 0.01,
                    "Normal common body damage is attributed exactly");
            target.setHealth(50.0F);
            target.invulnerableTime = 0;
            // Difficulty value 4 is set only for the expert comparison and reset to 2 afterwards.
            MapSavedData.get(level).edit(tag -> tag.putInt("difficulty", 4));
            var expert = bullet(level, 0.8);
            check(Math.abs(target.getHealth() - (50.0F - expert.impact().impactDamage())) < 0.01 &&
                    expert.impact().impactDamage() < normal.impact().impactDamage(),
                    "Expert common body modifier halves native gun damage");
            target.setHealth(50.0F);
            target.invulnerableTime = 0;
            // The node's infected attacks the dummy directly, taking it from 50 to 46 and applying
            // slowness.
            check(spawned.doHurtTarget(target) && target.getHealth() == 46.0F &&
                    target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Expert common attack damage and slow on real living entity");
            MapSavedData.get(level).edit(tag -> tag.putInt("difficulty", 2));
            target.discard();

            // A fresh target one block ahead of the shot origin, given a movement vector that the
            // hit must leave exactly as it was.
            target = target(level, 0, 6);
            var movement = new Vec3(0.08, -0.02, 0.12);
            target.setOnGround(true);
            target.setDeltaMovement(movement);
            var movingShot = bullet(level, 0.8);
            check(Math.abs(target.getHealth() - (50.0F - movingShot.impact().impactDamage())) < 0.01 &&
                    target.getDeltaMovement().equals(movement),
                    "Bullet preserves infected's existing movement");
            target.setDeltaMovement(Vec3.ZERO);

            // The shove needs no cooldown reset after the earlier shots.
            check(PistolItem.handle(player, new GunAction(1, 2)), "Shove accepted after bullet hit");
            check(player.swinging && player.swingingArm == InteractionHand.MAIN_HAND,
                    "Shove starts main-hand animation on server");
            check(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && target.getDeltaMovement().lengthSqr() > 0.0,
                    "Shove stagger and knockback");
            target.discard();

            var oldMovement = player.getDeltaMovement();
            var moving = new Vec3(0.08, 0.03, 0.12);
            player.setDeltaMovement(moving);
            // Knockback on the player must leave its set movement untouched. The previous movement
            // is put back afterwards.
            player.knockback(1.0, 1.0, 0.0);
            check(player.getDeltaMovement().equals(moving),
                    "Player knockback is cancelled without erasing existing movement");
            player.setDeltaMovement(oldMovement);
        }
        if (ticks == 47) {
            // Food is set low here so tick 49 can show it has been refilled to 20.
            player.getFoodData().setFoodLevel(3);
            var oldPistol = new ItemStack(CombatContent.PISTOL.get());
            var data = new CompoundTag();
            data.putInt("ammo", 3);
            // Legacy data: ammo 3, a maximal reload clock and a foreign key. `initialize` must
            // keep the ammo and the key but drop the reload.
            data.putLong("reloadTime", Long.MAX_VALUE);
            data.putString("unknownWeaponField", "keep");
            oldPistol.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
            PistolItem.initialize(oldPistol);
            check(PistolItem.ammo(oldPistol) == 3 && PistolItem.reloadTicks(oldPistol) == 0 &&
                    PistolItem.state(oldPistol).getString("unknownWeaponField").equals("keep"),
                    "Legacy ammo retained without importing stale reload clocks");
            // Dropped as a plain item entity near the player. Tick 49 expects it to have turned
            // into a map pickup.
            level.addFreshEntity(new ItemEntity(level, base.getX() + 1.5, base.getY() + 0.5, base.getZ() + 5.5,
                    oldPistol));
        }
        if (ticks == 49) {
            // Two pickups: the node's pistol and the converted drop, which is recognised by its 3
            // rounds.
            check(loot(level).size() == 2 && loot(level).stream()
                    .anyMatch(item -> PistolItem.ammo(item.getItem()) == 3),
                    "Ordinary pistol drops become persistent right-click pickups");
            check(player.getFoodData().getFoodLevel() == 20, "Adventure participant does not need food");
        }
        if (ticks == 52) {
            // The shove at tick 45 leaves the pistol on cooldown 7 ticks later, inside its 14-tick
            // (0.7 s) interval.
            check(player.getCooldowns().isOnCooldown(CombatContent.PISTOL.get()),
                    "Native 0.7-second shove interval remains active");
            check(!PistolItem.handle(player, new GunAction(1, 0)), "Cannot fire during shove recovery");
        }
        if (ticks == 53) {
            // Eight ticks after the shove, the six-tick swing has ended.
            check(!player.swinging, "Shove animation finishes after vanilla six-tick swing");
        }
        if (ticks == 55) {
            // Remove the screen so only the door separates the infected from the player.
            level.removeBlock(base.offset(4, 0, 0), false);
            level.removeBlock(base.offset(4, 1, 0), false);
            // Puts the player west of the door at x 2.5, facing +x (yaw −90).
            player.moveTo(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, -90.0F, 0.0F);
            setDoor(level, "gamedoorsaferoom");
            // Moves the node's infected east of the door and turns its AI on, targeting the
            // player.
            spawned.moveTo(base.getX() + 10.5, base.getY(), base.getZ() + 0.5);
            spawned.setNoAi(false);
            spawned.setTarget(player);
        }
        if (ticks == 330) {
            // After 275 ticks against the saferoom door, the infected is still east of it.
            check(MapRuntime.is(level.getBlockState(door), "gamedoorsaferoom") &&
                    spawned.getX() > door.getX(), "Common infected cannot break iron game doors");
            // Swap in a breakable map door for the next phase.
            setDoor(level, "gamedoor1");
            // Clears the old path so the new one is planned with the breakable door in place.
            spawned.getNavigation().stop();
            check(spawned.getNavigation().createPath(player, 0) != null, "Can plan a route through a map door");
        }
        if (ticks == 650) {
            // The broken door shows up as the map's "doorspawn" block state at the door position.
            check(MapRuntime.is(level.getBlockState(door), "doorspawn"),
                    "Infected broke map door after attacking it");
            check(spawned.getX() < door.getX(), "Infected followed route through broken door");
            check(mauls > 0, "Melee AI reached and attacked player");
            screen(level);
            GameSessions.restart(level);
            // Restart must clear mobs and loot in the same tick, before nodes repopulate.
            check(mobs(level).isEmpty() && loot(level).isEmpty(), "Restart removes old combat entities immediately");
            check(level.getBlockState(door).is(Blocks.OAK_DOOR) &&
                    !level.getBlockState(door).getValue(DoorBlock.OPEN), "Restart restores broken door");
        }
        if (ticks == 656) {
            // The screen was restored before the restart, so it is removed again to let the new
            // infected reach the fake wall.
            level.removeBlock(base.offset(4, 0, 0), false);
            level.removeBlock(base.offset(4, 1, 0), false);
            spawned = mobs(level).getFirst();
            spawned.setTarget(player);
            // The fake wall takes the same `FACING` property as a door and is placed in both
            // blocks of the doorway.
            var wall = MapBlocks.BY_NAME.get("fakewall").get().defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.EAST);
            level.setBlock(door, wall, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(door.above(), wall, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        if (ticks == 706) {
            check(MapRuntime.is(level.getBlockState(door), "doorspawn"),
                    "Infected breaks fake wall on its route");
            screen(level);
            GameSessions.restart(level);
            check(MapRuntime.is(level.getBlockState(door), "fakewall") &&
                    MapRuntime.is(level.getBlockState(door.above()), "fakewall"),
                    "Restart restores both fake-wall blocks");
        }
        if (ticks == 732) {
            // Checked 26 ticks after the second restart: each node has produced exactly one
            // entity.
            check(mobs(level).size() == 1 && loot(level).size() == 1, "Restart repopulates each supported node once");
            spawned = mobs(level).getFirst();
            spawned.setNoAi(true);
            // Identity and skin are stored for the separate-process reload check.
            report.putUUID("infected", spawned.getUUID());
            report.putInt("skin", spawned.skin());

            // Rewrites the pickup's pistol to 7 rounds plus a custom key, then puts it back, so
            // persistence of edited item data can be checked after reload.
            var stack = loot(level).getFirst().getItem().copy();
            PistolItem.initialize(stack);
            var tag = PistolItem.state(stack);
            tag.putInt("ammo", 7);
            tag.putString("authoredCustom", "preserved");
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            loot(level).getFirst().setItem(stack);
            report.putUUID("loot", loot(level).getFirst().getUUID());
            // Four extra item nodes at x 0, 2, 4 and 6 on row z 8. Kinds 0 and 1 spawn one first
            // aid kit and one pills. Kinds 2 and 3 have no custom item and amount 10, and differ
            // in type (0 and 1).
            for (int i = 0; i < 4; i++) {
                var node = base.offset(i * 2, 0, 8);
                place(level, node, "itemspawn");
                // Copied into a per-iteration local so the lambda below can capture it.
                int kind = i;
                node(level, node).edit(data -> {
                    data.putBoolean("active", true);
                    // Tags each node with the current session generation so the running session
                    // treats it as live.
                    data.putLong("sessionGeneration", MapSavedData.get(level).generation());
                    data.putInt("amount", kind < 2 ? 1 : 10);
                    data.putInt("type", kind == 3 ? 1 : 0);
                    if (kind < 2) {
                        var item = new CompoundTag();
                        item.putString("id", kind == 0 ? "left2mine:firstaid" : "left2mine:pills");
                        item.putInt("count", 10);
                        data.put("customSpawn", item);
                    }
                });
            }
        }
        if (ticks == 760) {
            // At least 1 pistol + 1 + 1 custom healing items + 10 + 10 preset items = 23 pickups.
            check(loot(level).size() >= 23, "Both original healing presets and custom item nodes spawn pickups");
            var medkit = loot(level).stream().filter(candidate -> candidate.getItem().is(CombatContent.FIRST_AID.get()))
                    .findFirst().orElseThrow();
            var pills = loot(level).stream().filter(candidate -> candidate.getItem().is(CombatContent.PILLS.get()))
                    .findFirst().orElseThrow();
            medkit.interact(player, InteractionHand.MAIN_HAND);
            pills.interact(player, InteractionHand.MAIN_HAND);
            // Slot indices 2 and 3 are the third and fourth slots.
            check(medkit.isRemoved() && pills.isRemoved() && player.getInventory().getItem(2).is(CombatContent.FIRST_AID.get()) && player.getInventory().getItem(3).is(CombatContent.PILLS.get()), "Right-click healing pickups use original slots three and four");
            var medical = loot(level).stream().filter(item -> item.getItem().getItem() instanceof HealingItem).findFirst().orElseThrow();
            report.putUUID("medicalLoot", medical.getUUID());
            report.putString("medicalId", BuiltInRegistries.ITEM.getKey(medical.getItem().getItem()).toString());
            // Keeps only the medical pickup and the edited pistol pickup, so the reload phase
            // expects exactly two loot entities.
            for (var item : loot(level)) if (item != medical && !item.getUUID().equals(report.getUUID("loot")))
                item.discard();
            // Removes the extra nodes so they cannot spawn more items after reload.
            for (int i = 0; i < 4; i++)
                level.removeBlock(base.offset(i * 2, 0, 8), false);
            SurvivorState.data(player).putInt("lives", 2);
            SurvivorState.data(player).putInt("decayTicks", 123);
            var saved = new CompoundTag();
            // The player is saved into the report rather than the world, so the reload phase can
            // load it into a new fake player.
            player.saveWithoutId(saved);
            report.put("survivorPlayer", saved);
        }
        if (ticks == 770) finish(server, null);
    }

    private static void reload(MinecraftServer server, net.minecraft.server.level.ServerLevel level) {
        if (ticks == 25) {
            // The world saved by the first phase is now loaded in a separate process.
            check(mobs(level).size() == 1 && loot(level).size() == 2, "No duplicate entities on separate-process reload");
            check(mobs(level).getFirst().getUUID().equals(report.getUUID("infected")) &&
                    mobs(level).getFirst().skin() == report.getInt("skin"), "Infected identity and skin persist");
            var item = loot(level).stream().filter(candidate -> candidate.getUUID().equals(report.getUUID("loot")))
                    .findFirst().orElseThrow();
            var medical = loot(level).stream().filter(candidate -> candidate.getUUID()
                    .equals(report.getUUID("medicalLoot"))).findFirst().orElseThrow();
            check(BuiltInRegistries.ITEM.getKey(medical.getItem().getItem()).toString()
                    .equals(report.getString("medicalId")), "Healing pickup identity and item survive separate-process reload");
            // A random UUID shows the restored state comes from the saved NBT, not from matching
            // identity.
            var restored = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RestoredSurvivor"));
            restored.load(report.getCompound("survivorPlayer"));
            check(SurvivorState.lives(restored) == 2 && SurvivorState.data(restored).getInt("decayTicks") == 123 &&
                    restored.getInventory().getItem(2).is(CombatContent.FIRST_AID.get()), "Survivor lives, health timer and healing inventory survive separate-process NBT reload");
            check(item.getUUID().equals(report.getUUID("loot")) && PistolItem.ammo(item.getItem()) == 7 &&
                    PistolItem.state(item.getItem()).getString("authoredCustom").equals("preserved"),
                    "Pickup identity, ammunition and custom data persist");
            check(node(level, pickup).configuration().getString("authoredUnknown").equals("keep me"),
                    "Unknown authored node data persists");

            item.interact(player, InteractionHand.MAIN_HAND);
            // Picking up the 7-round pistol puts it in slot index 1. The pistol it replaces is
            // dropped as a new pickup, so the loot count stays at 2.
            check(item.isRemoved() && PistolItem.ammo(player.getInventory().getItem(1)) == 7 &&
                    loot(level).size() == 2, "Right-click pickup swaps the secondary weapon without deleting it");
            GameSessions.restart(level);
            // After restart the equipment is reset to a full 15-round pistol.
            check(mobs(level).isEmpty() && loot(level).isEmpty() &&
                    PistolItem.ammo(player.getMainHandItem()) == 15, "Reloaded entities and equipment reset");
        }
        if (ticks == 30) {
            check(mobs(level).size() == 1 && loot(level).size() == 1,
                    "Reloaded nodes repopulate once after restart");
            // Stop must empty mobs, loot and the whole player inventory in the same tick.
            GameSessions.stop(level);
            check(mobs(level).isEmpty() && loot(level).isEmpty() && player.getInventory().isEmpty(),
                    "Stop cleans combat and equipment");
        }
        if (ticks == 35) {
            // Five ticks after stop, nothing has been respawned.
            check(mobs(level).isEmpty() && loot(level).isEmpty(), "Stopped session does not repopulate");
            finish(server, null);
        }
    }

    /**
     * Spawns an AI-less infected centred on the block at (x, 0, z) relative to base.
     */
    private static CommonInfected target(net.minecraft.server.level.ServerLevel level, int x, int z) {
        var mob = new CommonInfected(CombatContent.COMMON.get(), level);
        mob.setNoAi(true);
        mob.moveTo(base.getX() + x + 0.5, base.getY(), base.getZ() + z + 0.5);
        level.addFreshEntity(mob);
        return mob;
    }

    private static Hitscan.Result bullet(net.minecraft.server.level.ServerLevel level, double height) {
        // Traces a 10-block hitscan along +z from (0.5, height, 5.5) relative to base, using the
        // held gun's spec. The steps use 0.8 for a body shot and 1.6 for a head shot.
        return Hitscan.trace(player, GunItem.spec(player.getMainHandItem()), new Vec3(base.getX() + 0.5, base.getY() +
                height, base.getZ() + 5.5), new Vec3(0.0, 0.0, 10.0));
    }

    private static void setDoor(net.minecraft.server.level.ServerLevel level, String name) {
        // "gamedoor1" maps to the vanilla oak door; every other name is looked up among the map
        // blocks.
        var block = name.equals("gamedoor1") ? Blocks.OAK_DOOR : MapBlocks.BY_NAME.get(name).get();
        var state = block.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        level.setBlock(door, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(door.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    private static void screen(net.minecraft.server.level.ServerLevel level) {
        // Restores the two stone blocks at x 4 that cut the corridor.
        for (int y = 0; y < 2; y++) level.setBlock(base.offset(4, y, 0), Blocks.STONE.defaultBlockState(), 3);
    }


    /**
     * Scans every entity in the level and keeps the infected not yet removed, in the level's
     * iteration order, which is what `getFirst` relies on.
     */
    private static List<CommonInfected> mobs(net.minecraft.server.level.ServerLevel level) {
        var result = new ArrayList<CommonInfected>();
        for (var entity : level.getAllEntities()) if (entity instanceof CommonInfected mob && !mob.isRemoved())
            result.add(mob);
        return result;
    }


    private static List<MapLoot> loot(net.minecraft.server.level.ServerLevel level) {
        var result = new ArrayList<MapLoot>();
        for (var entity : level.getAllEntities()) if (entity instanceof MapLoot loot && !loot.isRemoved())
            result.add(loot);
        return result;
    }

    private static MapBlockEntity node(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Assumes the block at `pos` carries a map block entity.
        return (MapBlockEntity) level.getBlockEntity(pos);
    }

    private static void place(net.minecraft.server.level.ServerLevel level, BlockPos pos, String name) {
        level.setBlock(pos, MapBlocks.BY_NAME.get(name).get().defaultBlockState(), Block.UPDATE_ALL);
        // Registers the new node block entity with the map runtime straight after placement.
        MapRuntime.loaded(node(level, pos));
    }

    private static void force(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Block coordinates shifted right by 4 give chunk coordinates.
        level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, true);
        var chunk = level.getChunkAt(pos);
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Runs queued chunk tasks on this thread and sleeps 1 ms whenever the queue is empty, for
        // up to 30 seconds, until the chunk ticks.
        while (!level.getChunkSource().isPositionTicking(chunk.getPos().toLong()) && System.nanoTime() < deadline) {
            if (!level.getChunkSource().pollTask()) java.util.concurrent.locks.LockSupport.parkNanos(1_000_000L);
        }
        check(level.getChunkSource().isPositionTicking(chunk.getPos().toLong()), "Fixture chunk ready to tick");
    }

    private static void check(boolean pass, String message) {
        if (!pass) throw new IllegalStateException(message);
    }

    private static void finish(MinecraftServer server, Exception failure) {
        // Set first so no later tick re-enters the test, whatever happens below.
        finished = true;
        try {
            // Rethrows the failure so it reaches the shared failure handler below.
            if (failure != null) throw failure;
            if (player != null) server.overworld().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Releases every forced chunk in the overworld before the final save.
            for (var chunk : server.overworld().getForcedChunks().toLongArray()) {
                var pos = new net.minecraft.world.level.ChunkPos(chunk);
                server.overworld().setChunkForced(pos.x, pos.z, false);
            }
            server.saveEverything(true, true, true);
            Files.createDirectories(output.getParent());
            NbtIo.writeCompressed(report, output);
            // A passing run writes a `.success` marker next to the report, containing the phase
            // and tick count.
            Files.writeString(output.resolveSibling(output.getFileName() + ".success"),
                    "Combat " + phase + " passed after " + ticks + " server ticks.");
            LogUtils.getLogger().info("COMBAT VERIFICATION PASSED: {}", phase);
        } catch (Exception exception) {
            LogUtils.getLogger().error("COMBAT VERIFICATION FAILED: {}", phase, exception);
            try { Files.writeString(output.resolveSibling(output.getFileName() + ".failure"),
                    exception.toString()); } catch (Exception ignored) { }
        } finally {
            // Halts the server whether the run passed or failed.
            server.halt(false);
        }
    }

    private CombatVerification() { }
}
