/*
 * Runs a timed client-side script that checks status-effect visuals (entity glow and
 * post-processing shaders) against server-side effect and lives changes. Once the local player has
 * existed for 80 ticks, every 20th counted tick checks client state, takes a screenshot and then
 * queues the next change on the integrated server through server(). An exception on the server
 * thread is kept in failure and rethrown by the next tick() call on the client. tick() returns
 * true only at step 160, after the session-reset check.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class StatusVisualVerification {
    /**
     * Written on the integrated server thread and read on the client thread, hence volatile.
     */
    private static volatile String failure;
    /**
     * Steps match exact values of this counter, so tick() must be called once per client tick for
     * every step to run.
     */
    private static int elapsed;

    static boolean tick(int ignored) {
        if (failure != null)
            throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        // The counter does not advance during the warm-up, so step 1 happens at player tick 80.
        if (mc.player.tickCount < 80)
            return false;
        int tick = ++elapsed;
        // Step 1 builds a 13-wide, 6-high checkerboard wall five blocks along +z as a screenshot
        // backdrop, then applies Bile for 200 ticks, which lasts until its explicit removal at
        // step 40.
        if (tick == 1) server(p -> {
            SurvivorRuntime.reset(p);
            BlockPos base = p.blockPosition();
            for (int x = -6; x <= 6; x++)
                for (int y = 0; y <= 5; y++)
                    p.serverLevel().setBlock(base.offset(x, y, 5), ((x + y) % 2 == 0 ? Blocks.SEA_LANTERN : Blocks.RED_CONCRETE).defaultBlockState(), 3);
            // Solid floor beneath the whole test area (including where the
            // player stands).
            for (int x = -6; x <= 6; x++)
                for (int z = -3; z <= 4; z++)
                    p.serverLevel().setBlock(base.offset(x, -1, z), Blocks.SEA_LANTERN.defaultBlockState(), 3);
            p.addEffect(new MobEffectInstance(SpecialContent.BILE, 200, 0, true, false));
        });
        if (tick == 20) {
            check(mc.player.isCurrentlyGlowing(), "Bile glow synchronized");
            shader("boomerbile");
            capture("bile.png");
            // Dropping lives to 1 while Bile is active is what step 40 expects to produce the
            // combined "boomerbilend" shader.
            server(p -> { SurvivorState.data(p).putInt("lives", 1); SurvivorNetwork.sync(p); });
        }
        if (tick == 40) {
            shader("boomerbilend");
            capture("bile-neardeath.png");
            // Removing Bile with lives still at 1 leaves only the near-death shader, which step 60
            // checks.
            server(p -> p.removeEffect(SpecialContent.BILE));
        }
        if (tick == 60) {
            shader("neardeath");
            capture("neardeath.png");
            check(!mc.player.isCurrentlyGlowing(), "Bile removal clears glow");
            server(p -> {
                // Restoring lives to 3 should clear the shader by step 80; Pinned and Smoked
                // overlap so each can be removed separately.
                SurvivorState.data(p).putInt("lives", 3);
                SurvivorNetwork.sync(p);
                p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100, 0, true, false));
                p.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 100, 0, true, false));
            });
        }
        if (tick == 80) {
            check(mc.player.isCurrentlyGlowing(), "Restraint glow synchronized");
            check(mc.gameRenderer.currentEffect() == null, "Healthy shader cleared");
            // Smoked stays active, so step 100 checks that glow survives when only one restraint
            // is removed.
            server(p -> p.removeEffect(SpecialContent.PINNED));
        }
        if (tick == 100) {
            check(mc.player.isCurrentlyGlowing(), "Smoker glow survives Hunter removal");
            server(p -> {
                p.removeEffect(SpecialContent.SMOKED);
                // A 5-tick Pinned effect runs out on its own before step 120, testing expiry
                // instead of removal.
                p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 5, 0, true, false));
            });
        }
        if (tick == 120) {
            check(!mc.player.isCurrentlyGlowing(), "Final restraint expiry clears glow");
            server(p -> p.addEffect(new MobEffectInstance(SpecialContent.BILE, 100, 0, true, false)));
        }
        // Shuts the shader down from outside, then expects SurvivorClient.updateStatusEffect() to
        // reload the bile shader before the server reset.
        if (tick == 140) { shader("boomerbile"); mc.gameRenderer.shutdownEffect(); SurvivorClient.updateStatusEffect(); shader("boomerbile"); server(SurvivorRuntime::reset); }
        if (tick == 160) { check(!mc.player.isCurrentlyGlowing() && mc.gameRenderer.currentEffect() == null, "Session reset clears shader and glow"); return true; }
        return false;
    }

    private static void shader(String name) {
        var mc = Minecraft.getInstance();
        // Passes only if a post effect is active and SurvivorClient reports exactly
        // shaders/post/<name>.json as its status effect.
        check(mc.gameRenderer.currentEffect() != null && CombatContent.id("shaders/post/" + name + ".json").equals(SurvivorClient.statusEffect()), "Loaded shader " + name);
    }

    private static void capture(String name) {
        try (var frame = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // Screenshots go to the folder that holds the report file named by the
            // left2mine.combatClientReport property.
            frame.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).getParent().resolve(name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void server(Consumer<ServerPlayer> action) {
        var mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID on the server thread when the task runs; exceptions are
        // stored rather than thrown, because the client tick would not see them otherwise.
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    static String report() {
        return "PASS: Bile and overlapping Hunter/Smoker glow synchronized to real client, removal/expiry cleanup; bile, combined near-death and restored near-death shaders load/render; interrupted shader recovery and session reset. Three screenshots captured.\n";
    }
}
