/*
 * Turns blood-burst packets into short-lived first-person splatter drawn over the HUD. receive
 * filters each packet by screen kind, player state, the decal setting and distance, then builds a
 * seeded list of splats and appends it as a burst to the static BURSTS queue. tick ages every
 * burst and drops expired ones, while render draws each active splat from a grid-cut atlas,
 * scaling it up and fading it out by the burst's age plus the partial tick. The queue holds at
 * most MAX_BURSTS bursts, and the oldest is evicted first.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.combat.CombatContent;

/** Client-only first-person splatter from nearby blood bursts. */
public final class ScreenBloodClient {
    /**
     * The atlas is ATLAS_SIZE pixels square, cut into GRID by GRID cells of CELL pixels; a splat's
     * sequence picks a cell in row-major order.
     */
    private static final ResourceLocation ATLAS =
            CombatContent.id("textures/gui/blood_screen.png");
    private static final int GRID = 8;
    private static final int CELL = 32;
    private static final int ATLAS_SIZE = 256;
    private static final int MAX_BURSTS = 16;
    /**
     * Squared distance 6.25 is 2.5 blocks, compared with distanceToSqr so no square root is
     * needed.
     */
    private static final double SPLATTER_DISTANCE_SQR = 6.25;
    /**
     * Ordered oldest first: receive appends at the tail and evicts from the head.
     */
    private static final Deque<Burst> BURSTS = new ArrayDeque<>();

    /**
     * x and y are fractions of the screen width and height, size is a fraction of the smaller
     * screen side, and delayTicks holds the splat back from the burst's start.
     */
    record Splat(int sequence, float x, float y, float size, float rotation,
                 float delayTicks, float opacity) {
    }

    private static final class Burst {
        final List<Splat> splats;
        final int lifetime;
        /**
         * Raised by one in tick; render adds the partial tick to it.
         */
        int age;

        Burst(List<Splat> splats, int lifetime) {
            this.splats = splats;
            this.lifetime = lifetime;
        }
    }

    static int burstCount() {
        return BURSTS.size();
    }

    /**
     * Splat count of the most recently received burst, or 0 when no burst is queued.
     */
    static int newestSplatCount() {
        return BURSTS.isEmpty() ? 0 : BURSTS.peekLast().splats.size();
    }

    static void clear() {
        BURSTS.clear();
    }

    static void receive(BloodNetwork.Burst packet) {
        var mc = Minecraft.getInstance();
        // Screen kinds: 0 none, 1 bullet, 2 and 3 melee variants
        if (packet.screenKind() == 0
                || packet.screenKind() > 3
                || mc.player == null
                || !mc.player.isAlive()
                || mc.player.isSpectator()
                || !BloodSettings.decals(
                        BloodSettings.AMOUNT.get(), true)) {
            return;
        }
        // Distance is measured to a point half the packet's height above its position.
        Vec3 hit = packet.position().add(
                0, packet.height() * 0.5, 0);
        if (mc.player.getEyePosition().distanceToSqr(hit)
                > SPLATTER_DISTANCE_SQR) {
            return;
        }

        // The packet seed XORed with a fixed constant, so one packet always gives the same layout.
        var random = RandomSource.create(
                packet.randomSeed() ^ 0x53435245454e424cL);
        List<Splat> splats = new ArrayList<>();
        boolean melee =
                packet.screenKind() != 1;
        // Bullets use 2 anchors, kind 2 uses 8 and kind 3 uses 3; with 7 splats per anchor each
        // way, a bullet gives 14 splats, kind 2 gives 56 and kind 3 gives 21.
        int anchors = melee
                ? (packet.screenKind() == 2 ? 8 : 3)
                : 2;
        for (int anchor = 0; anchor < anchors; anchor++) {
            // Each anchor lies on a ring 0.26 to 0.44 from the screen centre; angle 0 with radius
            // 0.3 gives (0.8, 0.5).
            float angle = random.nextFloat() * Mth.TWO_PI;
            float radius = range(random, 0.26F, 0.44F);
            float x = 0.5F + Mth.cos(angle) * radius;
            float y = 0.5F + Mth.sin(angle) * radius;
            if (!melee) {
                // A bullet anchor has one large splat from cells 0 to 10, then six small ones from
                // cells 6 to 62 jittered by up to 0.10.
                add(splats, random, random.nextInt(11), x, y,
                        0.24F, 0.39F, 0.0F, 2.0F);
                for (int i = 0; i < 6; i++) {
                    add(splats, random, 6 + random.nextInt(57),
                            x + range(random, -0.10F, 0.10F),
                            y + range(random, -0.10F, 0.10F),
                            0.060F, 0.160F, 0.0F, 2.4F);
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    add(splats, random, random.nextInt(63),
                            x + range(random, -0.13F, 0.13F),
                            y + range(random, -0.13F, 0.13F),
                            0.045F, 0.130F, 0.0F, 2.3F);
                }
            }
        }
        // Dropping the head before adding keeps the queue at MAX_BURSTS or fewer.
        if (BURSTS.size() == MAX_BURSTS) {
            BURSTS.removeFirst();
        }
        // Melee bursts last 110 ticks and bullet bursts 80.
        BURSTS.addLast(new Burst(splats, melee ? 110 : 80));
    }

