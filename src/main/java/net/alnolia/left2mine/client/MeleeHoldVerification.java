/*
 * Runs, when its system property is set, a scripted client test that drives the real attack
 * keybind and checks that held or rapid attacks produce four accepted, fully animated swings at
 * server cadence. tick is called once per step and advances a per-phase step counter, while input
 * injects key state and reply and frame record server swing replies and rendered poses into shared
 * static state. Phases 0 to 7 pair each of four input modes with the fire axe on even phases and
 * the baseball bat on odd ones. Each phase resets the player on the integrated server, attacks,
 * stops, then checks. Results and PASS lines build up in one report.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MeleeNetwork;
import net.alnolia.left2mine.combat.MeleeSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Client-side maximum attack rate through the real attack keybind. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MeleeHoldVerification {
    private static final boolean ENABLED = Boolean.getBoolean("left2mine.meleeHoldOnly");
    private static int ticks;
    private static int phase;
    private static int wait;
    private static int firstAttempt;
    private static boolean holding;
    private static boolean click;
    private static boolean clicking;
    private static boolean capturing;
    private static boolean screenshot;
    /**
     * Both fields are volatile because the server thread writes them inside the setup task and the
     * render thread can set failure from frame.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    private static final List<MeleeNetwork.Swing> replies = new ArrayList<>();
    /**
     * Keyed by each playback's start value, in insertion order, so the rendered list follows
     * attack order.
     */
    private static final Map<Double, Motion> motions = new LinkedHashMap<>();
    private static final StringBuilder results = new StringBuilder();

    /**
     * Summarises one rendered swing: how many frames showed it, the farthest it moved from its
     * first sampled position, and the largest elapsed value seen.
     */
    private static final class Motion {
        final int combo;
        final Vec3 first;
        int frames;
        double travel;
        double maxElapsed;

        Motion(MeleeVisuals.Playback pose) {
            combo = pose.combo();
            first = pose.position();
        }

        void sample(MeleeVisuals.Playback pose) {
            frames++;
            travel = Math.max(travel, first.distanceTo(pose.position()));
            maxElapsed = Math.max(maxElapsed, pose.elapsed());
        }

        @Override
        public String toString() {
            return "combo=" + combo + ", frames=" + frames + ", travel=" + travel
                    + ", elapsed=" + maxElapsed;
        }
    }

    private static MeleeSpec spec() {
        return phase % 2 == 0 ? MeleeSpec.FIRE_AXE : MeleeSpec.BASEBALL_BAT;
    }

    /**
     * phase / 2 selects the mode, so phases 0–1, 2–3, 4–5 and 6–7 each share one.
     */
    private static String mode() {
        return switch (phase / 2) {
            case 0 -> "click then hold";
            case 1 -> "hold from idle";
            case 2 -> "10 clicks per second";
            default -> "six clicks per tick";
        };
    }

    /**
     * Runs at highest priority on every client tick and overwrites the attack key's held state. A
     * pending single click fires once and is cleared. While clicking, phases 6–7 click six times
     * every tick; earlier phases click once whenever (ticks − 20) is even, which is ten per second
     * at 20 ticks per second.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(ClientTickEvent.Pre event) {
        if (!ENABLED) return;
        KeyMapping key = Minecraft.getInstance().options.keyAttack;
        key.setDown(holding);
        if (click) {
            KeyMapping.click(key.getKey());
            click = false;
        }
        if (clicking && (phase >= 6 || (ticks - 20) % 2 == 0)) {
            for (int i = 0; i < (phase >= 6 ? 6 : 1); i++) KeyMapping.click(key.getKey());
        }
    }

    /**
     * Keeps only replies for the local player's entity, and only while capturing.
     */
    @SubscribeEvent
    public static void reply(MeleeNetwork.Received event) {
        if (ENABLED && capturing && Minecraft.getInstance().player != null
                && event.swing.entity() == Minecraft.getInstance().player.getId()) {
            replies.add(event.swing);
        }
    }

    /**
     * Samples the swing playback after each frame. Once, while the second rendered swing's elapsed
     * is between 125 and 250, it saves a screenshot beside the file named by the
     * combatClientReport property. An error is stored in failure for tick to throw.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ENABLED || !capturing || failure != null) return;
        Minecraft mc = Minecraft.getInstance();
        MeleeVisuals.Playback pose = MeleeVisuals
                .playback(mc.getTimer().getGameTimeDeltaPartialTick(false));
        if (pose == null) return;
        motions.computeIfAbsent(pose.start(), key -> new Motion(pose)).sample(pose);
        if (!screenshot && motions.size() == 2 && pose.elapsed() > 125.0 && pose.elapsed() < 250.0) {
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                        .resolveSibling("melee-hold-" + phase + "-second.png"));
                screenshot = true;
            } catch (Exception e) {
                failure = e.toString();
            }
        }
    }

    /**
     * Returns true only after the eighth phase passes. While server setup is pending, the step
     * counter does not move, and more than 600 waiting calls fail the run.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++wait > 600) throw new IllegalStateException("Held melee setup timed out");
            return false;
        }
        wait = 0;
        int step = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        if (step == 1) {
            screenshot = false;
            capturing = false;
            clicking = false;
            click = false;
            holding = false;
            firstAttempt = -1;
            replies.clear();
            motions.clear();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            MeleeVisuals.previewMs = Double.NaN;
            pending = true;
            UUID id = mc.player.getUUID();
            // Runs on the integrated server thread. It stops any game in progress, clears bots and
            // combat state, restores health and effects, and fixes time and weather. It then
            // leaves only the phase's weapon, selected in slot 1. pending is cleared in finally,
            // so a failure still releases tick.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    ServerLevel level = p.serverLevel();
                    if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                    BotRoster.clear(level);
                    CombatRuntime.cleanup(level);
                    SurvivorRuntime.reset(p);
                    p.removeAllEffects();
                    p.setHealth(20.0F);
                    p.setXRot(0.0F);
                    level.setDayTime(6000L);
                    level.setWeatherParameters(6000, 0, false, false);
                    p.getInventory().clearContent();
                    p.getInventory().setItem(1, new ItemStack(phase % 2 == 0
                            ? CombatContent.FIRE_AXE.get()
                            : CombatContent.BASEBALL_BAT.get()));
                    SurvivorActor.select(p, 1);
                    p.inventoryMenu.broadcastChanges();
                } catch (Exception e) {
                    failure = e.toString();
                } finally {
                    pending = false;
                }
            });
        }
        // At step 20, phases 0–1 hold the key after one click, phases 2–3 hold only, and phases
        // 4–7 click repeatedly without holding.
        if (step == 20) {
            capturing = true;
            holding = phase < 4;
            click = phase < 2;
            clicking = phase >= 4;
        }
        if (phase == 0 && step == 21) {
            MeleeVisuals.Playback first = MeleeVisuals.playback(0.0F);
            check(first != null && first.attempt() > 0, "first swing has a predicted attempt identity");
            firstAttempt = first.attempt();
        }
        // After one swing cycle, phase 0 injects late server replies for the first attempt: a
        // cancellation, then an acceptance. Neither may replace the newer second swing.
        if (phase == 0 && step == 21 + spec().swings().getFirst().cycleTicks()) {
            MeleeVisuals.Playback second = MeleeVisuals.playback(0.0F);
            check(second != null && second.attempt() > firstAttempt, "second swing has a newer attempt identity");
            MeleeVisuals.received(new MeleeNetwork.Received(new MeleeNetwork.Swing(
                    mc.level.dimension().location(), mc.player.getId(), -1, mc.level.getGameTime(), 0, firstAttempt)));
            check(MeleeVisuals.playback(0.0F) != null
                            && MeleeVisuals.playback(0.0F).attempt() == second.attempt(),
                    "delayed cancellation of first swing cannot erase the damaging second swing");
            MeleeVisuals.received(new MeleeNetwork.Received(new MeleeNetwork.Swing(
                    mc.level.dimension().location(), mc.player.getId(), 0, mc.level.getGameTime(), 0, firstAttempt)));
            check(MeleeVisuals.playback(0.0F) != null
                            && MeleeVisuals.playback(0.0F).attempt() == second.attempt(),
                    "delayed acceptance of first swing cannot rewind the second swing");
        }
        // For a 10-tick first swing, input stops at step 55 and checks run at step 79. The 24
        // extra ticks let the last swing and its reply finish.
        int release = 20 + spec().swings().getFirst().cycleTicks() * 3 + 5;
        if (step == release) {
            clicking = false;
            holding = false;
            // The key is released here as well as in input, so it is already up before the next
            // tick's event.
            mc.options.keyAttack.setDown(false);
        }
        if (step == release + 24) {
            capturing = false;
            String label = spec().id() + " / " + mode();
            results.append(label).append(" replies: ").append(replies)
                    .append("\nrendered: ").append(motions.values()).append('\n');
            check(replies.stream().noneMatch(p -> p.combo() < 0), label + ": no repeat rejected or animation canceled");
            check(replies.size() == 4 && motions.size() == 4, label + ": four accepted and rendered attacks");
            ArrayList<Motion> rendered = new ArrayList<>(motions.values());
            for (int i = 0; i < 4; i++) {
                Motion motion = rendered.get(i);
                // Each combo index must match attack order modulo the swing count. The reply tick
                // gap must be between the previous swing's cycle and two ticks more.
                check(motion.combo == i % spec().swings().size(), label + ": combo order " + i);
                check(motion.frames >= 3 && motion.travel > 0.15 && motion.maxElapsed > 600.0,
                        label + ": full visible motion for attack " + (i + 1));
                if (i > 0) {
                    long gap = replies.get(i).tick() - replies.get(i - 1).tick();
                    int cycle = spec().swings().get((i - 1) % spec().swings().size()).cycleTicks();
                    check(gap >= cycle && gap <= cycle + 2,
                            label + ": server cadence preserved: " + gap + " ticks");
                }
            }
            check(screenshot, label + ": second attack captured in game");
            // Resetting ticks makes the next call step 1 of the next phase.
            if (++phase == 8) return true;
            ticks = 0;
        }
        return false;
    }

    /**
     * A failure throws with the whole report so far. A pass appends a PASS line.
     */
    private static void check(boolean valid, String text) {
        if (!valid) throw new IllegalStateException(text + "\n" + results);
        results.append("PASS: ").append(text).append('\n');
    }

    public static String report() {
        return results.toString();
    }

    private MeleeHoldVerification() {
    }
}
