/*
 * Runs a client-side, tick-scripted check that flashlight shadows drawn with the per-prop cache
 * match shadows drawn without it. Each client tick calls tick(). On the integrated server it first
 * builds a walled room with signs, a chest and three block displays, the last of which rides an
 * invisible armor stand. It then runs eleven 60-tick scenarios: step 0 applies an edit, step 30
 * requests a reference capture and step 40 requests a cached capture. frame() takes the pending
 * capture during rendering, reads the shadow depth texture and compares it with the stored
 * reference. Server edits raise waiting until they finish, and tick() rethrows any recorded
 * failure.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.storage.LevelResource;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.map.MapSavedData;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

/**
 * End-to-end fixture for the per-prop shadow cache. For each scenario it
 * captures a reference frame with the cache disabled and a cached frame, then
 * compares their shadow depth maps within a small tolerance.
 */
final class ShadowPropVerification {

    /**
     * Indexed by scenario number: tick() maps indices 1 to 9 to edits and index 10 to firing, and
     * frame() uses the names for screenshot files and messages, so order matters. Scenario 0 has
     * no edit and compares the freshly built fixture.
     */
    private static final String[] CASES = {
        "static-and-attached", "camera-moved", "camera-turned", "block-and-transform-edited",
        "vehicle-moved", "prop-removed", "billboard-live", "interpolation-live",
        "resources-released", "resources-reloaded", "gunfire"
    };
    /**
     * Fixture displays, filled on the server thread at tick 30; props[2] rides the vehicle, and
     * later scenarios edit, move or discard these entries.
     */
    private static final Display.BlockDisplay[] props = new Display.BlockDisplay[3];
    private static ArmorStand vehicle;
    /**
     * Volatile because it is cleared on the server thread or on the resource reload completion
     * thread while the client thread polls it.
     */
    private static volatile boolean waiting;
    /**
     * Set from the server or reload thread and rethrown by the next tick() on the client thread.
     */
    private static volatile Throwable failure;
    private static int ticks;
    /**
     * Scenario whose frame the next frame() call should capture, or -1 when none is pending;
     * reference says which half of the pair it is.
     */
    private static int capture = -1;
    /**
     * Counts finished cached comparisons; the final step requires it to equal CASES.length.
     */
    private static int pairs;
    private static boolean reference;
    /**
     * Reference depth values held between the step-30 and step-40 captures of the same scenario.
     */
    private static float[] depth;
    /**
     * Forced onto the player every tick so both captures share one view; it becomes 15 in scenario
     * 2 and stays there for all later scenarios.
     */
    private static float yaw;
    private static final StringBuilder results = new StringBuilder();

