/*
 * Checks that a lone survivor held by a Hunter does not trigger a team wipe until genuinely
 * incapacitated, running only when the wipeRestraintOnly property is set. The client calls tick(),
 * which marks the test started and reports completion. Server level ticks then advance a counter
 * and run fixed steps at ticks 1, 10, 30, 40 and 45. Exceptions on the server are stored and
 * rethrown by the next client tick.
 */
package net.alnolia.left2mine.client;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class WipeRestraintVerification {
	/**
	 * Set by the client's tick(), so server steps wait until the client is polling.
	 */
	private static volatile boolean started;
	private static volatile boolean done;
	private static volatile String failure;
	/**
	 * Counts only level ticks that pass the guards in server(), not raw server ticks.
	 */
	private static int ticks;
	private static SpecialInfected hunter;

	static boolean tick() {
		started=true;
		if (failure!=null) throw new IllegalStateException(failure);
		return done;
	}

	@SubscribeEvent
	public static void server(LevelTickEvent.Post event) {
		// Skips unless the property is set, the client has started, the test is still running
		// without failure, and this server level has a player.
		if (!Boolean.getBoolean("left2mine.wipeRestraintOnly")||!started||done||failure!=null||!(event.getLevel() instanceof ServerLevel level)||level.players().isEmpty()) return;
		try {
			run(level,level.players().getFirst(),++ticks);
		} catch (Exception error) {
			failure=error.toString();
		}
	}

	private static void run(ServerLevel level,ServerPlayer player,int tick) {
		if (tick==1) {
			// Any running session is stopped and bots, combat and team state are cleared so no
			// other survivor or entity affects the wipe check.
			if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
			BotRoster.clear(level);
			CombatRuntime.cleanup(level);
			BotTeam.clear(level);
			SurvivorRuntime.reset(player);
			// Marks the map as in game directly, without starting a session, so wipe logic
			// applies.
			MapSavedData.get(level).edit(data->data.putBoolean("inGame",true));
			var base=player.blockPosition().atY(160).getBottomCenter();
			var floor=BlockPos.containing(base).below();
			// A 7 by 7 stone floor at y 160 under the player gives an isolated arena; flag 2 sends
			// changes to clients without neighbour updates.
			for (int x=-3;x<=3;x++) for (int z=-3;z<=3;z++) level.setBlock(floor.offset(x,0,z),Blocks.STONE.defaultBlockState(),2);
			player.teleportTo(level,base.x,base.y,base.z,0,0);
			player.setHealth(player.getMaxHealth());
			SurvivorRuntime.absorption(player,59);
		}
		if (tick==10) {
			hunter=SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(level);
			// The Hunter has no AI, gravity or sound, so only capture() holds the player.
			hunter.setNoAi(true);
			hunter.setNoGravity(true);
			hunter.setSilent(true);
			hunter.setPos(player.position());
			level.addFreshEntity(hunter);
			check(hunter.capture(player),"Real Hunter restraint succeeded");
			// The wipe check runs at once, so a wrongly scheduled game over would show in the next
			// check.
			SurvivorRuntime.checkWipe(level);
			check(SpecialContent.restrained(player)&&!SurvivorState.down(player),"Last survivor is restrained but still upright");
			check(!wipePending(level),"Restraint alone did not schedule game over");
		}
		if (tick==30) {
			check(SpecialContent.restrained(player)&&!SurvivorState.down(player),"Protected survivor remains restrained and not incapacitated");
			check(!wipePending(level),"Sustained restraint still did not schedule game over");
		}
		if (tick==40) {
			// incapacitate must return true; the wipe is expected only after this step.
			check(SurvivorRuntime.incapacitate(player),"Restrained survivor became genuinely incapacitated");
			check(SurvivorState.down(player)&&wipePending(level),"Actual incapacitation scheduled the team wipe");
		}
		if (tick==45) {
			// The Hunter is released before removal; the null check covers a run where tick 10
			// never set it.
			if (hunter!=null) {hunter.release();hunter.discard();}
			// The pending wipe is cancelled before the session stops, so the test leaves no
			// scheduled game over.
			SurvivorRuntime.cancelWipe(level);
			GameSessions.stop(level);
			done=true;
		}
	}

	private static boolean wipePending(ServerLevel level) {
		// A wipe counts as pending whenever the map configuration holds a survivorWipeAt key.
		return MapSavedData.get(level).configuration().contains("survivorWipeAt");
	}

	private static void check(boolean ok,String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	static String report() {
		return "PASS: Focused connected-client game verified that a lone restrained survivor does not trigger game over, including sustained restraint; the wipe begins only after that survivor is genuinely incapacitated.\n";
	}

	private WipeRestraintVerification(){}
}
