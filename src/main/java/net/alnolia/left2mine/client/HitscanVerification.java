/*
 * Runs an in-world self-test of hitscan firing and throws IllegalStateException on the first
 * failed check. `run` clears an air lane high above the player and fires every eligible weapon
 * from the player and then from a frozen survivor bot at a large target. It then runs three
 * scenarios that reuse the same player as shooter: block surfaces and range, friendly fire past
 * allies, and a ray that reaches unloaded chunks. Each scenario spawns its own entities and
 * restores the blocks, entities and flags it changed in a `finally` block. `run` puts the player
 * back at the starting position afterwards.
 */
package net.alnolia.left2mine.client;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.Bullet;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.FirearmDamage;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.ShotVolley;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

final class HitscanVerification {
    static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The test area is at y = 240 above the player's column, so the cleared lane never
        // overlaps the terrain the player stood on.
        Vec3 home = player.position();
        Vec3 start = new Vec3(home.x, 240, home.z);
        BlockPos lane = BlockPos.containing(start);
        // Clears a 101 × 7 × 37 block box. Flag 2 sends the change to clients without neighbour
        // updates, so removed blocks cause no block-update side effects.
        for (int x = -20; x <= 80; x++) for (int z = -4; z <= 32; z++) for (int y = 0; y <= 6; y++)
            level.setBlock(lane.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
        SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
        // The bot is frozen in mid-air with no AI or gravity, so its aim and position stay exactly
        // as set while it shoots.
        bot.setNoAi(true);
        bot.setNoGravity(true);
        bot.setPos(start.add(8, 0, 0));
        level.addFreshEntity(bot);
        try {
            player.setPos(start);
            player.setXRot(0);
            player.setYRot(0);
            player.setDeltaMovement(Vec3.ZERO);
            for (LivingEntity shooter : new LivingEntity[]{player, bot})
                for (WeaponSpec weapon : WeaponSpec.values()) {
                    // The grenade launcher is skipped, and the bot only tries weapons that
                    // BotRules allows it to use.
                    if (weapon == WeaponSpec.GRENADE_LAUNCHER) continue;
                    if (shooter instanceof SurvivorBot && !BotRules.usesWeapon(weapon)) continue;
                    // Yaw and pitch 0 face straight along +Z, which is where the target is placed
                    // 24 blocks ahead.
                    shooter.setXRot(0);
                    shooter.setYRot(0);
                    shooter.setDeltaMovement(Vec3.ZERO);
                    CommonInfected target = CombatContent.COMMON.get().create(level);
                    target.setNoAi(true);
                    target.setNoGravity(true);
                    // The target gets 1000 health, so any drop below 1000 proves a hit without
                    // killing it. Scale 12 makes its box large enough for every weapon's ray or
                    // spread to reach it.
                    target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                    target.setHealth(1000);
                    target.getAttribute(Attributes.SCALE).setBaseValue(12);
                    // The entity's hitbox is only resized after refreshDimensions, so the new
                    // scale takes effect before the shot.
                    target.refreshDimensions();
                    target.setPos(shooter.position().add(0, 0, 24));
                    level.addFreshEntity(target);
                    ItemStack stack = CombatContent.gun(weapon).getDefaultInstance();
                    GunItem.initialize(stack);
                    SurvivorActor.item(shooter, weapon.slot(), stack);
                    SurvivorActor.select(shooter, weapon.slot());
                    // Clears stored weapon timing so the shot is not rejected by a cooldown left
                    // over from the previous weapon.
                    WeaponTiming.clear(shooter);
                    // Ammo is read before firing so the next check can require that exactly one
                    // round was spent.
                    int rounds = GunItem.ammo(stack);
                    check(GunItem.act(shooter, 0), weapon.id + " trigger accepted for " + shooter.getClass().getSimpleName());
                    if (target.getHealth() >= 1000) {
                        // Only reached on a miss. A second trace along +Z from just below eye
                        // height is included in the exception text, together with origin and box,
                        // to show where the ray went.
                        Hitscan.Result diagnostic = Hitscan.trace(shooter, weapon, shooter.getEyePosition().add(0, -0.1, 0), new Vec3(0, 0, 10));
                        throw new IllegalStateException(weapon.id + " distant hit failed: origin=" + shooter.getEyePosition() + " target=" + target.position() + " box=" + target.getBoundingBox() + " exact ray=" + diagnostic);
                    }
                    check(GunItem.ammo(stack) == rounds - 1, weapon.id + " trigger spends exactly one round");
                    // Hitscan must resolve instantly, so no Bullet entity may exist within 100
                    // blocks of the shooter.
                    check(level.getEntitiesOfClass(Bullet.class, shooter.getBoundingBox().inflate(100)).isEmpty(), weapon.id + " creates no bullet entities");
                    target.discard();
                }
            bot.discard();
            surfaces(player, start.add(-8, 0, 0));
            allies(player, start.add(-8, 0, 12));
            loadedEdge(player);
        } finally {
            bot.discard();
            player.setPos(home);
            BotTeam.clear(level);
        }
    }

