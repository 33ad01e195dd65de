/*
 * Runs a scripted death-block check from the client tick, sending setup and assertions to the
 * integrated server at fixed elapsed ticks and checking synced client state in between. Once the
 * client player is 80 ticks old, tick 1 places the block under the player, checks that Creative,
 * Survival and Spectator players and a common infected are unharmed, then switches to Adventure.
 * Tick 15 checks the client sees the survivor downed, then checks repeated contact and the
 * final-life death on the server. Tick 25 checks that death synced and cleans up, and from tick 35
 * the result of InfectedAudioVerification.tick is returned. Server-side exceptions are held in
 * failure and rethrown on the next client tick.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class DeathBossVerification {
    private static volatile String failure;
    private static int elapsed;
    /**
     * Set on the server thread at tick 1, used by touch, and removed at tick 25.
     */
    private static net.minecraft.core.BlockPos hazard;

    /**
     * The argument is unused; elapsed counts this class's own ticks.
     */
    static boolean tick(int ignored) {
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) return false;
        int tick = ++elapsed;
        if (tick == 1) server(p -> {
            SurvivorRuntime.reset(p);
            // Marks the map in game for the check; tick 25 clears it.
            MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", true));
            hazard = p.blockPosition();
            p.serverLevel().setBlock(hazard, MapBlocks.BY_NAME.get("deathblock").get().defaultBlockState(), 3);
            for (GameType mode : new GameType[]{
                    GameType.CREATIVE, GameType.SURVIVAL, GameType.SPECTATOR}) {
                p.setGameMode(mode);
                // Health is reset to 20 before each mode so any damage from touch is caught.
                p.setHealth(20f);
                touch(p);
                check(p.getHealth() == 20f && !SurvivorState.down(p), "Hazard excludes " + mode);
            }
            CommonInfected common = new CommonInfected(CombatContent.COMMON.get(), p.level());
            common.setPos(p.position());
            float hp = common.getHealth();
            // Calls entityInside directly with the infected, which is never added to the level.
            p.serverLevel().getBlockState(hazard).entityInside(p.serverLevel(), hazard, common);
            check(common.getHealth() == hp, "Infected excluded");
            // No touch follows: the player stands in the block, so the downing checked at tick 15
            // comes from a real collision.
            p.setGameMode(GameType.ADVENTURE);
            p.invulnerableTime = 0;
        });
        if (tick == 15) {
            check(SurvivorState.down(mc.player), "Actual death-block collision downs client survivor");
            server(p -> {
                // Health plus absorption is compared so damage taken from either one is caught.
                float health = p.getHealth() + p.getAbsorptionAmount();
                p.invulnerableTime = 0;
                touch(p);
                check(p.getHealth() + p.getAbsorptionAmount() == health,
                    "Downed survivor excluded on repeated contact");
                SurvivorRuntime.cancelWipe(p.serverLevel());
                SurvivorRuntime.reset(p);
                // One life left makes the next contact take the final-death path.
                SurvivorState.data(p).putInt("lives", 1);
                p.invulnerableTime = 0;
                touch(p);
                check(p.isSpectator() && SurvivorState.dead(p), "Final life uses normal final-death path");
            });
        }
        if (tick == 25) {
            check(mc.player.isSpectator() && SurvivorState.dead(mc.player),
                "Death-block final death synchronized");
            server(p -> {
                p.serverLevel().removeBlock(hazard, false);
                SurvivorRuntime.cancelWipe(p.serverLevel());
                SurvivorRuntime.reset(p);
                p.setGameMode(GameType.ADVENTURE);
                MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", false));
                CombatRuntime.equip(p, 0);
            });
        }
        // The audio check receives the same elapsed count, so it starts at 35.
        return tick >= 35 && InfectedAudioVerification.tick(tick);
    }

    private static void touch(ServerPlayer p) {
        // Simulates contact by calling the block's entityInside directly with the player.
        p.serverLevel().getBlockState(hazard).entityInside(p.serverLevel(), hazard, p);
    }

    /**
     * Runs the action on the server thread with the server player matching the client UUID,
     * storing any exception in failure.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    static String report() {
        return "PASS: Actual death-block collision downs Adventure survivor, repeated downed contact "
            + "is harmless, final life enters synchronized spectator death; Creative/Survival/spectator/"
            + "infected exclusions. Client audio confirms Tank idle/alert volumes 1/2 and Witch calm/"
            + "agitated/attack/flee volumes 1.75/2/2/1, alongside existing infected-audio regression.\n";
    }
}
