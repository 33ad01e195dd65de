/*
 * Runs a scripted, tick-by-tick survivor ragdoll test on the real client: tick() is called
 * repeatedly, returns true when the script finishes and throws on any failed check. Work that must
 * run on the integrated server goes through server(), which sets pending so that tick() stalls
 * until the task ends. Errors raised on the server thread or in the screenshot hook are stored in
 * failure and rethrown by the next tick. The script builds a cleared arena holding one frozen bot
 * per survivor character and one common infected, kills them, compares the recorded corpse
 * geometry with vanilla models, and queues camera shots that frame() saves as screenshots.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

import org.joml.Matrix4f;

/** Runtime check that all survivors and common infected ragdoll through the real client/world. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivorRagdollVerification {
    /**
     * Set by server() before a task is queued and cleared in the task's finally block; volatile
     * because the server thread writes it and the client thread reads it.
     */
    private static volatile boolean pending;
    /**
     * Holds error text from a server task or a screenshot; once it is non-null, every later tick
     * throws it.
     */
    private static volatile String failure;
    /**
     * Counts only ticks that run the script, so waiting on a server task does not move the
     * schedule below.
     */
    private static int ticks;
    /**
     * Consecutive ticks spent waiting on one server task; it is reset once the task finishes, and
     * more than 600 fails the run.
     */
    private static int waiting;
    /**
     * Screenshots written by frame(); the script queues four names, so tick 120 expects 4.
     */
    private static int frames;
    /**
     * Arena centre, assigned on the server thread at tick 1 and read by the client from tick 30
     * on.
     */
    private static Vec3 base;
    /**
     * Screenshot name wanted on the next rendered frame; frame() consumes it and clears it.
     */
    private static String capture;
    /**
     * Server-side bot instances; the client side finds their counterparts by entity id or UUID.
     */
    private static final List<SurvivorBot> bots = new ArrayList<>();
    private static CommonInfected common;
    /**
     * Messages of passed checks, joined by report().
     */
    private static final List<String> checks = new ArrayList<>();
    /**
     * Mismatches from compare() are collected here rather than thrown, so one run reports every
     * failing model; tick 120 throws them together.
     */
    private static final List<String> errors = new ArrayList<>();

    /**
     * Any step that schedules server work returns false right after queueing it; the next call
     * waits, through pending, until that work has run.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Ragdoll fixture timed out");
            return false;
        }
        waiting = 0;
        int tick = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // Tick 1 resets the world and spawns the fixture on the server thread.
        if (tick == 1) { mc.options.hideGui = true; server(p -> {
            ServerLevel level = p.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            // Arena base is the bottom centre of the block at the player's x and z, at y 160.
            base = p.blockPosition().atY(160).getBottomCenter();
            level.setDayTime(6000);
            level.setWeatherParameters(6000, 0, false, false);
            // Lays a 25 by 25 quartz floor just below base and clears eight blocks of air above
            // each cell; flag 2 sends each change to clients.
            for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
                BlockPos floor = BlockPos.containing(base.add(x, 0, z));
                level.setBlock(floor.below(), Blocks.QUARTZ_BLOCK.defaultBlockState(), 2);
                for (int y = 0; y < 8; y++) level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE); p.getAbilities().invulnerable = true; p.onUpdateAbilities(); p.getInventory().clearContent();
            // Puts the player 8 blocks towards negative z from the centre; yaw 0 faces positive z,
            // towards the bots.
            p.teleportTo(level, base.x, base.y, base.z - 8, 0, 0);
            for (SurvivorCharacter character : SurvivorCharacter.values()) {
                SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
                bot.character(character); bot.setNoAi(true);
                // Four bots per row, 3 blocks apart and centred on base; ordinal 5 sits at x
                // offset -1.5 and 4 blocks further in z.
                int i = character.ordinal(); bot.moveTo(base.x + (i % 4 - 1.5) * 3, base.y, base.z + (i / 4) * 4, 180, 0);
                SurvivorState.data(bot).putInt("lives", 1); level.addFreshEntity(bot); bots.add(bot);
            }
            // The common infected stands 7 blocks towards positive x, beyond the last bot column
            // at offset 4.5.
            common = CombatContent.COMMON.get().create(level); common.setNoAi(true); common.moveTo(base.add(7, 0, 0)); level.addFreshEntity(common);
        }); }
        if (tick == 30) {
            // By tick 30 the spawn packets have had time to reach the client, so each client
            // entity must carry the same character.
            for (SurvivorBot bot : bots) check(mc.level.getEntity(bot.getId()) instanceof SurvivorBot remote && remote.character() == bot.character(), "Living character synced: " + bot.character());
            camera(base.add(0, 8, -9), 0, 38); capture = "survivors-alive";
        }
        if (tick == 40) server(p -> { for (SurvivorBot bot : bots) {
            // Each bot must both accept the 10000 damage and be marked dead by SurvivorState.
            check(bot.hurt(p.level().damageSources().genericKill(), 10_000) && SurvivorState.dead(bot), "Lethal damage creates corpse: " + bot.character());
        } common.hurt(p.level().damageSources().genericKill(), 10_000); });
        if (tick == 100) {
            // Client corpse skins are 16 plus the character ordinal, so ordinal 3 must arrive as
            // skin 19.
            for (SurvivorBot bot : bots) check(RagdollClient.corpse(bot.getUUID()) != null && RagdollClient.corpse(bot.getUUID()).skin == 16 + bot.character().ordinal(), "Death packet preserves character: " + bot.character());
            check(RagdollClient.corpse(common.getUUID()) != null, "Common corpse available for regression");
            camera(base.add(0, 11, -6), 0, 62); capture = "survivors-ragdolls"; compare();
        }
        // Close-up at x offset 4.5, which is the fourth column of the bot grid, since column
        // offsets are (i % 4 - 1.5) * 3.
        if (tick == 110) { camera(base.add(4.5, 2.5, 1.5), 0, 60); capture = "rochelle-arms"; }
        // Close-up at x offset -1.5, the second column of the bot grid.
        if (tick == 115) { camera(base.add(-1.5, 2.5, -2.5), 0, 60); capture = "zoey-arms"; }
        // Camera and GUI are restored before the collected errors are thrown, so a failing run
        // still leaves the client usable.
        if (tick == 120) { check(frames == 4, "Four real-client screenshots saved"); mc.setCameraEntity(mc.player); mc.options.hideGui = false; if (!errors.isEmpty()) throw new IllegalStateException(String.join("; ", errors)); return true; }
        return false;
    }

    private static void compare() {
        Minecraft mc = Minecraft.getInstance();
        HashMap<RenderType, Vertices> recorded = new HashMap<>();
        // Orthographic frustum 8192 blocks wide, centred on base, so no corpse near the arena is
        // culled from the recorded render.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-4096, 4096, -4096, 4096, -4096, 4096));
        frustum.prepare(base.x, base.y, base.z);
        // Each render type gets its own Vertices recorder, so survivor textures can be checked
        // separately below.
        int rendered = RagdollClient.renderBodies(new PoseStack(), base, 1, frustum, t -> recorded.computeIfAbsent(t, ignored -> new Vertices()), null);
        // Requires at least nine rendered bodies: the survivor bots plus the common infected.
        check(rendered >= 9, "Real corpse renderer includes all eight survivors and common");
        for (SurvivorBot bot : bots) {
            SurvivorCharacter character = bot.character();
            // Only Rochelle and Zoey are compared against the slim-arm player layer; every other
            // character uses the wide one.
            boolean slim = character == SurvivorCharacter.ROCHELLE || character == SurvivorCharacter.ZOEY;
            PlayerModel<LivingEntity> reference = new PlayerModel<>(mc.getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
            // Clearing young keeps child scaling out of the reference geometry.
            reference.young = false;
            Vertices expected = new Vertices();
            // Renders the reference with an identity pose at packed light 0xF000F0; light, overlay
            // and colour are ignored by Vertices.
            reference.renderToBuffer(new PoseStack(), expected, 0xF000F0, OverlayTexture.NO_OVERLAY);
            // A texture that recorded nothing yields null, which compare() treats as zero quads
            // and so reports as a mismatch.
            compare(character + " " + (slim ? "slim" : "wide") + " arms, independent left-side UVs and all outer skin layers", expected, recorded.get(RenderType.entityCutoutNoCull(CombatContent.id("textures/entity/survivors/" + character.id() + ".png"))));
        }
        // Builds a fresh humanoid mesh on a 64 by 64 texture as the reference for the common
        // infected.
        HumanoidModel<CommonInfected> reference = new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0), 64, 64).bakeRoot());
        Vertices expected = new Vertices();
        // Only these six parts are rendered; the hat layer is left out of the expected quads.
        for (ModelPart part : new ModelPart[] { reference.body, reference.rightArm, reference.leftArm, reference.rightLeg, reference.leftLeg, reference.head }) part.render(new PoseStack(), expected, 0xF000F0, OverlayTexture.NO_OVERLAY);
        RagdollBody corpse = RagdollClient.corpse(common.getUUID());
        compare("Common infected geometry and UVs unchanged", expected, recorded.get(RenderType.entityCutoutNoCull(InfectedVisuals.commonTexture(corpse.skin))));
    }

    /**
     * The comparison ignores vertex and quad order because both sides are reduced to sorted quad
     * signatures.
     */
    private static void compare(String label, Vertices expected, Vertices actual) {
        List<String> expectedQuads = expected.quads();
        List<String> actualQuads = actual == null ? List.of() : actual.quads();
        if (!expectedQuads.equals(actualQuads)) errors.add(label + ": expected " + expectedQuads.size() + " skin quads, received " + actualQuads.size() + "; geometry/UV mismatch");
        else checks.add(label + ": " + expectedQuads.size() + " quads match vanilla dimensions/UVs");
    }

    /** Records vertex positions and texel UVs so quads can be compared regardless of vertex order. */
    private static final class Vertices implements VertexConsumer {
        private final List<Point> points = new ArrayList<>();

        /**
         * Every vertex becomes a new Point; setUv then fills in the texel coordinates of the
         * latest one.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { points.add(new Point(new Vec3(x, y, z))); return this; }
        @Override public VertexConsumer setUv(float u, float v) {
            // Scales UVs to texels on a 64-pixel texture, so 0.125 becomes 8; this relies on setUv
            // following addVertex.
            Point p = points.getLast(); p.u = Math.round(u * 64); p.v = Math.round(v * 64); return this;
        }
        /**
         * Colour, overlay, light and normal do not enter the signature, so they are dropped.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

        /**
         * Each group of four points forms one quad, whose signature is its sorted UV texels plus
         * its sorted edge lengths.
         */
        List<String> quads() {
            ArrayList<String> result = new ArrayList<>();
            // A vertex count that is not a multiple of four throws here, before any quad is read.
            check(points.size() % 4 == 0, "Complete rendered quads");
            for (int i = 0; i < points.size(); i += 4) {
                ArrayList<String> uv = new ArrayList<>();
                ArrayList<Long> edges = new ArrayList<>();
                for (int j = 0; j < 4; j++) {
                    Point p = points.get(i + j), q = points.get(i + (j + 1) % 4);
                    uv.add(p.u + "," + p.v);
                    // Edge lengths times 160, rounded: a one-sixteenth edge gives 10, so sub-texel
                    // float noise is absorbed.
                    edges.add(Math.round(p.position.distanceTo(q.position) * 160));
                }
                // Sorting both lists makes the signature independent of the starting vertex and
                // the winding direction.
                Collections.sort(uv); Collections.sort(edges); result.add(uv + "/" + edges);
            }
            // Sorting the signatures makes the result independent of the order in which parts were
            // drawn.
            Collections.sort(result); return result;
        }
    }

    private static final class Point { final Vec3 position; int u; int v; Point(Vec3 p) { position = p; } }
    @FunctionalInterface private interface Task { void accept(ServerPlayer player) throws Exception; }
    /**
     * The armor stand is never added to the level; setOldPosAndRot keeps the first frame from
     * interpolating out of a stale pose.
     */
    private static void camera(Vec3 pos, float yaw, float pitch) { Minecraft mc = Minecraft.getInstance(); ArmorStand camera = new ArmorStand(mc.level, pos.x, pos.y, pos.z); camera.setYRot(yaw); camera.setXRot(pitch); camera.setOldPosAndRot(); mc.setCameraEntity(camera); }
    /**
     * Runs only when the left2mine.survivorRagdollOnly property is set; the image is written next
     * to the report path, and errors go to failure.
     */
    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) { if (!Boolean.getBoolean("left2mine.survivorRagdollOnly") || capture == null) return; String name = capture; capture = null; try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) { image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png")); frames++; } catch (Exception error) { failure = error.toString(); } }
    /**
     * The player is looked up again by UUID on the server thread, so the task gets the server-side
     * player.
     */
    private static void server(Task task) { Minecraft minecraft = Minecraft.getInstance(); UUID player = minecraft.player.getUUID(); pending = true; minecraft.getSingleplayerServer().execute(() -> { try { task.accept(minecraft.getSingleplayerServer().getPlayerList().getPlayer(player)); } catch (Exception error) { failure = error.toString(); } finally { pending = false; } }); }
    /**
     * Unlike compare(), a failed check throws at once.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); checks.add(message); }
    /**
     * Lists every passed check under a fixed PASS header.
     */
    static String report() { return """
        PASS: survivor ragdoll skin continuity
        %s
        """.formatted(String.join("\n", checks)); }
    private SurvivorRagdollVerification() {}
}
