/*
 * Runs a scripted client-side check of the flashlight over numbered ticks and stops with an
 * IllegalStateException whose message names the first expectation that does not hold. tick follows
 * a fixed schedule: it builds a dark brick room on the integrated server, presses the flashlight
 * key, and changes game mode, lighting and effects. It also queues screenshot names in capture,
 * and frame takes each queued image and records brightness figures that later ticks compare.
 * Server-side steps go through server, which runs them on the integrated server thread and passes
 * any exception back through failure, so it is rethrown on the next tick. After a resource reload
 * the schedule switches to statusChecks, whose true result at its tick 285 ends the run, and
 * report formats the stored figures.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.Flashlight;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

import org.lwjgl.opengl.GL20;

/**
 * Registered on the client event bus only, so sound sees client PlaySoundEvents.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class FlashlightVerification
{
    /**
     * Message of the first exception caught inside a server lambda. It is volatile because the
     * server thread writes it and each client tick reads it, so a server-side failure surfaces one
     * or more ticks after the step that queued it.
     */
    private static volatile String failure;
    /**
     * Written on the server thread once the stored state is confirmed at tick 115; tick 125
     * requires it, so that server step must have run within ten ticks.
     */
    private static volatile boolean serverOn;
    /**
     * Number of flashlight sounds counted by sound; checks compare it with the number of key
     * presses made so far.
     */
    private static int clicks;
    /**
     * Name of the screenshot frame should take next, or null. frame clears it before capturing, so
     * each name is used once.
     */
    private static String capture;
    /**
     * Mean channel brightness of the centre and left-edge sample boxes, filled from the
     * flashlight-off and flashlight-on captures.
     */
    private static double darkCentre, litCentre, darkEdge, litEdge;
    /**
     * Off-beam copy of the mixed-light frame. compareMixed closes and nulls it, which tick 295
     * treats as proof that the comparison ran.
     */
    private static NativeImage mixedOff;
    /**
     * Both are summed per pixel in compareMixed and divided into means once the scan ends.
     */
    private static double shadowLift, highlightChange;
    private static int mixedLiftedPixels;
    /**
     * Off-beam copy of the fully lit frame, consumed and nulled by compareBright in the same way.
     */
    private static NativeImage brightOff;
    private static double brightChange;
    /**
     * Centre brightness with the HUD hidden; it is the reference for the capture after the
     * resource reload.
     */
    private static double hiddenCentre;
    /**
     * Future of the resource reload started at tick 380; null until then.
     */
    private static CompletableFuture<Void> reload;
    /**
     * False on the first tick the reload is done, which queues the capture; on later ticks it lets
     * the status phase start.
     */
    private static boolean reloadCaptured;
    /**
     * Rendered frames counted while the post-reload capture waits.
     */
    private static int reloadReadyFrames;
    /**
     * Key bound before the test, restored at tick 245 after the rebinding steps.
     */
    private static InputConstants.Key originalKey;
    /**
     * statusTicks stays -1 until the reload capture has been taken, then counts statusChecks
     * calls; statusClicks is the sound count at that moment.
     */
    private static int statusTicks = -1, statusClicks;
    /**
     * Created, used and discarded only inside server lambdas, so only the server thread touches
     * it.
     */
    private static SurvivorBot rescueHelper;
    /**
     * Centre brightness of the downed-state captures with the light off and on.
     */
    private static double downedOff, downedOn;

    /**
     * Runs the step for the tick number the caller passes; the gaps between steps give packets,
     * lighting and rendering time to settle before each check. It returns false until statusChecks
     * reports the end.
     */
    static boolean tick(int tick)
    {
        Minecraft mc = Minecraft.getInstance();
        // Surfaces a failure recorded on the server thread by an earlier step.
        if (failure != null) throw new IllegalStateException(failure);
        mc.mouseHandler.releaseMouse();

        // Keep the camera facing the wall throughout the visual samples.
        mc.player.setXRot(0);
        // Setting the previous-tick rotation as well keeps frame interpolation from turning the
        // rendered view.
        mc.player.xRotO = 0;
        // Yaw 0 looks toward +z, so the centre of the view lands on the z = 7 wall of the room.
        mc.player.setYRot(0);
        mc.player.yRotO = 0;

        // Once the status phase has started, every later tick goes there and the tick argument is
        // no longer used.
        if (statusTicks >= 0) return statusChecks();

        if (tick == 1)
        {
            // Saved before any rebinding so it can be put back at tick 245.
            originalKey = FlashlightClient.KEY.getKey();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
            server(p -> {
                ServerLevel level = p.serverLevel();
                BlockPos o = p.blockPosition();
                // Builds a shell from x -6..6, y 0..5, z -3..7 around the player, checkered by the
                // parity of x + y. For example, x = -3, y = 1 gives -2 % 2 == 0, so stone bricks;
                // x = -1, y = 0 gives -1, so bricks.
                for (int x = -6; x <= 6; x++) for (int y = 0; y <= 5; y++) for (int z = -3; z <= 7; z++)
                {
                    // Only the four walls and the ceiling at y = 5 are placed; the interior stays
                    // air and no floor is set.
                    if (x == -6 || x == 6 || y == 5 || z == -3 || z == 7)
                        level.setBlock(o.offset(x, y, z), ((x + y) % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.BRICKS).defaultBlockState(), 3);
                }
            });
        }
        if (tick == 100)
        {
            // A location of -1 means the uniform is absent or inactive, so both the terrain and
            // entity programs must expose it while the light is still off.
            check(GL20.glGetUniformLocation(GameRenderer.getRendertypeSolidShader().getId(), "L2MFlashlight") >= 0
                && GL20.glGetUniformLocation(GameRenderer.getRendertypeEntityCutoutShader().getId(), "L2MFlashlight") >= 0
                && !FlashlightClient.on(), "Flashlight starts off with terrain and entity material shaders loaded");
            // A raw light level of at most 1 at the player's block makes the lit and unlit
            // captures distinguishable.
            check(mc.level.getMaxLocalRawBrightness(mc.player.blockPosition()) <= 1, "Fixture is dark");
            capture = "flashlight-off";
        }
        // Simulates one press of whatever key the flashlight mapping uses; its effects are checked
        // ten ticks later.
        if (tick == 105) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 115)
        {
            check(FlashlightClient.on(), "F toggles flashlight on");
            check(mc.player.getMainHandItem().is(CombatContent.PISTOL.get()) && mc.player.getOffhandItem().isEmpty(),
                "F does not swap the pistol to offhand");
            check(clicks == 1, "Original toggle sound received once");
            // Runs on the server thread; serverOn is read at tick 125.
            server(p -> { check(Flashlight.on(p), "Server stores flashlight state"); serverOn = true; });
        }
        if (tick == 120) capture = "flashlight-on";
        if (tick == 125)
        {
            // Both limits apply: if darkCentre is 20, four times that is 80, so 105 is the binding
            // bound; if it is 30, the centre must exceed 120.
            check(serverOn && litCentre > darkCentre * 4 && litCentre > 105, "Powerful beam illuminates the dark wall: " + darkCentre + " -> " + litCentre);
            check(litCentre < 180, "Beam preserves material brightness without a white disc");
            // The edge boxes lie outside the beam, so they may move by less than 1.5 levels.
            check(Math.abs(litEdge - darkEdge) < 1.5, "Beam leaves screen edges unchanged");
            server(p -> {
                ItemStack gun = p.getMainHandItem();
                // The edited ammo tag is stored back on the stack as custom data before the gun
                // action runs; tick 135 then expects reload progress 1.
                CompoundTag data = PistolItem.state(gun);
                data.putInt("ammo", 14);
                gun.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                PistolItem.handle(p, new GunAction(1, 1));
            });
        }
        if (tick == 135)
        {
            check(FlashlightClient.on() && GunVisuals.reloadProgress(0) == 1, "Light remains on during reload");
            capture = "flashlight-reloading";
        }
        // Switch to an empty hotbar slot.
        if (tick == 165) mc.player.getInventory().selected = 2;
        if (tick == 170)
        {
            check(FlashlightClient.on() && mc.player.getMainHandItem().isEmpty(), "Light works with an empty hand");
            capture = "flashlight-empty-hand";
        }
        // The third-person capture at tick 180 is taken with the light still on.
        if (tick == 175) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (tick == 180) capture = "flashlight-third-person";
        if (tick == 185)
        {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (tick == 190) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 200)
        {
            check(!FlashlightClient.on() && clicks == 2, "Second press turns light off with one click");
            // frame checks this image against darkCentre within 1.5 levels.
            capture = "flashlight-off-again";
        }

        if (tick == 205)
        {
            // Binds the mapping to a different keysym.
            FlashlightClient.KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(71));
            // Rebuilds the key-to-mapping lookup so that clicking the new key reaches the
            // flashlight mapping.
            KeyMapping.resetMapping();
            KeyMapping.click(FlashlightClient.KEY.getKey());
        }
        if (tick == 210) check(FlashlightClient.on(), "Rebound flashlight key works");
        // A toggle packet sent directly by a spectator must be rejected by the server.
        if (tick == 215) server(p -> p.setGameMode(GameType.SPECTATOR));
        // Sends the request straight to the server, bypassing the key handler, while the player is
        // a spectator.
        if (tick == 220) PacketDistributor.sendToServer(new Flashlight.Toggle(true));
        if (tick == 225)
        {
            check(!FlashlightClient.on(), "Spectator turns light off and cannot turn it on again");
            server(p -> {
                check(!Flashlight.on(p), "Server rejects spectator request");
                p.setGameMode(GameType.ADVENTURE);
            });
        }
        if (tick == 230) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 235)
        {
            check(FlashlightClient.on(), "Light can be toggled again after leaving spectator");
            // Clears the light from the server side; tick 245 checks that the client follows.
            server(Flashlight::reset);
        }
        if (tick == 245)
        {
            check(!FlashlightClient.on(), "Server reset clears client flashlight");
            FlashlightClient.KEY.setKey(originalKey);
            KeyMapping.resetMapping();
            server(p -> {
                // Sets a 2-wide, 3-tall block of froglights into the z = 7 wall, so the next scene
                // mixes lit and dark pixels.
                for (int x = -2; x <= -1; x++) for (int y = 1; y <= 3; y++)
                    p.serverLevel().setBlock(p.blockPosition().offset(x, y, 7), Blocks.OCHRE_FROGLIGHT.defaultBlockState(), 3);
            });
        }
        // Thirty ticks after the froglights are placed, giving the light update time to reach the
        // client.
        if (tick == 275) capture = "flashlight-mixed-off";
        if (tick == 280) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 290)
        {
            capture = "flashlight-mixed-on";
        }
        if (tick == 295)
        {
            // mixedOff being null shows compareMixed consumed the snapshot; highlights may change
            // by less than 1.5 levels on average.
            check(mixedOff == null && mixedLiftedPixels > 100, "Mixed scene receives light where needed: " + mixedLiftedPixels);
            check(highlightChange < 1.5, "Mixed scene highlights stay unchanged: " + highlightChange);
            // Turns the light off before the fully lit scene, so the next press at 330 turns it on
            // again.
            KeyMapping.click(FlashlightClient.KEY.getKey());
            server(p -> {
                ServerLevel level = p.serverLevel();
                BlockPos o = p.blockPosition();
                // Fills the plane at z = 6 in front of the wall with 55 light blocks, then places
                // black and red concrete columns at x = 0 and 1 in the wall.
                for (int x = -5; x <= 5; x++) for (int y = 0; y <= 4; y++)
                    level.setBlock(o.offset(x, y, 6), Blocks.LIGHT.defaultBlockState(), 3);
                for (int y = 1; y <= 3; y++)
                {
                    level.setBlock(o.offset(0, y, 7), Blocks.BLACK_CONCRETE.defaultBlockState(), 3);
                    level.setBlock(o.offset(1, y, 7), Blocks.RED_CONCRETE.defaultBlockState(), 3);
                }
            });
        }
        if (tick == 325) capture = "flashlight-bright-off";
        if (tick == 330) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 340) capture = "flashlight-bright-on";
        if (tick == 345)
        {
            check(brightOff == null && brightChange < 1.5, "Already lit materials retain contrast and colour: " + brightChange);
            // Hides the HUD for the next capture, as F1 does.
            mc.options.hideGui = true;
            server(p -> {
                ServerLevel level = p.serverLevel();
                BlockPos o = p.blockPosition();
                // Removes the light blocks and restores the checker in x -5..5, y 0..4, which
                // covers both the froglights and the concrete.
                for (int x = -5; x <= 5; x++) for (int y = 0; y <= 4; y++)
                {
                    level.setBlock(o.offset(x, y, 6), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(o.offset(x, y, 7), ((x + y) % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.BRICKS).defaultBlockState(), 3);
                }
            });
        }
        if (tick == 375) capture = "flashlight-hidden-hud";
        if (tick == 380)
        {
            check(hiddenCentre > 105, "F1 keeps the powerful world lighting enabled: " + hiddenCentre);
            // The screenshot after the reload must match hiddenCentre, with the light still on and
            // the HUD hidden.
            reload = mc.reloadResourcePacks();
        }
        if (tick >= 400 && reload != null && reload.isDone())
        {
            // join rethrows if the reload completed exceptionally.
            reload.join();
            if (!reloadCaptured)
            {
                capture = "flashlight-resource-reload";
                reloadCaptured = true;
            }
            else if (capture == null)
            {
                mc.options.hideGui = false;
                // Sound baseline for the clicks == statusClicks + 2 check at status tick 240.
                statusClicks = clicks;
                statusTicks = 0;
            }
        }

        return false;
    }

    /**
     * Advances its own counter and runs the restraint, downed, revive and recovery steps; it
     * returns true at status tick 285 to end the run.
     */
    private static boolean statusChecks()
    {
        Minecraft mc = Minecraft.getInstance();
        // Pre-increment, so the first call sees tick 1.
        int tick = ++statusTicks;
        List<DeferredHolder<MobEffect, MobEffect>> effects =
            List.of(SpecialContent.PINNED, SpecialContent.SMOKED, SpecialContent.CHARGED, SpecialContent.JOCKEYED);
        if (tick <= 120)
        {
            // Thirty ticks per effect over ticks 1..120. For example, tick 40 gives index 39 / 30
            // = 1, the smoked effect, and phase 39 % 30 = 9, its check step.
            DeferredHolder<MobEffect, MobEffect> effect = effects.get((tick - 1) / 30);
            int phase = (tick - 1) % 30;
            // Lasts 100 ticks but is removed at phase 14, so the release being tested is the
            // removal, not expiry.
            if (phase == 0) server(p -> p.addEffect(new MobEffectInstance(effect, 100)));
            if (phase == 9)
            {
                check(mc.player.hasEffect(effect) && FlashlightClient.on(), "Restrained client retains its flashlight setting: " + effect.getId());
                check(mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK, "Restraint still uses the third-person camera");
                server(p -> check(Flashlight.on(p), "Restrained server retains flashlight setting"));
            }
            if (phase == 14) server(p -> p.removeEffect(effect));
            if (phase == 24)
            {
                check(!mc.player.hasEffect(effect) && FlashlightClient.on()
                        && mc.options.getCameraType() == CameraType.FIRST_PERSON,
                    "Flashlight returns after release without another toggle: " + effect.getId());
                // Only the first effect's release, at tick 25, is captured; frame requires a
                // centre brightness above 105 there.
                if (tick == 25) capture = "flashlight-after-release";
            }
        }
        if (tick == 121) server(p -> {
            ServerLevel level = p.serverLevel();
            // Sets the map to in-game with the director off before incapacitating the player.
            MapSavedData.get(level).edit(data -> { data.putBoolean("inGame", true); data.putBoolean("directorEnabled", false); });
            rescueHelper = BotContent.SURVIVOR.get().create(level);
            // The helper stands one block along +x without AI and cannot be hurt, so it stays in
            // place for the revive at tick 190.
            rescueHelper.setNoAi(true);
            rescueHelper.setInvulnerable(true);
            rescueHelper.setPos(p.position().add(1, 0, 0));
            level.addFreshEntity(rescueHelper);
            check(SurvivorRuntime.incapacitate(p), "Actual incapacitation succeeds");
            check(Flashlight.on(p), "Incapacitation preserves the server flashlight");
        });
        if (tick == 130)
        {
            check(SurvivorState.down(mc.player) && FlashlightClient.on() && mc.options.getCameraType() == CameraType.FIRST_PERSON,
                "Downed client keeps its flashlight and first-person camera");
            // A pin applied while downed, to test overlapping states.
            server(p -> p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100)));
        }
        if (tick == 140)
        {
            check(SurvivorState.down(mc.player) && mc.player.hasEffect(SpecialContent.PINNED) && FlashlightClient.on(),
                "Overlapping incapacitation and pin preserve flashlight state");
            server(p -> p.removeEffect(SpecialContent.PINNED));
        }
        if (tick == 155)
        {
            // Checked 15 ticks after the pin is removed at tick 140.
            check(FlashlightClient.on() && mc.options.getCameraType() == CameraType.FIRST_PERSON,
                "Released downed survivor regains the beam");
            capture = "flashlight-downed-on";
        }
        if (tick == 160) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 170)
        {
            check(!FlashlightClient.on(), "Downed survivor can turn light off");
            capture = "flashlight-downed-off";
        }
        if (tick == 175) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick == 185)
        {
            // Compares the captures from ticks 155 and 170: if downedOff is 30, downedOn must
            // exceed 70.
            check(FlashlightClient.on() && downedOn > downedOff + 40,
                "Downed flashlight visibly illuminates the room: " + downedOff + " -> " + downedOn);
            server(p -> check(Flashlight.on(p), "Downed toggle remains synchronized"));
        }
        if (tick == 190) server(p -> check(SurvivorRuntime.revive(rescueHelper, p), "Actual revive succeeds"));
        if (tick == 200)
        {
            check(!SurvivorState.down(mc.player) && FlashlightClient.on(), "Reviving preserves flashlight state");
            // Syncing sends the 30-tick recovery count to the client, which tick 210 checks.
            server(p -> { SurvivorState.data(p).putInt("recoveryTicks", 30); SurvivorNetwork.sync(p); });
        }
        if (tick == 210)
        {
            check(SurvivorState.data(mc.player).getInt("recoveryTicks") > 0 && FlashlightClient.on(),
                "Recovery retains the client flashlight");
            server(p -> check(Flashlight.on(p), "Recovery retains the server flashlight"));
        }
        if (tick == 240)
        {
            // Expects the 30 recovery ticks set at status tick 200 to have run out by tick 240.
            // The two counted sounds are the manual presses at 160 and 175.
            check(SurvivorState.data(mc.player).getInt("recoveryTicks") == 0 && FlashlightClient.on(), "Light remains on after recovery expires");
            check(clicks == statusClicks + 2, "Restraint, release, incapacitation and recovery create no automatic toggle sounds");
            // Turns the light off by hand before a new pin, so that tick 260 checks that the pin
            // does not turn it back on.
            KeyMapping.click(FlashlightClient.KEY.getKey());
        }
        if (tick == 250) server(p -> p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100)));
        if (tick == 260)
        {
            check(!FlashlightClient.on(), "A manually disabled light stays off while pinned");
            server(p -> p.removeEffect(SpecialContent.PINNED));
        }
        if (tick == 275)
        {
            check(!FlashlightClient.on(), "Release does not enable a manually disabled light");
            // Removes the helper, clears the survivor state and the pending wipe, and leaves the
            // map out of game.
            server(p -> {
                check(!Flashlight.on(p), "Disabled light remains synchronized after release");
                rescueHelper.discard();
                SurvivorState.clear(p);
                SurvivorNetwork.sync(p);
                SurvivorRuntime.cancelWipe(p.serverLevel());
                MapSavedData.get(p.serverLevel()).edit(data -> data.putBoolean("inGame", false));
            });
        }
        return tick == 285;
    }

    /**
     * Takes the queued screenshot, if any, and records or checks its brightness by name; tick
     * decides when each name is queued.
     */
    static void frame() throws IOException
    {
        // While an overlay such as the reload screen is shown, the request stays pending for a
        // later frame.
        if (capture == null || Minecraft.getInstance().getOverlay() != null) return;
        // Wait a fixed number of rendered frames after a resource reload before capturing.
        if (capture.equals("flashlight-resource-reload") && ++reloadReadyFrames < 20) return;
        String name = capture;
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget()))
        {
            // The report path property must be set; each image goes next to it as name.png.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            // The centre box lies on the beam and the edge box at the far left of the screen, both
            // about mid-height.
            double centre = brightness(image, 0.42F, 0.58F, 0.35F, 0.55F);
            double edge = brightness(image, 0.02F, 0.07F, 0.35F, 0.45F);
            if (name.equals("flashlight-off")) { darkCentre = centre; darkEdge = edge; }
            if (name.equals("flashlight-on")) { litCentre = centre; litEdge = edge; }
            if (name.equals("flashlight-off-again")) check(Math.abs(centre - darkCentre) < 1.5, "Turning off restores original scene brightness");
            if (name.equals("flashlight-mixed-off"))
            {
                // Copied because the screenshot is closed when the try block ends.
                mixedOff = new NativeImage(image.getWidth(), image.getHeight(), false);
                mixedOff.copyFrom(image);
            }
            if (name.equals("flashlight-mixed-on")) compareMixed(image);
            if (name.equals("flashlight-bright-off"))
            {
                brightOff = new NativeImage(image.getWidth(), image.getHeight(), false);
                brightOff.copyFrom(image);
            }
            if (name.equals("flashlight-bright-on")) compareBright(image);
            if (name.equals("flashlight-hidden-hud")) hiddenCentre = centre;
            if (name.equals("flashlight-after-release")) check(centre > 105,
                "Released survivor's beam renders again automatically: " + centre);
            if (name.equals("flashlight-downed-on")) downedOn = centre;
            if (name.equals("flashlight-downed-off")) downedOff = centre;
            if (name.equals("flashlight-resource-reload")) check(Math.abs(centre - hiddenCentre) < 1.5,
                "Reloaded shaders keep the same beam: " + hiddenCentre + " -> " + centre);
        }
    }

    /**
     * Scans the middle of the frame, comparing it with brightOff, and stores the mean absolute
     * channel change per pixel in brightChange. It always releases brightOff, even when the check
     * fails.
     */
    private static void compareBright(NativeImage lit)
    {
        int count = 0, darkMaterials = 0;
        try
        {
            for (int y = (int)(lit.getHeight() * .25); y < lit.getHeight() * .6; y++) for (int x = (int)(lit.getWidth() * .35); x < lit.getWidth() * .65; x++)
            {
                // Skips the 23 by 23 pixel box around the screen centre where the crosshair sits.
                if (Math.abs(x - lit.getWidth() / 2) < 12 && Math.abs(y - lit.getHeight() / 2) < 12) continue;
                int off = brightOff.getPixelRGBA(x, y), on = lit.getPixelRGBA(x, y);
                // The largest of the three colour channels serves as the pixel's lightness.
                int offLuma = Math.max(off & 255, Math.max(off >>> 8 & 255, off >>> 16 & 255));
                // Pixels whose brightest channel was 5 to 63 before the beam count as dark
                // material.
                if (offLuma > 4 && offLuma < 64) darkMaterials++;
                // Adds this pixel's mean absolute change over the three channels.
                for (int shift = 0; shift <= 16; shift += 8) brightChange += Math.abs((on >>> shift & 255) - (off >>> shift & 255)) / 3D;
                count++;
            }
            // Checked before the division; on failure brightChange stays an undivided sum.
            check(darkMaterials > 100, "Bright scene includes dark material pixels inside the hotspot: " + darkMaterials);
            brightChange /= count;
        }
        finally
        {
            brightOff.close();
            brightOff = null;
        }
    }

    /**
     * Measures how the beam changes the mixed scene: how dark pixels rise, how many pixels gain
     * light, and how much bright pixels move. It always releases mixedOff.
     */
    private static void compareMixed(NativeImage lit)
    {
        int shadows = 0, highlights = 0;
        try
        {
            // Compare only the flashlight hotspot, skipping the crosshair.
            for (int y = (int)(lit.getHeight() * .2); y < lit.getHeight() * .6; y++) for (int x = (int)(lit.getWidth() * .3); x < lit.getWidth() * .7; x++)
            {
                if (Math.abs(x - lit.getWidth() / 2) < 12 && Math.abs(y - lit.getHeight() / 2) < 12) continue;
                int off = mixedOff.getPixelRGBA(x, y), on = lit.getPixelRGBA(x, y);
                int offLuma = Math.max(off & 255, Math.max(off >>> 8 & 255, off >>> 16 & 255));
                double diffSigned = 0, diffAbs = 0;
                for (int shift = 0; shift <= 16; shift += 8)
                {
                    int diff = (on >>> shift & 255) - (off >>> shift & 255);
                    diffSigned += diff / 3D;
                    diffAbs += Math.abs(diff) / 3D;
                }
                // A shadow is a pixel whose brightest channel was 5 to 64 with the beam off; it
                // adds the signed mean change.
                if (offLuma >= 5 && offLuma <= 64) { shadowLift += diffSigned; shadows++; }
                // Counted over every scanned pixel, not only shadows: a gain above 4 levels means
                // lit by the beam.
                if (diffSigned > 4) mixedLiftedPixels++;
                // Highlights have a brightest channel of at least 180 and add their absolute
                // change, so a drop counts as much as a rise.
                if (offLuma >= 180) { highlightChange += diffAbs; highlights++; }
            }
            // Requiring more than 100 of each also guarantees the divisions below are not by zero.
            check(shadows > 100 && highlights > 100, "Mixed scene contains dark and bright pixels inside the beam: " + shadows + "/" + highlights);
            shadowLift /= shadows;
            highlightChange /= highlights;
        }
        finally
        {
            mixedOff.close();
            mixedOff = null;
        }
    }

    /**
     * Averages (R+G+B)/3 over a box given as fractions of the image size, skipping the crosshair
     * box.
     */
    private static double brightness(NativeImage img, float minX, float maxX, float minY, float maxY)
    {
        double total = 0;
        int count = 0;
        // On a 1920x1080 frame, the centre box spans x 806..1113 and y 378..593; the edge box
        // spans x 38..134 and y 378..485.
        for (int y = (int)(img.getHeight() * minY); y < img.getHeight() * maxY; y++)
        for (int x = (int)(img.getWidth() * minX); x < img.getWidth() * maxX; x++)
        {
            if (Math.abs(x - img.getWidth() / 2) < 12 && Math.abs(y - img.getHeight() / 2) < 12) continue;
            int p = img.getPixelRGBA(x, y);
            total += ((p & 255) + (p >>> 8 & 255) + (p >>> 16 & 255)) / 3D;
            count++;
        }
        // An empty box gives 0 / 0, which is NaN.
        return total / count;
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event)
    {
        // Counts only when the left2mine.flashlightOnly system property is "true" and the sound is
        // the mod's flashlight sound.
        if (Boolean.getBoolean("left2mine.flashlightOnly") && event.getSound() != null
            && event.getSound().getLocation().equals(CombatContent.id("flashlight"))) clicks++;
    }

    /**
     * Queues the action on the integrated server's thread, so it runs after this call returns and
     * its effects show on later ticks.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action)
    {
        Minecraft mc = Minecraft.getInstance();
        // Taken on the client thread so the lambda can look up the matching server player by UUID.
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }

    /**
     * Builds the summary text from the figures recorded during the run.
     */
    static String report()
    {
        return "PASS: Material flashlight shaders, key/rebinding, no offhand swap, server state, sound, dark-room illumination, mixed-light highlight protection, fully lit black/red material preservation, reload/empty-hand views, spectator rejection, reset, F1 and resource reload."
            + " All four special restraints preserve the toggle and restore the beam on release; actual incapacitation, overlapping pin, revive and recovery retain the light; manually disabled lights stay off.\n"
            + "Centre brightness off/on: " + darkCentre + " / " + litCentre + "; edge off/on: " + darkEdge + " / " + litEdge + "\n"
            + "Mixed scene mean shadow lift: " + shadowLift + "; mean absolute highlight change: " + highlightChange + "\n"
            + "Mixed scene pixels gaining more than four levels: " + mixedLiftedPixels + "\n"
            + "Fully lit scene mean absolute material change: " + brightChange + "; F1 centre: " + hiddenCentre + "\n"
            + "Downed centre brightness off/on: " + downedOff + " / " + downedOn + "\n";
    }

    /**
     * Throws with the message as the failure description; every expectation in the run goes
     * through here or through failure.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private FlashlightVerification() {}
}
