/*
 * Runs one synchronous server-side scenario for recycling infected that no human player can see,
 * returning a PASS line or throwing IllegalStateException at the first failed check. It resets
 * combat state and writes a fixed map configuration, then builds fixtures (a survivor bot, stone
 * shells that hide mobs, single specials and commons, and large batches) and runs
 * SpecialDirector.tick or CommonDirector.tick once per case before reading entity removal,
 * lurkingSpecialList and lurkingCount. The finally block removes surviving fixtures, turns every
 * shell block to air, clears the bot team and combat runtime, and resets inGame and inPanicEvent,
 * whether or not a check failed.
 */
package net.alnolia.left2mine.client;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;

final class SpecialRecycleVerification {
    static String run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        var checks = new java.util.ArrayList<String>();
        SpecialInfected observerProbe = null;
        SpecialInfected special = null;
        SurvivorBot bot = null;
        CommonInfected common = null;
        // Every stone block placed is recorded here so the finally block can clear it.
        var shell = new java.util.ArrayList<BlockPos>();
        try {
            CombatRuntime.cleanup(level);
            data.edit(t -> {
                // A fixed seed, a disabled director and zeroed lurking counters make the counts
                // checked below start at known values.
                t.putBoolean("inGame", true); t.putInt("gameSeed", 713); t.putBoolean("directorEnabled", false);
                t.putBoolean("survivalInGame", false); t.putBoolean("survivalStarted", false);
                t.putBoolean("inPanicEvent", false); t.putBoolean("readyToPanic", false);
                t.putInt("lurkingCount", 0); t.put("lurkingSpecialList", new net.minecraft.nbt.ListTag());
                MapSavedData.putPositions(t, "hordeList", java.util.List.of());
            });

            bot = BotContent.SURVIVOR.get().create(level);
            bot.character(SurvivorCharacter.ELLIS);
            bot.setNoAi(true);
            bot.setInvulnerable(true);
            bot.setPos(player.position().add(120.0, 0.0, 0.0));
            // The chunk 120 blocks away is loaded before the bot is added there.
            level.getChunkAt(bot.blockPosition());
            level.addFreshEntity(bot);
            BotTeam.clear(level);
            observerProbe = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
            observerProbe.setPos(bot.position().add(2.0, 0.0, 0.0));
            observerProbe.setNoAi(true);
            observerProbe.setTarget(bot);
            level.addFreshEntity(observerProbe);
            // Each fixture gets its tickCount set to the value of recycleCheck() before the
            // director tick that is expected to act on it.
            observerProbe.tickCount = observerProbe.recycleCheck();
            check(observerProbe.visibleTo(bot) && !observerProbe.visibleTo(player),
                    "bot alone can see the distant special");
            // Only the player is passed as an observer, so removal shows that the bot's line of
            // sight does not keep the special alive.
            net.alnolia.left2mine.session.SpecialDirector.tick(level, java.util.List.of(player));
            check(observerProbe.isRemoved(), "bot observer does not retain a special hidden from players");
            bot.discard();
            bot = null;
            BotTeam.clear(level);

            // Empties the replacement queue so the later size check counts only what the next
            // cases add.
            data.edit(t -> t.put("lurkingSpecialList", new net.minecraft.nbt.ListTag()));
            BlockPos cell = player.blockPosition().offset(4, 0, 0);
            // Builds a 3x3 stone column from y-1 to y+3, skipping the center except its floor and
            // roof: 42 blocks around a hollow pocket of three air blocks.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -1; y <= 3; y++) {
                if (x == 0 && z == 0 && y != -1 && y != 3) continue;
                BlockPos pos = cell.offset(x, y, z);
                shell.add(pos);
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
            special = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(level);
            special.setPos(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
            special.setNoAi(true);
            special.setTarget(player);
            level.addFreshEntity(special);
            special.tickCount = special.recycleCheck();
            check(!special.visibleTo(player), "fixture hides the special from the player");
            // With no panic and the player as target, the hidden Hunter must survive and queue
            // nothing.
            net.alnolia.left2mine.session.SpecialDirector.tick(level, java.util.List.of(player));
            check(!special.isRemoved(), "stalking special is protected before committing");
            check(data.configuration().getList("lurkingSpecialList", 10).isEmpty(),
                    "protected stalker does not queue a replacement");

            bot = BotContent.SURVIVOR.get().create(level);
            bot.character(SurvivorCharacter.ELLIS);
            bot.setNoAi(true);
            bot.setInvulnerable(true);
            // This bot stands 2 blocks west of the player, close to the shell, unlike the observer
            // bot 120 blocks away.
            bot.setPos(player.position().add(-2.0, 0.0, 0.0));
            level.addFreshEntity(bot);
            BotTeam.clear(level);
            special.setTarget(bot);
            // Panic is switched on and the target moved to the bot, so the same hidden special now
            // counts as attacking.
            data.edit(t -> t.putBoolean("inPanicEvent", true));
            check(!special.visibleTo(bot), "fixture hides the special from its bot target");
            // Path data is cleared before each director tick that must judge the enclosed mob
            // unreachable.
            InfectedPaths.clear(level);
            net.alnolia.left2mine.session.SpecialDirector.tick(level, java.util.List.of(player));
            check(special.isRemoved(), "unreachable attacking special recycles against a bot target");
            check(data.configuration().getList("lurkingSpecialList", 10).size() == 1,
                    "special recycling queues exactly one same-type replacement");

            // The common reuses the now-empty pocket that the recycled Hunter left.
            common = CombatContent.COMMON.get().create(level);
            common.setPos(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
            common.setNoAi(true);
            common.setPanic(true);
            common.setTarget(bot);
            level.addFreshEntity(common);
            common.tickCount = common.recycleCheck();
            InfectedPaths.clear(level);
            CommonDirector.tick(level, java.util.List.of(player));
            check(common.isRemoved(), "unreachable panic common recycles against a bot target");
            // lurkingCount goes from 0 to 1 with this single recycled common.
            check(data.configuration().getInt("lurkingCount") == 1,
                    "panic common returns one replacement credit");

            // Build a far-off occluded batch to check that crowded distant recycling skips no entity.
            BlockPos farCell = player.blockPosition().offset(120, 0, 0);
            // Loads chunk columns from the player's chunk to the far cell's chunk; shift binds
            // looser than minus, so z = 17 loads chunk rows (16>>4) to (18>>4), just row 1.
            for (int x = player.blockPosition().getX() >> 4; x <= farCell.getX() >> 4; x++) {
                for (int z = player.blockPosition().getZ() - 1 >> 4; z <= (player.blockPosition().getZ() + 1 >> 4); z++) level.getChunk(x, z);
            }
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -1; y <= 3; y++) {
                if (x == 0 && z == 0 && y != -1 && y != 3) continue;
                BlockPos pos = farCell.offset(x, y, z);
                shell.add(pos);
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
            var batch = new java.util.ArrayList<CommonInfected>();
            // All 128 panic commons share one enclosed pocket, a crowded batch at a single spot.
            for (int i = 0; i < 128; i++) {
                CommonInfected mob = CombatContent.COMMON.get().create(level);
                mob.setPos(farCell.getX() + 0.5, farCell.getY(), farCell.getZ() + 0.5);
                mob.setNoAi(true);
                mob.setPanic(true);
                level.addFreshEntity(mob);
                mob.tickCount = mob.recycleCheck();
                batch.add(mob);
            }
            // Sight is tested from the player's eyes to the first mob's eyes, the same spot for
            // all of them.
            check(!net.alnolia.left2mine.combat.CombatSight.visible(level, player.getEyePosition(),
                batch.getFirst().getEyePosition(), player), "crowded batch is hidden from connected players");
            CommonDirector.tick(level, java.util.List.of(player));
            check(batch.stream().allMatch(Entity::isRemoved),
                    "crowded distant common batch recycles without skipping entities");
            // 1 credit from the single common plus 128 from the batch gives 129.
            check(data.configuration().getInt("lurkingCount") == 129,
                    "crowded batch returns one credit per panic common");

            var specialBatch = new java.util.ArrayList<SpecialInfected>();
            // 64 Smokers fill the same far pocket while inPanicEvent is still true.
            for (int i = 0; i < 64; i++) {
                SpecialInfected mob = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
                mob.setPos(farCell.getX() + 0.5, farCell.getY(), farCell.getZ() + 0.5);
                mob.setNoAi(true);
                level.addFreshEntity(mob);
                mob.tickCount = mob.recycleCheck();
                specialBatch.add(mob);
            }
            net.alnolia.left2mine.session.SpecialDirector.tick(level, java.util.List.of(player));
            check(specialBatch.stream().allMatch(Entity::isRemoved),
                    "crowded distant special batch recycles without skipping entities");
            checks.add("PASS: attack-only recycling, human-only observers, bot targets, and simultaneous common/special removals");
            return String.join("\n", checks);
        } finally {
            // Fixtures already recycled by a director are skipped; only survivors are discarded.
            if (observerProbe != null && !observerProbe.isRemoved()) observerProbe.discard();
            if (special != null && !special.isRemoved()) special.discard();
            if (common != null && !common.isRemoved()) common.discard();
            if (bot != null && !bot.isRemoved()) bot.discard();
            // Both shells, near and far, are set to air whether or not the run passed.
            for (BlockPos pos : shell) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            BotTeam.clear(level);
            CombatRuntime.cleanup(level);
            data.edit(t -> { t.putBoolean("inGame", false); t.putBoolean("inPanicEvent", false); });
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Private constructor; the class is used only through its static run.
     */
    private SpecialRecycleVerification() {}
}
