// Stand-in for Minecraft Options: only the members this mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;

public class Options {
    private final OptionInstance<Boolean> enableVsync = OptionInstance.createBoolean("options.vsync", true);
    private final OptionInstance<Double> damageTiltStrength = OptionInstance.unit("options.damageTiltStrength", 1.0);
    private final OptionInstance<Double> panoramaSpeed = OptionInstance.unit("options.accessibility.panorama_speed", 1.0);
    private final OptionInstance<Integer> renderDistance = OptionInstance.ints("options.renderDistance", 2, 32, 12);
    private final OptionInstance<Integer> simulationDistance = OptionInstance.ints("options.simulationDistance", 5, 32, 12);
    private final OptionInstance<Integer> framerateLimit = OptionInstance.ints("options.framerateLimit", 10, 260, 120);
    private final OptionInstance<Boolean> ambientOcclusion = OptionInstance.createBoolean("options.ao", true);
    private final OptionInstance<ParticleStatus> particles =
            new OptionInstance<>("options.particles", ParticleStatus.ALL, Objects::nonNull, value -> {});
    private final OptionInstance<HumanoidArm> mainHand =
            new OptionInstance<>("options.mainHand", HumanoidArm.RIGHT, Objects::nonNull, value -> {});
    private final OptionInstance<Double> sensitivity = OptionInstance.unit("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> invertYMouse = OptionInstance.createBoolean("options.invertMouse", false);
    private final OptionInstance<Boolean> bobView = OptionInstance.createBoolean("options.viewBobbing", true);
    private final OptionInstance<Integer> fov = OptionInstance.ints("options.fov", 30, 110, 70);
    private final OptionInstance<Integer> guiScale = OptionInstance.ints("options.guiScale", 0, Integer.MAX_VALUE, 0);
    private final OptionInstance<Double> gamma = OptionInstance.unit("options.gamma", 0.5);
    private final Map<SoundSource, Double> sourceVolumes = new EnumMap<>(SoundSource.class);
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public boolean pauseOnLostFocus = true;
    public boolean smoothCamera;

    /**
     * Both arguments are ignored and no options file is read, so every option starts at its
     * default, whereas the game's constructor loads the saved options. keyMappings then holds only
     * these 19 keys: the ten above and the nine hotbar slots, on key codes 49 to 57. That is far
     * fewer than the game registers.
     */
    public Options(final Minecraft minecraft, final File gameDirectory) {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        final KeyMapping[] own = {keyAttack, keyUse, keyUp, keyShift, keySprint, keyDrop, keyInventory, keyPickItem,
                keyTogglePerspective, keySwapOffhand};
        keyMappings = Arrays.copyOf(own, own.length + keyHotbarSlots.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, own.length, keyHotbarSlots.length);
    }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }

    public OptionInstance<Double> panoramaSpeed() { return panoramaSpeed; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public OptionInstance<HumanoidArm> mainHand() { return mainHand; }

    public OptionInstance<Double> sensitivity() { return sensitivity; }

    public OptionInstance<Boolean> invertYMouse() { return invertYMouse; }

    public OptionInstance<Boolean> bobView() { return bobView; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Integer> guiScale() { return guiScale; }

    public OptionInstance<Double> gamma() { return gamma; }

    /**
     * Returns the given opacity unchanged. The game returns the text background opacity option
     * instead, unless that background is set for chat only.
     */
    public float getBackgroundOpacity(final float opacity) { return opacity; }

    public float getSoundSourceVolume(final SoundSource category) {
        // Nothing fills sourceVolumes, so every category gives 1.0 here, where the game returns
        // each category's saved volume option.
        return sourceVolumes.getOrDefault(category, 1.0).floatValue();
    }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(final CameraType pointOfView) { cameraType = pointOfView; }
}
