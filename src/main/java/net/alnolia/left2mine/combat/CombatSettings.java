/*
 * Builds a NeoForge config spec with five combat and visual options and exposes each entry as a
 * static handle that other code reads. The static block registers every entry and then builds SPEC
 * last, so all handles are assigned before SPEC is published. migrateGunfireLighting works on the
 * config file on disk through NightConfig rather than through the spec. It rewrites an older
 * boolean layout into the current integer level.
 */
package net.alnolia.left2mine.combat;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CombatSettings {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue BULLET_IMPACT;
    public static final ModConfigSpec.IntValue FLASHLIGHT_FIDELITY;
    public static final ModConfigSpec.IntValue GUNFIRE_LIGHTING;
    public static final ModConfigSpec.BooleanValue RANDOM_SKINS;
    public static final ModConfigSpec.BooleanValue REDUCED_PARTICLES;

    static {
        var builder = new ModConfigSpec.Builder();
        RANDOM_SKINS = builder.comment("Use the eight common infected skins; false displays the default skin on infected and corpses.").define("randomCommonInfectedSkins", true);
        REDUCED_PARTICLES = builder.comment("Reduce Boomer and Smoker death bursts from 250 particles to 100.").define("reducedParticles", false);
        // Values outside 0 to 2 do not pass the spec's range check; the same bounds apply to the
        // two level entries below.
        BULLET_IMPACT = builder.comment("Bullet impacts: 0 off; 1 ricochet sounds; 2 sounds and fading bullet holes.").defineInRange("bulletImpact", 2, 0, 2);
        FLASHLIGHT_FIDELITY = builder.comment("Flashlight fidelity: 0 gamma brightening and beam overlay; 1 shader without shadows; 2 shader with shadows. Default: 2. Gunfire shadows also require level 2.").defineInRange("flashlightFidelity", 2, 0, 2);
        GUNFIRE_LIGHTING = builder.comment("Gunfire lighting: 0 off; 1 illumination without gunfire shadows; 2 with gunfire shadows when flashlight fidelity is 2. Does not change flashlight shadows. Default: 2.").defineInRange("gunfireLighting", 2, 0, 2);
        SPEC = builder.build();
    }

    // Converts an older boolean gunfireLighting entry to the integer level and drops the obsolete quality key.
    public static void migrateGunfireLighting(Path configFile) {
        // A missing file has nothing to migrate, so the method returns before any config object is
        // built.
        if (!Files.isRegularFile(configFile)) return;
        try (var config = CommentedFileConfig.builder(configFile).sync().preserveInsertionOrder().build()) {
            config.load();
            // The pattern only matches a stored boolean, so a file that already holds an integer
            // is left untouched and repeat calls do nothing. For example, true becomes 2 and false
            // becomes 0.
            if (config.get("gunfireLighting") instanceof Boolean enabled) {
                config.set("gunfireLighting", enabled ? 2 : 0);
                // The quality key is removed only during a conversion, and the file is saved only
                // then.
                config.remove("gunfireLightingQuality");
                config.save();
            }
        } catch (RuntimeException error) {
            // Load or save failures are logged instead of thrown, so a bad file does not stop the
            // caller.
            LogUtils.getLogger().warn("Could not migrate the gunfire lighting setting in {}", configFile, error);
        }
    }

    private CombatSettings() {}
}
