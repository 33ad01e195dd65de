/*
 * Runs a client-side check, one call per client tick, that bile presentation reaches a viewing
 * client. It stages a biled survivor bot and a fake player on the integrated server, then checks
 * at fixed ticks that the client receives the bile state, the orange outline and the skin coating,
 * saves a screenshot, removes bile and checks that all of it clears. Server work goes through
 * server(), which keeps pending set until the task has run on the server thread, so tick() stalls
 * while pending is set. rendered() fills a shared UUID set that the checks read, and errors on
 * either thread surface as IllegalStateException from tick().
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SurvivorGlow;

final class BilePresentationVerification {
    /**
     * UUIDs of entities whose coating was drawn since the last clear; it is cleared at ticks 25
     * and 35 so the tick-45 check only sees frames drawn after removal.
     */
    private static final Set<UUID> rendered = new HashSet<>();
    /**
     * Volatile because the server thread writes these and the client thread reads them.
     */
    private static volatile boolean pending, removed;
    /**
     * Message of an exception thrown by a server task, rethrown by the next tick().
     */
    private static volatile String failure;
    /**
     * ticks counts steps after warm-up and never advances while a callback is pending; waiting
     * counts consecutive ticks spent waiting on one callback.
     */
    private static int ticks, waiting;
    /**
     * Created on the server thread by setup; the client checks only use their id and UUID to find
     * the client-side copies.
     */
    private static SurvivorBot bot;
    private static FakePlayer player;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // 600 ticks is about 30 seconds at 20 ticks per second.
            if (++waiting > 600) throw new IllegalStateException("Bile presentation server callback timed out");
            return false;
        }
        // Reset here so the timeout applies to each callback separately.
        waiting = 0;
        var client = Minecraft.getInstance();
        // Warm-up: nothing starts until the local player has existed for 80 ticks.
        if (client.player.tickCount < 80) return false;
        int tick = ++ticks;
        // Tick 2 runs only after setup has finished, because tick() returns false while pending is
        // set.
        if (tick == 1) server(BilePresentationVerification::setup);
        if (tick == 25) {
            // These are the client-side entities looked up by id and UUID; the checks below must
            // run on these and not on the server objects.
            var remoteBot = (net.minecraft.world.entity.LivingEntity) client.level.getEntity(bot.getId());
            var remotePlayer = client.level.getPlayerByUUID(player.getUUID());
            check(remoteBot != null && remotePlayer != null,
                "Biled bot and player are tracked by the viewing client");
            for (var survivor : java.util.List.of(remoteBot, remotePlayer)) {
                check(bileVisible(survivor),
                    "Viewing client receives bile presentation state for "
                        + survivor.getName().getString());
                check(survivor.isCurrentlyGlowing(),
                    "Viewing client receives outline for " + survivor.getName().getString());
                check(survivor.getTeamColor() == SurvivorOutlines.SURVIVOR_ORANGE,
                    "Bile outline is survivor-view orange for " + survivor.getName().getString());
                check(rendered.contains(survivor.getUUID()),
                    "Bile skin coating rendered for " + survivor.getName().getString());
            }
            // The left2mine.combatClientReport property must name a file, because the screenshot
            // is written beside it.
            try (var image = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("bile-survivor-coating.png"));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            // Cleared before removal so that later draws are counted on their own.
            rendered.clear();
            server(p -> {
                for (var survivor : java.util.List.of((net.minecraft.world.entity.LivingEntity) bot, player)) {
                    survivor.removeEffect(SpecialContent.BILE);
                    SurvivorGlow.update(survivor);
                }
                // The fake player's effect removal is sent by hand, the same way setup announced
                // it.
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(
                    player.getId(), SpecialContent.BILE));
                removed = true;
            });
        }
        // A second clear ten ticks after removal, so that coating frames drawn while the removal
        // synchronizes do not fail the tick-45 check.
        if (tick == 35) rendered.clear();
        if (tick == 45) {
            check(removed, "Bile removal callback completed");
            var remoteBot = (net.minecraft.world.entity.LivingEntity) client.level.getEntity(bot.getId());
            var remotePlayer = client.level.getPlayerByUUID(player.getUUID());
            for (var survivor : java.util.List.of(remoteBot, remotePlayer)) {
                check(!bileVisible(survivor),
                    "Bile removal synchronizes for " + survivor.getName().getString());
                check(!survivor.isCurrentlyGlowing(),
                    "Bile-owned outline clears for " + survivor.getName().getString());
                // Also rules out a fallback normal outline taking over once the bile outline is
                // gone.
                check(!client.shouldEntityAppearGlowing(survivor),
                    "Visible survivor has no normal blue outline after bile clears for "
                        + survivor.getName().getString());
            }
            check(rendered.isEmpty(), "Skin coating stops rendering after bile expires");
            server(p -> {
                bot.discard();
                player.discard();
                net.alnolia.left2mine.survival.SurvivorRuntime.reset(p);
            });
        }
        // Finishes from tick 55 onward, and only if the removal callback ran.
        return tick >= 55 && removed;
    }

    /**
     * Clears roster, combat and survivor state, then builds a stage at y 180 above the viewer. The
     * floor is 13 by 14 quartz blocks with five air layers on top, and a deepslate wall stands at
     * z+7. Flag 2 sends the block changes to clients.
     */
    private static void setup(ServerPlayer viewer) {
        var level = viewer.serverLevel();
        net.alnolia.left2mine.bot.BotRoster.clear(level);
        net.alnolia.left2mine.combat.CombatRuntime.cleanup(level);
        net.alnolia.left2mine.survival.SurvivorRuntime.reset(viewer);
        var base = viewer.blockPosition().atY(180).getBottomCenter();
        // Clear a floored stage with a backdrop wall for the screenshot
        for (int x = -6; x <= 6; x++) for (int z = -5; z <= 8; z++) {
            var position = BlockPos.containing(base.add(x, 0, z));
            level.setBlock(position.below(), Blocks.QUARTZ_BLOCK.defaultBlockState(), 2);
            for (int y = 0; y < 5; y++) level.setBlock(position.above(y),
                Blocks.AIR.defaultBlockState(), 2);
        }
        for (int x = -5; x <= 5; x++) for (int y = 0; y < 5; y++) level.setBlock(
            BlockPos.containing(base).offset(x, y, 7),
            Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 2);
        viewer.setGameMode(GameType.ADVENTURE);
        viewer.getAbilities().invulnerable = true;
        viewer.onUpdateAbilities();
        // Puts the viewer 4 blocks in front of the stage centre. Yaw 0 faces +z and pitch 5 tilts
        // the view slightly down, toward both survivors at z+3.
        viewer.connection.teleport(base.x, base.y, base.z - 4, 0, 5);
        bot = BotContent.SURVIVOR.get().create(level);
        bot.character(net.alnolia.left2mine.bot.SurvivorCharacter.ELLIS);
        // No AI and invulnerability keep the bot still and alive for the screenshot.
        bot.setNoAi(true);
        bot.setInvulnerable(true);
        bot.moveTo(base.x - 1.4, base.y, base.z + 3, 180, 0);
        // The 200-tick duration is still running at the tick-25 checks, so bile ends through the
        // explicit removal and not by expiring. The effect is ambient and shows no particles.
        bot.addEffect(new MobEffectInstance(SpecialContent.BILE, 200, 0, true, false));
        bot.syncState();
        SurvivorGlow.update(bot);
        level.addFreshEntity(bot);

        player = new FakePlayer(level, new com.mojang.authlib.GameProfile(
            UUID.randomUUID(), "Player reference"));
        player.setGameMode(GameType.ADVENTURE);
        player.setInvulnerable(true);
        player.moveTo(base.x + 1.4, base.y, base.z + 3, 180, 0);
        player.addEffect(new MobEffectInstance(SpecialContent.BILE, 200, 0, true, false));
        SurvivorGlow.update(player);
        // Fake players are not announced automatically, so send the info and effect packets by hand
        viewer.connection.send(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
            .createPlayerInitializing(java.util.List.of(player)));
        // The player info packet goes out before this call because the client needs the profile
        // entry before it can create the remote player.
        level.addNewPlayer(player);
        // Sent after the player joins the level, so the entity id already exists on the client.
        viewer.connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(
            player.getId(), player.getEffect(SpecialContent.BILE), true));
    }

    private static boolean bileVisible(net.minecraft.world.entity.LivingEntity survivor) {
        return BileVisuals.active(survivor);
    }

    static void rendered(net.minecraft.world.entity.LivingEntity survivor) {
        // Records only when the bilePresentationOnly system property is set, so in normal play the
        // set never grows.
        if (Boolean.getBoolean("left2mine.bilePresentationOnly")) rendered.add(survivor.getUUID());
    }

    private static void server(Consumer<ServerPlayer> task) {
        // Set before posting, so the next tick waits even if the server has not picked up the task
        // yet.
        pending = true;
        var client = Minecraft.getInstance();
        UUID id = client.player.getUUID();
        client.getSingleplayerServer().execute(() -> {
            try {
                // The viewer is looked up by UUID on the server thread; the client's own player
                // object is never passed to the task.
                task.accept(client.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            } finally {
                // Cleared in finally so that a failing task cannot leave tick() waiting forever.
                pending = false;
            }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    static String report() {
        return "PASS: Biled survivor bots and players synchronize the always-visible orange "
            + "outline and translucent green skin coating to another client; after bile clears, "
            + "both visuals stop while directly visible.\n";
    }

    private BilePresentationVerification() {}
}