    /**
     * The shooter stands at a block's bottom centre, a test block sits 3 blocks along +X and a
     * 1000-health target sits 6 blocks along +X. Each case resets the target's health before
     * tracing, so damage is measured per shot.
     */
    private static void surfaces(ServerPlayer p, Vec3 start) {
        ServerLevel level = p.serverLevel();
        Vec3 origin = BlockPos.containing(start).getBottomCenter();
        BlockPos cell = BlockPos.containing(origin.add(3, 0, 0));
        CommonInfected target = CombatContent.COMMON.get().create(level);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        target.setPos(origin.add(6, 0, 0));
        level.addFreshEntity(target);
        BlockState prior = level.getBlockState(cell);
        try {
            for (Block block : new Block[]{Blocks.STONE, Blocks.GLASS, Blocks.IRON_BARS}) {
                level.setBlock(cell, block.defaultBlockState(), 2);
                target.setHealth(1000);
                Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.7, 0), new Vec3(10, 0, 0));
                // The ray must be stopped only by stone. Glass and iron bars must let it through
                // to damage the target.
                check((target.getHealth() < 1000) == (block != Blocks.STONE), "Solid wall / glass / bars collision: " + block);
            }
            // A fence with only west and east rails lies across the ray's path along X. A ray at
            // 0.8 height must hit a rail, while one at 0.15 height and 0.25 to the side passes
            // below the rail and beside the post.
            level.setBlock(cell, Blocks.OAK_FENCE.defaultBlockState()
                    .setValue(FenceBlock.WEST, true)
                    .setValue(FenceBlock.EAST, true), 2);
            target.setHealth(1000);
            Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.8, 0), new Vec3(10, 0, 0));
            check(target.getHealth() == 1000, "Fence rail stops hitscan");
            target.setHealth(1000);
            Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.15, 0.25), new Vec3(10, 0, 0));
            check(target.getHealth() < 1000, "Fence gap passes hitscan");
            level.setBlock(cell, Blocks.AIR.defaultBlockState(), 2);
            target.setPos(origin.add(24, 0, 0));
            target.setHealth(1000);
            var exact = Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.7, 0), new Vec3(10, 0, 0));
            check(exact.hits() == 1 && exact.impact() != null, "Distant body ray resolves immediately");
            float expectedDamage = FirearmDamage.common(WeaponSpec.PISTOL,
                    (float) origin.add(0, 0.7, 0).distanceTo(exact.impact().impactPoint()) * 40, 2, false, false, 1000);
            check(Math.abs(1000 - target.getHealth() - expectedDamage) < 0.001,
                    "Falloff uses full ray distance, including past the old first tick: expected=" + expectedDamage + " actual=" + (1000 - target.getHealth()));
            target.setHealth(1000);
            // Places the target two blocks beyond the pistol's range converted to blocks, so the
            // trace must end before it.
            target.setPos(origin.add(WeaponSpec.PISTOL.shot.range() / 40.0 + 2, 0, 0));
            Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.7, 0), new Vec3(10, 0, 0));
            check(target.getHealth() == 1000, "Target outside weapon range is untouched");
        } finally {
            target.discard();
            level.setBlock(cell, prior, 2);
        }
    }

    /**
     * Places one infected at +1, a survivor bot at +2 and another infected at +4 along a pistol
     * ray. It first checks that penetration damages both infected but not the ally. It then checks
     * that a shotgun volley downs the low-health ally with its first pellets and that later
     * pellets pass over the now-downed ally.
     */
    private static void allies(ServerPlayer p, Vec3 start) {
        ServerLevel level = p.serverLevel();
        Vec3 origin = BlockPos.containing(start).getBottomCenter();
        SurvivorBot ally = BotContent.SURVIVOR.get().create(level);
        ally.setNoAi(true);
        ally.setNoGravity(true);
        ally.setPos(origin.add(2, 0, 0));
        ally.equip();
        level.addFreshEntity(ally);
        CommonInfected front = CombatContent.COMMON.get().create(level);
        front.setNoAi(true);
        front.setNoGravity(true);
        front.setPos(origin.add(1, 0, 0));
        level.addFreshEntity(front);
        CommonInfected behind = CombatContent.COMMON.get().create(level);
        behind.setNoAi(true);
        behind.setNoGravity(true);
        behind.setPos(origin.add(4, 0, 0));
        level.addFreshEntity(behind);
        MapSavedData data = MapSavedData.get(level);
        // The map's current inGame flag is saved so the `finally` block can restore it after it is
        // forced on for the downing test.
        boolean inGame = data.inGame();
        BlockPos floor = ally.blockPosition().below();
        BlockState oldFloor = level.getBlockState(floor);
        try {
            Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.7, 0), new Vec3(10, 0, 0));
            // The ally must keep its full 20 health while both infected are damaged.
            check(front.getHealth() < 50 && ally.getHealth() == 20 && behind.getHealth() < 50,
                    "An infected shields an ally from penetrating friendly fire");
            front.discard();
            behind.setHealth(50);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 2);
            data.edit(t -> t.putBoolean("inGame", true));
            ally.setHealth(0.1F);
            // Both shotgun traces share one volley, so their damage is gathered together and only
            // committed by apply(). The downed check between them shows the first trace already
            // downed the ally.
            ShotVolley volley = new ShotVolley();
            Hitscan.trace(p, WeaponSpec.CHROME_SHOTGUN, origin.add(0, 0.7, 0), new Vec3(10, 0, 0), volley);
            check(SurvivorState.down(ally), "First friendly pellet downs a low-health teammate");
            Hitscan.trace(p, WeaponSpec.CHROME_SHOTGUN, origin.add(0, 0.7, 0), new Vec3(10, 0, 0), volley);
            volley.apply();
            // After the volley, the downed ally must have health 1 and absorption 59, which the
            // later pellets must not reduce, and the infected behind must still be hit.
            check(ally.getHealth() == 1 && ally.getAbsorptionAmount() == 59 && behind.getHealth() < 50,
                    "Later pellets pass newly downed teammate without damaging their incap health");
        } finally {
            front.discard();
            behind.discard();
            ally.discard();
            level.setBlock(floor, oldFloor, 2);
            data.edit(t -> t.putBoolean("inGame", inGame));
        }
    }

    private static void loadedEdge(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // The shift by 4 turns block coordinates into chunk coordinates.
        int x = p.blockPosition().getX() >> 4, z = p.blockPosition().getZ() >> 4;
        // Walks east while the next chunk is loaded, moving at most 127 chunks. If the counter
        // runs out first, the next check fails. For example, from chunk 2 with chunks 3 and 4
        // loaded and chunk 5 not, x ends at 4.
        for (int i = 0; level.hasChunk(x + 1, z) && ++i < 128; ) x++;
        check(!level.hasChunk(x + 1, z), "Found an unloaded chunk boundary");
        // The origin is the centre of the last loaded chunk, so a target 4 blocks east is still
        // inside loaded terrain.
        Vec3 origin = new Vec3(x * 16 + 8, 240, z * 16 + 8);
        CommonInfected target = CombatContent.COMMON.get().create(level);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setPos(origin.add(4, 0, 0));
        level.addFreshEntity(target);
        int loaded = level.getChunkSource().getLoadedChunksCount();
        try {
            var result = Hitscan.trace(p, WeaponSpec.PISTOL, origin.add(0, 0.7, 0), new Vec3(10, 0, 0));
            check(target.getHealth() < target.getMaxHealth(), "Near target hit despite unloaded terrain farther along ray");
            // The ray's end must not pass the west edge of the unloaded chunk, which is block x 80
            // in the example above.
            check(result.end().x <= (x + 1) * 16 + 0.001, "Ray stops at unloaded boundary");
            // Neither the boundary chunk nor the loaded chunk count may change, so tracing must
            // not force any chunk to load.
            check(!level.hasChunk(x + 1, z)
                    && loaded == level.getChunkSource().getLoadedChunksCount(), "Hitscan does not load chunks");
        } finally { target.discard(); }
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

}
