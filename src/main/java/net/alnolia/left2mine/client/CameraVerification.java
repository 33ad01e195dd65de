/*
 * Checks the restraint camera on the client by changing the player's restraint effects and the
 * "down" and "recoveryTicks" flags in the survivor state tag, calling SurvivorClient.updateCamera
 * directly, and comparing the resulting camera type after each step. Any mismatch throws
 * IllegalStateException naming the case. If every check passes, the method returns a PASS line.
 * The finally block clears the effects and flags, then runs one more camera update. It then
 * rebuilds the state tag from a snapshot and restores the camera type and look angles, whether the
 * run passed or threw.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.survival.SurvivorState;

/** Client-side checks of the restraint camera, driven by calling the camera update directly. */
final class CameraVerification {
    /**
     * Needs a non-null client.player, since the player is dereferenced straight away; the player's
     * yaw, pitch and camera type are saved here for the finally block.
     */
    static String run() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        CameraType original = client.options.getCameraType();
        float originalYaw = player.getYRot();
        float originalPitch = player.getXRot();
        final CompoundTag state = SurvivorState.data(player);
        // A detached copy of the state tag, merged back in the finally block so that flags written
        // during the test do not remain.
        final CompoundTag before = state.copy();
        try {
            for (CameraType view : CameraType.values()) {
                // Clears both flags at the start of every starting view, so each pass begins
                // unrestrained and not downed.
                state.putBoolean("down", false);
                state.putInt("recoveryTicks", 0);
                client.options.setCameraType(view);

                player.addEffect(new MobEffectInstance(SpecialContent.PINNED, 100));
                SurvivorClient.updateCamera();
                check(CameraType.THIRD_PERSON_BACK, "Hunter pin");
                checkOrbit("Hunter pin");

                // Switching to first person while pinned must be overridden back to third-person
                // back by the next camera update.
                client.options.setCameraType(CameraType.FIRST_PERSON);
                SurvivorClient.updateCamera();
                check(CameraType.THIRD_PERSON_BACK, "View toggle during pin");

                // Adds SMOKED before removing PINNED, so a restraint is active at every moment and
                // the camera is expected to stay in third person.
                player.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 100));
                player.removeEffect(SpecialContent.PINNED);
                SurvivorClient.updateCamera();
                check(CameraType.THIRD_PERSON_BACK, "Smoker grab after pin");
                checkOrbit("Smoker grab");

                // Being downed while still smoked must not switch the camera to first person; the
                // grab wins until SMOKED is removed.
                state.putBoolean("down", true);
                SurvivorClient.updateCamera();
                check(CameraType.THIRD_PERSON_BACK, "Grab takes precedence over downed aiming");
                player.removeEffect(SpecialContent.SMOKED);
                SurvivorClient.updateCamera();
                check(CameraType.FIRST_PERSON, "Downed after rescue");

                state.putBoolean("down", false);
                // Ten recovery ticks with "down" cleared must still force first person.
                state.putInt("recoveryTicks", 10);
                SurvivorClient.updateCamera();
                check(CameraType.FIRST_PERSON, "Recovery");
                state.putInt("recoveryTicks", 0);
                SurvivorClient.updateCamera();
                // Once recovery reaches zero, the camera must return to the view chosen at the
                // start of this pass; for example, a pass started in THIRD_PERSON_FRONT must end
                // in front view again.
                check(view, "Restored original camera");
            }

            // Starting from first person, a Smoker grab alone must switch to third-person back,
            // and releasing it must return to first person.
            client.options.setCameraType(CameraType.FIRST_PERSON);
            player.addEffect(new MobEffectInstance(SpecialContent.SMOKED, 100));
            SurvivorClient.updateCamera();
            check(CameraType.THIRD_PERSON_BACK, "Standalone Smoker grab");
            player.removeEffect(SpecialContent.SMOKED);
            SurvivorClient.updateCamera();
            check(CameraType.FIRST_PERSON, "Smoker release");

            for (DeferredHolder<MobEffect, MobEffect> effect
                    : List.of(SpecialContent.JOCKEYED, SpecialContent.CHARGED)) {
                player.addEffect(new MobEffectInstance(effect, 100));
                SurvivorClient.updateCamera();
                check(CameraType.THIRD_PERSON_BACK, "Mounted restraint");
                checkOrbit("Mounted restraint");
                player.removeEffect(effect);
                SurvivorClient.updateCamera();
                check(CameraType.FIRST_PERSON, "Mounted restraint release");
            }

            state.putBoolean("down", true);
            SurvivorClient.updateCamera();
            check(CameraType.FIRST_PERSON, "Downed pistol aiming");
            // A null player stands in for a disconnect, so the camera update must cope with no
            // player and leave first person.
            client.player = null;
            SurvivorClient.updateCamera();
            check(CameraType.FIRST_PERSON, "Disconnect cleanup");
            client.player = player;
            return "PASS: restraint camera — all three initial views, Hunter, Smoker, Jockey and Charger orbit, downed/recovery overlap, view-toggle enforcement, release and disconnect restoration.\n";
        } finally {
            client.player = player;
            player.removeEffect(SpecialContent.PINNED);
            player.removeEffect(SpecialContent.SMOKED);
            player.removeEffect(SpecialContent.JOCKEYED);
            player.removeEffect(SpecialContent.CHARGED);
            state.putBoolean("down", false);
            state.putInt("recoveryTicks", 0);
            // Runs the camera update with every restraint cleared before the saved camera type is
            // reapplied.
            SurvivorClient.updateCamera();
            // Iterates a copy of the key set, because removing from the set being iterated would
            // fail; after all keys are removed, merge restores exactly the saved tag.
            for (String key : Set.copyOf(state.getAllKeys())) state.remove(key);
            state.merge(before);
            client.options.setCameraType(original);
            player.setYRot(originalYaw);
            player.setXRot(originalPitch);
        }
    }

    /**
     * Turns the player 48 degrees in yaw and sets pitch to 25, or to -25 when pitch is already 30
     * or more (pitch 0 becomes 25, pitch 45 becomes -25). It then runs a camera update and fails
     * if either angle moved by more than 0.01, so a restraint camera must leave the look direction
     * free.
     */
    private static void checkOrbit(String case_) {
        LocalPlayer player = Minecraft.getInstance().player;
        float yaw = player.getYRot() + 48.0F;
        float pitch = player.getXRot() < 30.0F ? 25.0F : -25.0F;
        player.setYRot(yaw);
        player.setXRot(pitch);
        SurvivorClient.updateCamera();
        if (Math.abs(player.getYRot() - yaw) > 0.01 || Math.abs(player.getXRot() - pitch) > 0.01) {
            throw new IllegalStateException(case_ + ": third-person look angle was reset");
        }
    }

    private static void check(CameraType expected, String case_) {
        if (Minecraft.getInstance().options.getCameraType() != expected) {
            throw new IllegalStateException(case_ + ": expected " + expected);
        }
    }
    private CameraVerification() {}
}
