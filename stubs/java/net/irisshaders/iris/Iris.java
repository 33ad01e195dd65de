// Stand-in for Iris Iris: only the members this mod calls.
package net.irisshaders.iris;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;

import net.irisshaders.iris.config.IrisConfig;

/** No shader pack is compiled here: a pack counts as loaded when the config enables one by name. */
public class Iris {
    private static IrisConfig irisConfig;
    private static String currentPackName;

    public static IrisConfig getIrisConfig() {
        if (irisConfig == null) {
            irisConfig = new IrisConfig(Path.of("config", "iris.properties"));
            try {
                irisConfig.initialize();
            } catch (IOException error) {
                LogUtils.getLogger().error("Failed to load the Iris config, using defaults", error);
            }
            loadShaderpack();
        }
        return irisConfig;
    }

    public static void reload() throws IOException {
        getIrisConfig().initialize();
        loadShaderpack();
    }

    private static void loadShaderpack() {
        currentPackName = irisConfig.areShadersEnabled() ? irisConfig.getShaderPackName().orElse(null) : null;
        if (currentPackName == null) currentPackName = "(off)";
    }

    public static String getCurrentPackName() {
        getIrisConfig();
        return currentPackName;
    }

    public static boolean isPackInUseQuick() {
        return !"(off)".equals(getCurrentPackName());
    }
}
