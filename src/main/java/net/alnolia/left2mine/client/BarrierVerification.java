/*
 * Runs a staged, tick-by-tick in-game check that barrier blocks stop players, survivor bots,
 * attack traces and ragdolls while infected, thrown objects and projectiles pass through, and it
 * fails on the first mismatch. The client side calls tick(), which marks the run as started,
 * rethrows any server failure and performs a one-time client collision check. The server level
 * tick then advances run() through phases 0 to 5, building arenas relative to base and counting
 * ticks in age. The two sides share only the volatile flags, base and the failure text. check()
 * records each passed message so report() and the failure text can list them.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GrenadeKind;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpitProjectile;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/**
 * Registered for the client dist only, yet its handler reacts to ServerLevel ticks, so the
 * integrated server thread and the client thread meet through the volatile fields below.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BarrierVerification {
    /**
     * Set by tick(); the server handler does nothing until the client side has begun polling.
     */
    private static volatile boolean started;
    /**
     * Set at the end of phase 5 and returned by tick(); once true the server handler stops running
     * phases.
     */
    private static volatile boolean done;
    /**
     * Set by tick() after the client-side barrier checks pass; phase 1 requires it by age 50.
     */
    private static volatile boolean clientChecked;
    /**
     * Non-null once a server step throws; holds the error plus the completed checks, and tick()
     * rethrows it on the client side.
     */
    private static volatile String failure;
    /**
     * Anchor of every arena: the player's column at Y 180, chosen in phase 0, and every offset and
     * at() position is relative to it. It stays null until phase 0 runs, which keeps the client
     * check waiting.
     */
    private static volatile BlockPos base;
    /**
     * Current stage, 0 to 5, of run(); age counts server ticks since the stage began and is reset
     * to 0 on each transition.
     */
    private static int phase;
    private static int age;
    private static CommonInfected common;
    private static SpecialInfected special;
    private static SurvivorBot bot;
    private static MapLoot falling;
    /**
     * Latched during phase 3, because climbing() may be false again by the time the check at age
     * 180 runs.
     */
    private static boolean commonClimbed;
    private static boolean specialClimbed;
    /**
     * Entities launched at the wall in phase 1; crossed is a set, so each entity seen past the
     * wall counts once however many ticks it stays there.
     */
    private static final List<Entity> thrown = new ArrayList<>();
    private static final Set<Entity> crossed = new HashSet<>();
    /**
     * Messages of passed checks in order, used by report() and appended to the failure text.
     */
    private static final List<String> checks = new ArrayList<>();

    static boolean tick() {
        started = true;
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The client check runs only once, after the server has set base and the barrier block has
        // reached the client level. Until both have happened it is skipped quietly, and phase 1
        // only requires it to have passed by age 50.
        if (!clientChecked && base != null && minecraft.level.getBlockState(base).is(Blocks.BARRIER)) {
            BlockState state = minecraft.level.getBlockState(base);
            if (state.getCollisionShape(minecraft.level, base, CollisionContext.of(minecraft.player)).isEmpty()) {
                throw new IllegalStateException("Client player passes through barrier");
            }
            // Created on the client level but never added, only to supply an infected collision
            // context.
            CommonInfected ghost = CombatContent.COMMON.get().create(minecraft.level);
            if (!state.getCollisionShape(minecraft.level, base, CollisionContext.of(ghost)).isEmpty()) {
                throw new IllegalStateException("Client infected still collides with barrier");
            }
            // Shrinking the block box by 0.05 keeps blocks that merely touch its faces, such as
            // the stone floor under base, out of the query, so only the base barrier is tested.
            AABB bounds = new AABB(base).inflate(-0.05);
            if (!RagdollCollisions.in(minecraft.level).blocks(bounds).isEmpty()) {
                throw new IllegalStateException("Client ragdoll sees barrier collision");
            }
            clientChecked = true;
        }
        // Tells the client-side caller whether every phase has finished.
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Boolean.getBoolean is true only when the system property equals "true", so the run stays
        // idle in ordinary sessions; it also waits for the client to start and stops after success
        // or failure.
        if (!Boolean.getBoolean("left2mine.barrierOnly")
                || !started
                || done
                || failure != null
                || !(event.getLevel() instanceof ServerLevel level)
                || level.players().isEmpty()) {
            return;
        }
        // Only the first player in the level is moved around and used as the target.
        ServerPlayer player = level.players().getFirst();
        try {
            // Any exception, including a failed check(), ends the run by filling failure, and
            // later ticks return early.
            run(level, player);
        } catch (Exception error) {
            failure = error + "\nCompleted checks:\n" + String.join("\n", checks);
        }
    }

    private static void run(ServerLevel level, ServerPlayer player) {
        // Phase 0 runs once: it resets game state, builds the arena and performs every check that
        // needs no elapsed ticks, calling move() directly so that collisions resolve at once.
        if (phase == 0) {
            if (MapSavedData.get(level).inGame()) {
                GameSessions.stop(level);
            }
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            BotTeam.clear(level);
            SurvivorRuntime.reset(player);
            // clearArena then supplies the only real ground, a stone layer one block below base.
            base = player.blockPosition().atY(180);
            clearArena(level);
            wall(level);
            player.setGameMode(GameType.ADVENTURE);
            player.setInvulnerable(true);
            player.setHealth(20);
            // The player starts at relative x -1.5 (centre 0.5 minus 2) in lane z -9. An unblocked
            // 4-block move would end at +2.5, but the wall face at base.x stops the player short,
            // so the check expects X < base.x.
            player.teleportTo(level, at(-2, 0, -9).x, base.getY(), at(0, 0, -9).z, 270, 0);
            player.move(MoverType.SELF, new Vec3(4, 0, 0));
            check(player.getX() < base.getX(), "Player movement remains blocked by barrier walls");

            // AI is off so the bot stays where each step puts it.
            bot = BotContent.SURVIVOR.get().create(level);
            bot.setNoAi(true);
            bot.setPos(at(-2, 0, -7));
            level.addFreshEntity(bot);
            bot.move(MoverType.SELF, new Vec3(4, 0, 0));
            check(bot.getX() < base.getX(), "Survivor bot movement remains blocked by barrier walls");

            // Never added to the level; it only exercises infected movement. From x -1.5 an
            // unblocked 4-block move ends at +2.5, beyond base.x + 1, the wall's far face.
            CommonInfected ghost = CombatContent.COMMON.get().create(level);
            ghost.setPos(at(-2, 0, 0));
            ghost.move(MoverType.SELF, new Vec3(4, 0, 0));
            check(ghost.getX() > base.getX() + 1, "Infected movement passes through barriers");

            // base is a wall barrier here: without an entity context it has no collision shape but
            // keeps its outline shape.
            BlockState state = level.getBlockState(base);
            check(state.getCollisionShape(level, base).isEmpty()
                            && !state.getShape(level, base).isEmpty(),
                    "Context-free physics ignores barriers while builders can still select them");
            check(!Blocks.STONE.defaultBlockState()
                            .getCollisionShape(level, base, CollisionContext.of(ghost))
                            .isEmpty(),
                    "Ordinary terrain collision is unchanged");

            // A ray at height 1 from x -1.5 to x +2.5 crosses the wall block at base.above();
            // OUTLINE must hit it and VISUAL must miss it.
            Vec3 rayStart = at(-2, 1, 0);
            Vec3 rayEnd = at(2, 1, 0);
            for (LivingEntity actor : List.of(player, bot)) {
                check(CombatSight.clipAttack(level, rayStart, rayEnd, actor).getType() == HitResult.Type.MISS,
                        "Survivor attack traces pass through barrier walls: " + actor.getType());
            }
            check(level.clip(new ClipContext(
                            rayStart, rayEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
                            .getType() == HitResult.Type.BLOCK,
                    "Builder selection still targets the barrier");
            check(level.clip(new ClipContext(
                            rayStart, rayEnd, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
                            .getType() == HitResult.Type.MISS,
                    "Third-person camera traces ignore barrier walls");
            // Swapping the crossed wall block for stone proves clipAttack still stops at real
            // blocks; the barrier is restored so the wall stays whole for later steps.
            level.setBlock(base.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            check(CombatSight.clipAttack(level, rayStart, rayEnd, player).getType() == HitResult.Type.BLOCK,
                    "Ordinary walls still stop survivor attack traces");
            level.setBlock(base.above(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);

            // A 0.4-wide box at relative x -1.5 and height 1, swept 4 blocks east, must come back
            // with its full motion, meaning no barrier face shortened the sweep.
            AABB box = new AABB(at(-2, 1, 0).add(-0.2, 0, -0.2), at(-2, 1, 0).add(0.2, 0.4, 0.2));
            Vec3 motion = new Vec3(4, 0, 0);
            check(RagdollCollisions.clip(box, motion,
                            RagdollCollisions.in(level).blocks(box.expandTowards(motion))).equals(motion),
                    "Ragdoll collision sweep passes through barrier wall");

            // A 5x5 barrier floor at height 3 over relative x and z 8 to 12; its top surface is at
            // base.y + 4.
            for (int x = 8; x <= 12; x++) {
                for (int z = 8; z <= 12; z++) {
                    level.setBlock(base.offset(x, 3, z), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            // Dropping 2 from base.y + 4 would end at base.y + 2 if nothing held the bot; staying
            // within 0.01 of base.y + 4 shows that the floor held it.
            bot.setPos(at(10, 4, 10));
            bot.move(MoverType.SELF, new Vec3(0, -2, 0));
            check(Math.abs(bot.getY() - base.getY() - 4) < 0.01, "Barrier floors still support survivor bots");
            // A collider ray from height 5 down to height 2 must hit the floor block itself, at
            // offset (10, 3, 10).
            check(level.clip(new ClipContext(at(10, 5, 10), at(10, 2, 10), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, bot)).getBlockPos().equals(base.offset(10, 3, 10)),
                    "Bot ground probes still find barrier floors");

            player.teleportTo(level, at(9, 4, 9).x, base.getY() + 4, at(9, 4, 9).z, 0, 0);
            player.move(MoverType.SELF, new Vec3(0, -2, 0));
            check(Math.abs(player.getY() - base.getY() - 4) < 0.01, "Barrier floors still support players");
            // Starting on the floor's top, the ghost must drop below height 3, that is, through
            // the floor block.
            ghost.setPos(at(11, 4, 11));
            ghost.move(MoverType.SELF, new Vec3(0, -2, 0));
            check(ghost.getY() < base.getY() + 3, "Infected cannot stand on invisible barrier floors");

            // The player waits at relative x +4.5, east of the wall, as the target for the
            // navigation checks and for phase 2.
            player.teleportTo(level, at(4, 0, 0).x, base.getY(), at(4, 0, 0).z, 90, 0);
            phase = 1;
            age = 0;
            return;
        }
        // age is incremented before any stage test, so the first tick after a transition sees age
        // 1.
        age++;
        if (phase == 1) {
            // Scanned on every phase-1 tick, so an entity counts even if it later moves back west;
            // the 1.2 threshold is 0.2 past the wall's far face.
            for (Entity entity : thrown) {
                if (entity.getX() > base.getX() + 1.2) {
                    crossed.add(entity);
                }
            }
            if (age == 3) {
                // The target is on the floor's edge column x 8; the last node must be at base.y +
                // 4, the standing height on the floor, not inside the floor block.
                Path path = bot.getNavigation().createPath(base.offset(8, 4, 10), 0);
                check(path != null && path.canReach()
                                && path.getNode(path.getNodeCount() - 1).y == base.getY() + 4,
                        "Bot pathfinding keeps the correct height on barrier floors");
            }
            if (age == 7) {
                // From relative x -4 the bot must reach the player at +4.5 across the wall. The
                // route only counts if no node sits inside a barrier block, so it has to go around
                // a wall end at z ±10.
                bot.setPos(at(-4, 0, 0));
                bot.setOnGround(true);
                Path path = bot.getNavigation().createPath(player, 0);
                check(path != null && path.canReach() && avoidsBarriers(level, path),
                        "Bot navigation routes around barrier walls");
            }
            if (age == 11) {
                InfectedPaths.Result route = InfectedPaths.survivorRoute(
                        level, base.offset(-4, 0, -9), base.offset(4, 0, -9));
                check(route.reaches() && avoidsBarriers(level, route.path()),
                        "Survivor route prediction also respects barriers; searched="
                                + route.searched() + ", path=" + route.path());
            }
            if (age == 15) {
                // Infected ignore barriers, so a straight path from -4 to +4 needs roughly nine
                // nodes, under 12, while a detour around a wall end at z ±10 would need far more.
                InfectedPaths.Result route = InfectedPaths.findCommon(level, base.west(4), base.east(4));
                check(route.reaches() && route.path().getNodeCount() < 12,
                        "Director reachability takes the direct infected route through barriers");
            }
            if (age == 18) {
                // Spawned at age 18, which leaves 32 ticks of flight before the count at age 50.
                spawnThrows(level, player);
            }
            if (age == 50) {
                // Each launched entity must have been seen past the wall at least once.
                check(crossed.size() == thrown.size(),
                        "Both cans, all three throwables, weapon, supply, vanilla item and spit cross the barrier ("
                                + crossed.size() + "/" + thrown.size() + ")");
                check(clientChecked, "Client collision agrees for player, infected and ragdoll");
                // Tears down the phase-1 objects and rebuilds the bare arena and wall. A common
                // and a tank are then placed four blocks west of the wall, targeting the player at
                // +4.5, so they cross under their own AI.
                thrown.forEach(Entity::discard);
                bot.discard();
                CombatRuntime.cleanup(level);
                clearArena(level);
                wall(level);
                common = CombatContent.COMMON.get().create(level);
                common.setPos(at(-4, 0, 0));
                common.setOnGround(true);
                common.setTarget(player);
                level.addFreshEntity(common);
                special = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
                special.setPos(at(-4, 0, 4));
                special.setOnGround(true);
                special.setTarget(player);
                level.addFreshEntity(special);
                phase = 2;
                age = 0;
            }
        } else if (phase == 2 && age >= 80) {
            // After at least 80 ticks, each attacker must be east of the wall and within 3 blocks
            // of the player.
            check(common.getX() > base.getX() + 1 && common.distanceTo(player) < 3,
                    "Common naturally paths and runs through the barrier to its target");
            check(special.getX() > base.getX() + 1 && special.distanceTo(player) < 3,
                    "Special infected naturally paths and runs through the barrier");
            common.discard();
            special.discard();
            // The new arena has no wall. A stone block 3 wide, 5 deep and 4 high at relative x 0
            // to 2 has its top at base.y + 4, and barriers fill heights 4 to 7 above it and one
            // column west of it, in front of the ledge top.
            clearArena(level);
            for (int x = 0; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    for (int y = 0; y < 4; y++) {
                        level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            for (int x = -1; x <= 1; x++) {
                for (int z = -2; z <= 2; z++) {
                    for (int y = 4; y < 8; y++) {
                        level.setBlock(base.offset(x, y, z), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            // The player stands on the stone top at x +2.5, so attackers starting at x -4 have to
            // climb.
            player.teleportTo(level, at(2, 4, 0).x, base.getY() + 4, at(2, 4, 0).z, 90, 0);
            common = CombatContent.COMMON.get().create(level);
            common.setPos(at(-4, 0, 0));
            common.setOnGround(true);
            common.setTarget(player);
            level.addFreshEntity(common);
            special = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            special.setPos(at(-4, 0, 2));
            special.setOnGround(true);
            special.setTarget(player);
            level.addFreshEntity(special);
            // Searching from the block west of base toward the east, the climb must end at
            // base.above(4), the spot on top of the stone, even though that spot is itself filled
            // with barrier.
            CommonClimbing.Route ledge = CommonClimbing.find(level, common, base.west(), Direction.EAST);
            check(ledge != null && ledge.to().equals(base.above(4)),
                    "Stone ledge remains climbable with barriers above and in front of its top");
            phase = 3;
            age = 0;
        } else if (phase == 3) {
            commonClimbed |= common.climbing();
            specialClimbed |= special.climbing();
            // Requires a climb to have been seen and a final height of at least base.y + 3.9,
            // which means standing on the stone top at base.y + 4.
            if (age >= 180) {
                check(commonClimbed && common.getY() >= base.getY() + 3.9 && common.distanceTo(player) < 3,
                        "Common climbs and mantles through barrier headroom to the real ledge");
                check(specialClimbed && special.getY() >= base.getY() + 3.9 && special.distanceTo(player) < 3,
                        "Special infected climbs and mantles through barrier headroom");
                common.discard();
                special.discard();
                clearArena(level);
                // Next stage: a 5x5 barrier floor at height 3 centred on base, with pistol loot
                // dropped from height 6 above it; the stone layer at -1 is the only real ground.
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        level.setBlock(base.offset(x, 3, z), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                falling = MapLoot.create(level, CombatContent.gun(WeaponSpec.PISTOL).getDefaultInstance(),
                        at(0, 6, 0).x, base.getY() + 6, at(0, 6, 0).z);
                level.addFreshEntity(falling);
                phase = 4;
                age = 0;
            }
        } else if (phase == 4 && age >= 65) {
            // After 65 ticks the loot must be below height 1, that is, on the stone whose top is
            // base.y, and must report resting.
            check(falling.getY() < base.getY() + 1 && falling.resting(),
                    "Physical equipment falls through a barrier floor and settles on real ground");
            // base.above(3) is the floor's centre block, the one the loot fell through.
            check(level.getBlockState(base.above(3)).is(Blocks.BARRIER),
                    "All checks preserve the authored barrier blocks");

            // The resting loot's extra save data is copied onto fresh loot placed on the barrier
            // floor's top at height 4. The reloaded entity therefore starts from state saved while
            // resting, at a spot where only a barrier is beneath it.
            CompoundTag saved = new CompoundTag();
            falling.addAdditionalSaveData(saved);
            falling.discard();
            falling = MapLoot.create(level, CombatContent.gun(WeaponSpec.PISTOL).getDefaultInstance(),
                    at(0, 4, 0).x, base.getY() + 4, at(0, 4, 0).z);
            falling.readAdditionalSaveData(saved);
            level.addFreshEntity(falling);
            phase = 5;
            age = 0;
        } else if (phase == 5 && age >= 65) {
            check(falling.getY() < base.getY() + 1 && falling.resting(),
                    "Reloaded resting equipment rechecks its support and falls through a former barrier floor");
            falling.discard();
            // Restores normal game mode and vulnerability before signalling completion.
            player.setGameMode(GameType.CREATIVE);
            player.setInvulnerable(false);
            done = true;
        }
    }

    private static void spawnThrows(ServerLevel level, ServerPlayer player) {
        // Each entity gets its own lane, two blocks apart along z starting at -9, at height 4 and
        // relative x -3. This keeps every flight inside the wall's span of z -10 to 10 and heights
        // 0 to 7.
        int lane = -9;
        for (CarryableKind kind : CarryableKind.values()) {
            CarryableEntity can = CarryableEntity.create(level, kind.item().getDefaultInstance(),
                    at(-3, 4, lane));
            can.setOwner(player);
            launch(level, can);
            lane += 2;
        }
        for (GrenadeKind kind : GrenadeKind.values()) {
            ThrownWeapon grenade = kind.entity().create(level);
            grenade.setOwner(player);
            grenade.setPos(at(-3, 4, lane));
            launch(level, grenade);
            lane += 2;
        }
        for (Item item : List.of(CombatContent.gun(WeaponSpec.PISTOL), CombatContent.PILLS.get())) {
            Vec3 pos = at(-3, 4, lane);
            launch(level, MapLoot.create(level, item.getDefaultInstance(), pos.x, pos.y, pos.z));
            lane += 2;
        }
        // Its height base.y + 4 equals at(-3, 4, lane).y, matching the other lanes.
        ItemEntity item = new ItemEntity(level, at(-3, 4, lane).x, base.getY() + 4, at(-3, 4, lane).z,
                Items.STICK.getDefaultInstance());
        launch(level, item);
        lane += 2;
        SpitProjectile spit = CombatContent.SPIT_ENTITY.get().create(level);
        spit.setOwner(player);
        spit.setPos(at(-3, 4, lane));
        launch(level, spit);
    }

    private static void launch(ServerLevel level, Entity entity) {
        // Moves one block per tick eastward; recording every launched entity lets phase 1 test
        // whether it crossed.
        entity.setDeltaMovement(1, 0, 0);
        level.addFreshEntity(entity);
        thrown.add(entity);
    }

    /**
     * Tests only each node's own block; an empty path counts as avoiding barriers.
     */
    private static boolean avoidsBarriers(ServerLevel level, Path path) {
        for (int i = 0; i < path.getNodeCount(); i++) {
            if (level.getBlockState(path.getNodePos(i)).is(Blocks.BARRIER)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the box of relative x -20 to 20, z -14 to 14 and heights -1 to 11: stone at height
     * -1 as the floor and air elsewhere, erasing earlier test blocks and any terrain.
     */
    private static void clearArena(ServerLevel level) {
        for (int x = -20; x <= 20; x++) {
            for (int z = -14; z <= 14; z++) {
                for (int y = -1; y <= 11; y++) {
                    level.setBlock(base.offset(x, y, z),
                            (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * A barrier wall one block thick at relative x 0, z -10 to 10 and heights 0 to 7, so it spans
     * x from base.x to base.x + 1.
     */
    private static void wall(ServerLevel level) {
        for (int z = -10; z <= 10; z++) {
            for (int y = 0; y < 8; y++) {
                level.setBlock(base.offset(0, y, z), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Offsets from the bottom centre of base, so at(0, 0, 0) is (base.x + 0.5, base.y, base.z +
     * 0.5); base must already be set.
     */
    private static Vec3 at(double x, double y, double z) {
        return Vec3.atBottomCenterOf(base).add(x, y, z);
    }

    /**
     * A failure carries the current phase and age; each pass is recorded in order.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message + "; phase=" + phase + ", age=" + age);
        }
        checks.add(message);
    }

    /**
     * Lists every passed check under a fixed header.
     */
    static String report() {
        return "PASS: Survivor-only barriers\n" + String.join("\n", checks) + "\n";
    }

    private BarrierVerification() {
    }
}