    /**
     * Returns true once every scenario has finished. While a server task or reload is pending, or
     * a loading overlay is shown, it returns before incrementing ticks, so the whole timeline
     * pauses instead of skipping steps.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException("Prop verification failed: " + failure, failure);
        Minecraft mc = Minecraft.getInstance();
        if (waiting || mc.getOverlay() != null) return false;
        mc.mouseHandler.releaseMouse();
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // Resetting the previous-tick rotation and bob fields as well stops view interpolation and
        // bobbing from making the two captures differ.
        mc.player.setYRot(yaw);
        mc.player.yRotO = mc.player.yBob = mc.player.yBobO = yaw;
        mc.player.setXRot(0);
        mc.player.xRotO = mc.player.xBob = mc.player.xBobO = 0;
        ticks++;

        // The world-path check refuses to run outside a world folder named for the smoke test
        // before anything is changed. The loop then loads the 5x5 chunks around the origin.
        if (ticks == 1) server(p -> {
            check(p.server.getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke"), "Disposable smoke world required");
            p.setInvulnerable(true);
            p.teleportTo(p.serverLevel(), 0.5, 80, 0.5, 0, 0);
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) p.serverLevel().getChunk(x, z);
        });
        // The main fixture is built at tick 30, after the tick-1 teleport and chunk loads have had
        // time to settle.
        if (ticks == 30) {
            if (Boolean.getBoolean("left2mine.shaderPackVerification")) ShaderPackVerification.requirePack();
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            CombatSettings.GUNFIRE_LIGHTING.set(2);
            server(p -> {
            check(p.server.getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke"), "Disposable smoke world required");
            ServerLevel level = p.serverLevel();
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            // Clears rain and thunder so weather does not alter the frames.
            level.setWeatherParameters(6_000, 0, false, false);
            ArrayList<Entity> old = new ArrayList<>();
            // Entities are collected into a list first and discarded afterwards, so the level's
            // entity iteration is not modified while it runs.
            level.getAllEntities().forEach(e -> { if (e != p) old.add(e); });
            old.forEach(Entity::discard);
            MapSavedData.get(level).edit(t -> {
                t.putBoolean("inGame", false); t.putBoolean("survivalInGame", false); t.putBoolean("inPanicEvent", false);
            });

            p.teleportTo(level, 0.5, 80, 0.5, 0, 0);
            p.setInvulnerable(true);
            p.getInventory().setItem(p.getInventory().selected, CombatContent.PISTOL.get().getDefaultInstance());
            p.inventoryMenu.broadcastChanges();
            // Fills x -7..7, y 79..86, z -4..12: every cell on the box boundary becomes stone
            // bricks and every interior cell becomes air, giving a closed room around the player
            // at (0.5, 80, 0.5).
            for (int x = -7; x <= 7; x++) for (int y = 79; y <= 86; y++) for (int z = -4; z <= 12; z++) {
                level.setBlock(new BlockPos(x, y, z), x == -7 || x == 7 || y == 79 || y == 86 || z == -4 || z == 12
                    ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
            // The wall sign needs a solid block on its south side to hang on. Its glowing text
            // gives frame() lettering that the shadow pass must skip, and the chest is placed
            // below it.
            BlockPos signPos = new BlockPos(-3, 81, 7);
            level.setBlock(signPos.south(), Blocks.STONE_BRICKS.defaultBlockState(), 3);
            level.setBlock(signPos, Blocks.OAK_WALL_SIGN.defaultBlockState(), 3);
            SignBlockEntity sign = (SignBlockEntity) level.getBlockEntity(signPos);
            sign.setText(new SignText().setMessage(0, Component.literal("Shadow test"))
                .setMessage(1, Component.literal("Visible text")).setHasGlowingText(true).setColor(DyeColor.WHITE), true);
            sign.setChanged();
            level.sendBlockUpdated(signPos, level.getBlockState(signPos), level.getBlockState(signPos), 3);
            level.setBlock(new BlockPos(-3, 80, 7), Blocks.CHEST.defaultBlockState(), 3);
            // A second, blank wall sign near the east wall, mounted on brick on its south side.
            BlockPos outside = new BlockPos(6, 81, 2);
            level.setBlock(outside.south(), Blocks.STONE_BRICKS.defaultBlockState(), 3);
            level.setBlock(outside, Blocks.OAK_WALL_SIGN.defaultBlockState(), 3);

            // Each display gets the same scaled, rotated transformation; they stand at x = -2, 0
            // and 2, with z 4 and yaw 20. props[2] is then forced to ride the invisible,
            // gravity-free armor stand at x 2.
            String[] blocks = {"oak_fence", "oak_leaves", "stone"};
            for (int i = 0; i < 3; i++) {
                props[i] = EntityType.BLOCK_DISPLAY.create(level);
                props[i].load(TagParser.parseTag("{block_state:{Name:\"minecraft:" + blocks[i] + "\"},"
                    + "transformation:{scale:[1.2f,2.3f,1.1f],translation:[-0.3f,0.0f,0.1f],"
                    + "left_rotation:[0.0f,0.2f,0.0f,0.9797959f],right_rotation:[0.0f,0.0f,0.0f,1.0f]}}"));
                props[i].moveTo(-2 + i * 2.0, 80, 4, 20, 0);
                level.addFreshEntity(props[i]);
            }
            vehicle = new ArmorStand(level, 2.0, 80, 4.0);
            vehicle.setInvisible(true); vehicle.setNoGravity(true);
            level.addFreshEntity(vehicle);
            props[2].startRiding(vehicle, true);
            });
        }
        // Presses the flashlight key once if the light is off, so the shadow map exists before
        // captures begin.
        if (ticks == 80 && !FlashlightClient.on()) KeyMapping.click(FlashlightClient.KEY.getKey());
        // Ticks 0 to 99 are setup only.
        if (ticks < 100) return false;

        // Example: ticks 235 gives scenario (135 / 60) = 2 and step 15. The end branch is reached
        // at ticks 760, scenario 11.
        int scenario = (ticks - 100) / 60;
        int step = (ticks - 100) % 60;
        // Restores every verification override and the GUI before reporting completion.
        if (scenario == CASES.length) {
            check(pairs == CASES.length, "All cached/uncached comparisons completed");
            FlashlightShadows.verificationDisablePropCache = false;
            FlashlightShadows.verificationRenderShadowText = false;
            FlashlightShadows.verificationUnculledBlockEntities = false;
            mc.options.hideGui = false;
            return true;
        }
        // Each scenario starts uncached, with shadow text and unculled block entities, so the
        // reference frame is drawn fully live. Edits are never undone, so each scenario also
        // inherits every earlier change.
        if (step == 0) {
            FlashlightShadows.verificationDisablePropCache = true;
            FlashlightShadows.verificationRenderShadowText = true;
            FlashlightShadows.verificationUnculledBlockEntities = true;
            switch (scenario) {
                // Moves the player 0.75 blocks along x.
                case 1 -> server(p -> p.teleportTo(p.serverLevel(), 1.25, 80, 0.5, 0, 0));
                case 2 -> yaw = 15;
                case 3 -> server(p -> merge(p, props[0], "{block_state:{Name:\"minecraft:oak_trapdoor\",Properties:{open:\"true\"}},"
                    + "transformation:{scale:[1.5f,3.0f,1.5f],translation:[0.1f,0.0f,0.0f],"
                    + "left_rotation:[0.0f,0.0f,0.0f,1.0f],right_rotation:[0.0f,0.0f,0.0f,1.0f]}}"));
                case 4 -> server(p -> vehicle.teleportTo(1.4, 80, 5));
                case 5 -> server(p -> props[1].discard());
                case 6 -> server(p -> merge(p, props[0], "{billboard:\"center\"}"));
                case 7 -> server(p -> merge(p, props[2], "{interpolation_duration:200,start_interpolation:0,"
                    + "transformation:{scale:[1.7f,3.0f,1.4f],translation:[0.0f,0.0f,0.0f],"
                    + "left_rotation:[0.0f,0.0f,0.0f,1.0f],right_rotation:[0.0f,0.0f,0.0f,1.0f]}}"));
                // Resets the billboard and interpolation edits from scenarios 6 and 7, then
                // releases the shadow resources so the cached capture must rebuild them.
                case 8 -> {
                    server(p -> {
                        merge(p, props[0], "{billboard:\"fixed\"}");
                        merge(p, props[2], "{interpolation_duration:0}");
                    });
                    FlashlightShadows.release();
                }
                // Blocks the timeline until the resource reload completes; a reload error becomes
                // the failure.
                case 9 -> {
                    waiting = true;
                    mc.reloadResourcePacks().whenComplete((unused, error) -> {
                        if (error != null) failure = error;
                        waiting = false;
                    });
                }
            }
        }
        // Gunfire is triggered before both captures of scenario 10, so the reference and the
        // cached frame each include it.
        if (step == 30 || step == 40) {
            if (scenario == 10) GunVisuals.fire();
            capture = scenario; reference = step == 30;
        }
        // After the step-30 reference request, turns the overrides back off so the step-40 capture
        // uses the cache and normal culling.
        if (step == 31) {
            FlashlightShadows.verificationDisablePropCache = false;
            FlashlightShadows.verificationRenderShadowText = false;
            FlashlightShadows.verificationUnculledBlockEntities = false;
        }
        return false;
    }

    /**
     * Unlike Consumer, this lets fixture edits throw checked exceptions such as
     * CommandSyntaxException.
     */
    private interface Action {
        void run(ServerPlayer player) throws Exception;
    }

