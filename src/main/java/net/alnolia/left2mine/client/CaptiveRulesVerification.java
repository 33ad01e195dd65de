/*
 * Server-side checks of the rules while a survivor is captured, run once with a Hunter and once
 * with a Smoker as the captor. Each pass resets the survivor through SurvivorRuntime.reset and
 * spawns the captor. For the Smoker, it checks that glass, panes, leaves and stone walls block the
 * tongue while open air does not. It then captures the player and checks that the restraint
 * survives cleared effects, that pills and first aid are refused without healing or being used up,
 * and that a Tank damages but cannot launch the captive. The Smoker pass also checks that a wall
 * does not end the grab. The finally block discards both mobs and restores the player's position,
 * health, motion, main-hand item and invulnerability.
 */
package net.alnolia.left2mine.client;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class CaptiveRulesVerification {
    static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.position();
        // A copy of the main-hand item, because the healing checks replace the stack in that hand.
        ItemStack originalMain = player.getMainHandItem().copy();
        boolean originalInvulnerable = player.getAbilities().invulnerable;

        for (SpecialKind kind : new SpecialKind[] { SpecialKind.HUNTER, SpecialKind.SMOKER }) {
            SpecialInfected captor = SpecialContent.TYPES.get(kind).get().create(level);
            // The Tank is created before the try block but only added to the level later, so the
            // finally block can discard it on every path.
            SpecialInfected tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            try {
                SurvivorRuntime.reset(player);
                player.setHealth(20);
                player.setAbsorptionAmount(0);
                // Invulnerability is switched off so the Tank's hit can lower health.
                player.getAbilities().invulnerable = false;
                // The captor stands 3 blocks along +z; the test wall at +1 z therefore lies
                // between it and the player.
                captor.setPos(start.add(0, 0, 3));
                level.addFreshEntity(captor);

                if (kind == SpecialKind.SMOKER) {
                    // A two-block-high wall covers the player's block column and the one above it;
                    // flag 3 on setBlock both updates neighbours and sends the change to clients.
                    BlockPos wall = player.blockPosition().offset(0, 0, 1);
                    BlockState original = level.getBlockState(wall);
                    BlockState originalUpper = level.getBlockState(wall.above());
                    try {
                        for (Block blocker : new Block[] {
                                Blocks.GLASS, Blocks.GLASS_PANE, Blocks.OAK_LEAVES, Blocks.STONE
                        }) {
                            level.setBlock(wall, blocker.defaultBlockState(), 3);
                            level.setBlock(wall.above(), blocker.defaultBlockState(), 3);
                            // Each blocker, including see-through glass, panes and leaves, must
                            // stop both the tongue launch and a direct capture.
                            check(!captor.canLaunchTongue(player) && !captor.capture(player),
                                    "Tongue blocked by " + blocker);
                        }
                        level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
                        level.setBlock(wall.above(), Blocks.AIR.defaultBlockState(), 3);
                        check(captor.canLaunchTongue(player), "Tongue can launch through open air");
                    } finally {
                        level.setBlock(wall, original, 3);
                        level.setBlock(wall.above(), originalUpper, 3);
                    }
                }

                check(captor.capture(player), "Capture " + kind);
                // With both restraint effects removed, SpecialContent.restrained must still report
                // true, so capture is not judged by these effects alone.
                player.removeEffect(SpecialContent.PINNED);
                player.removeEffect(SpecialContent.SMOKED);
                check(SpecialContent.restrained(player), "Capture ownership survives cleared effects");

                for (Item item : new Item[] { CombatContent.PILLS.get(), CombatContent.FIRST_AID.get() }) {
                    ItemStack stack = item.getDefaultInstance();
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                    // Starting to use the item must return FAIL while captured.
                    check(item.use(level, player, InteractionHand.MAIN_HAND).getResult() == InteractionResult.FAIL,
                            "Healing rejected while captured");
                    float health = player.getHealth();
                    // finishUsingItem is called directly to skip the use time; afterwards the
                    // stack must still hold one item and health and absorption must be unchanged.
                    item.finishUsingItem(stack, level, player);
                    check(stack.getCount() == 1 && player.getHealth() == health && player.getAbsorptionAmount() == 0,
                            "No heal or consumption at completion");
                }

                // The Tank sits one block along -x, targets the player, and has no gravity so it
                // stays in place for its single tick.
                tank.setPos(start.add(-1, 0, 0));
                tank.setTarget(player);
                tank.setNoGravity(true);
                level.addFreshEntity(tank);
                // Zeroing the damage cooldown and the player's motion lets any hit register and
                // any push show up in the motion check.
                player.invulnerableTime = 0;
                player.setDeltaMovement(Vec3.ZERO);
                tank.tick();
                check(player.getHealth() < 20, "Tank still damages captive");
                // A squared length below 0.0001 means a speed under 0.01, and tankPushTicks must
                // stay 0.
                check(player.getDeltaMovement().lengthSqr() < 0.0001
                        && SurvivorState.data(player).getInt("tankPushTicks") == 0,
                        "Tank cannot launch captive");

                if (kind == SpecialKind.SMOKER) {
                    BlockPos wall = player.blockPosition().offset(0, 0, 1);
                    BlockState original = level.getBlockState(wall);
                    BlockState originalUpper = level.getBlockState(wall.above());
                    try {
                        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
                        level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
                        check(!captor.hasLineOfSight(player), "Wall interrupts sight");
                        // With a stone wall blocking sight, one captor tick must keep the same
                        // victim id.
                        captor.tick();
                        check(captor.victimId() == player.getId(), "Wall does not release tongue");
                    } finally {
                        level.setBlock(wall, original, 3);
                        level.setBlock(wall.above(), originalUpper, 3);
                    }
                }
            } finally {
                captor.discard();
                tank.discard();
                SurvivorRuntime.reset(player);
                player.setPos(start);
                player.setHealth(20);
                player.setDeltaMovement(Vec3.ZERO);
                player.setItemInHand(InteractionHand.MAIN_HAND, originalMain.copy());
                player.getAbilities().invulnerable = originalInvulnerable;
            }
        }
    }

    /**
     * Throws with the case description when the condition is false.
     */
    private static void check(boolean condition, String details) {
        if (!condition) throw new IllegalStateException(details);
    }
}