    private static void add(
            List<Splat> splats, RandomSource random, int sequence,
            float x, float y, float minSize, float maxSize,
            float minDelay, float maxDelay) {
        splats.add(new Splat(sequence, x, y,
                range(random, minSize, maxSize),
                random.nextFloat() * 360.0F,
                range(random, minDelay, maxDelay),
                range(random, 0.82F, 0.96F)));
    }

    private static float range(RandomSource random, float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    static void tick() {
        // A burst survives two ticks past its lifetime, so splats with a start delay can still
        // play most of their fade.
        BURSTS.removeIf(burst -> ++burst.age > burst.lifetime + 2);
    }

    public static void render(GuiGraphics gui, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (BURSTS.isEmpty()
                || mc.player == null
                || !mc.player.isAlive()
                || mc.player.isSpectator()
                || mc.screen != null) {
            return;
        }

        float partial = delta.getGameTimeDeltaPartialTick(false);
        int width = gui.guiWidth();
        int height = gui.guiHeight();
        // The smaller screen side is the size base, so splats keep the same proportion on wide and
        // tall windows.
        float base = Math.min(width, height);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            for (Burst burst : BURSTS) {
                for (Splat splat : burst.splats) {
                    // Splat age counts from its own delay; splats not started yet or already past
                    // lifetime are skipped.
                    float age = burst.age + partial - splat.delayTicks;
                    if (age < 0.0F || age >= burst.lifetime) {
                        continue;
                    }
                    // Growth completes in the first 1% of life, and fade falls linearly over the
                    // second half; with lifetime 80 and age 60, life is 0.75, fade 0.5 and alpha
                    // half the opacity.
                    float life = age / burst.lifetime;
                    float grow = Math.min(1.0F, life / 0.010F);
                    float fade = Math.min(1.0F, (1.0F - life) / 0.500F);
                    // Rounded pixel size, never below 1.
                    int size = Math.max(1, Math.round(
                            base * splat.size * grow));
                    float alpha = splat.opacity
                            * Math.min(grow, fade);
                    // Sequence 19 maps to u = 3 * 32 = 96 and v = 2 * 32 = 64.
                    int u = (splat.sequence % GRID) * CELL;
                    int v = (splat.sequence / GRID) * CELL;
                    gui.pose().pushPose();
                    // Moving to the splat centre before rotating, then blitting at -size/2, makes
                    // it spin about its centre.
                    gui.pose().translate(width * splat.x, height * splat.y, 0.0F);
                    gui.pose().mulPose(Axis.ZP.rotationDegrees(splat.rotation));
                    RenderSystem.setShaderColor(1, 1, 1, alpha);
                    gui.blit(ATLAS, -size / 2, -size / 2, size, size,
                            u, v, CELL, CELL, ATLAS_SIZE, ATLAS_SIZE);
                    gui.pose().popPose();
                }
            }
        } finally {
            // Restores full shader colour and turns off blending even if a blit throws, so later
            // GUI drawing isn't tinted.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.disableBlend();
        }
    }

    private ScreenBloodClient() {
    }
}