    /**
     * Runs a data merge command on the server with permission level 4 and suppressed output, and
     * fails unless the dispatcher reports a positive result.
     */
    private static void merge(ServerPlayer player, Entity entity, String nbt) throws CommandSyntaxException {
        int result = player.server.getCommands().getDispatcher().execute(
            "data merge entity " + entity.getUUID() + " " + nbt,
            player.createCommandSourceStack().withPermission(4).withSuppressedOutput());
        check(result > 0, "Fixture edit applied");
    }

    /**
     * Posts the action to the integrated server thread and resolves the player there by UUID.
     * waiting is cleared in finally, so a throwing action still unblocks tick(), which then
     * rethrows the stored failure.
     */
    private static void server(Action action) {
        waiting = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable error) {
                failure = error;
            } finally {
                waiting = false;
            }
        });
    }

    /**
     * Does nothing unless a capture is pending and no overlay is shown. The request is cleared
     * before any work, so each request yields at most one capture. Screenshots and comparisons.txt
     * go into the parent folder of the path given by the left2mine.combatClientReport property.
     */
    static void frame() throws IOException {
        if (capture < 0 || Minecraft.getInstance().getOverlay() != null) return;
        int scenario = capture; capture = -1;
        Minecraft mc = Minecraft.getInstance();
        Path folder = Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(folder.resolve(CASES[scenario] + (reference ? "-reference" : "-cached") + ".png"));
        }
        float[] current = readDepth();
        // Gunfire must have produced a point shadow with more than one face, or the comparison
        // would not cover that path.
        if (scenario == 10) {
            check(FlashlightShadows.pointShadow() && FlashlightShadows.lastFaces > 1,
                "Gunfire comparison exercises point-shadow faces");
        }
        // The reference half only stores its depth; checks and counting happen on the cached half.
        if (reference) { depth = current; return; }

        check(FlashlightShadows.skippedText > 0, "Sign lettering skipped only in the shadow pass");
        check(FlashlightShadows.lastBlockEntities > 0 && FlashlightShadows.culledBlockEntities > 0,
            "Both in-beam and out-of-beam block entities exercised");
        check(current.length == depth.length, "Matching shadow map size");
        // props[2] was given a 200-tick interpolation at step 0, so the captures ten ticks apart
        // show different shapes and a pixel match is not expected. The test instead requires that
        // no prop was served from the cache.
        if (scenario == 7) {
            check(FlashlightShadows.cachedProps() == 0, "Billboard and interpolating props both render live");
            results.append("PASS: interpolation-live: both changing props bypass the cache\n");
        } else {
            // Tolerance: at most 32 texels may differ by more than 1e-5, and the mean absolute
            // difference must stay below 2e-6. For example, a total difference of 1.0 over
            // 1,048,576 texels gives a mean of about 9.5e-7, which passes.
            int different = 0; double error = 0;
            for (int i = 0; i < depth.length; i++) {
                double d = Math.abs(current[i] - depth[i]);
                error += d; if (d > 1.0e-5) different++;
            }
            error /= depth.length;
            check(different <= 32 && error < 2.0e-6, "Cached shadow matches reference for " + CASES[scenario]
                + ": differing=" + different + ", mean=" + error);
            check(FlashlightShadows.cachedProps() > 0, "Cache exercised for " + CASES[scenario]);
            results.append("PASS: ").append(CASES[scenario]).append(": depth pixels differing >1e-5 = ").append(different)
                .append(", mean error = ").append(error).append('\n');
        }
        // The file is rewritten with every result so far, so it stays complete if a later scenario
        // throws.
        pairs++;
        Files.writeString(folder.resolve("comparisons.txt"), results);
    }

    /**
     * Reads level 0 of the shadow depth texture as floats, width times height values, through a
     * temporary native buffer. The buffer is freed and the previous texture unit and unit-0
     * binding are restored in finally blocks, even when the read throws.
     */
    private static float[] readDepth() {
        int texture = FlashlightShadows.depthTexture();
        check(texture != 0, "Shadow map exists");
        int unit = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GlStateManager._bindTexture(texture);
            int length = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
                * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            FloatBuffer buffer = MemoryUtil.memAllocFloat(length);
            try {
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buffer);
                float[] values = new float[length];
                buffer.get(values); return values;
            } finally { MemoryUtil.memFree(buffer); }
        } finally {
            GlStateManager._bindTexture(previous);
            GlStateManager._activeTexture(unit);
        }
    }

    static String report() { return results.toString(); }
    /**
     * Failures surface as IllegalStateException: thrown straight out of tick() or frame(), or
     * stored as failure when thrown inside a server action.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private ShadowPropVerification() { }
}
