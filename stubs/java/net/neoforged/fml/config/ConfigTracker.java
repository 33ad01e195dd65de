// Stand-in for NeoForge ConfigTracker: only the members this mod calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.fml.ModContainer;

/** Keeps every registered config and reads/writes each one as TOML under the config folder. */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /**
     * A STARTUP config is only stored here and is opened later by loadConfigs, whereas NeoForge
     * opens a STARTUP config as soon as it is registered.
     */
    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        for (ModConfig other : configs) {
            if (other.getFileName().equals(fileName))
                throw new IllegalArgumentException("Config file " + fileName + " is already registered by " + other.getModId());
        }
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        return config;
    }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) if (config.getType() == type) openConfig(config, configBasePath);
    }

    private static void openConfig(ModConfig config, Path configBasePath) {
        Path path = configBasePath.resolve(config.getFileName());
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync()
                    .preserveInsertionOrder().build();
            boolean exists = Files.exists(path);
            if (exists) {
                try {
                    file.load();
                } catch (ParsingException e) {
                    LOGGER.warn("Config file {} could not be read, replacing it with defaults", path, e);
                    Files.move(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                    file.clear();
                    exists = false;
                }
            }
            if (!exists || !config.getSpec().isCorrect(file)) {
                config.getSpec().correct(file);
                file.save();
            }
            // No ModConfigEvent is posted after loading, unlike NeoForge, which fires its Loading
            // event on the mod's bus; here the spec sees the values only through acceptConfig.
            config.getSpec().acceptConfig(new LoadedConfig(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not open config file " + path, e);
        }
    }

    private record LoadedConfig(CommentedFileConfig config) implements IConfigSpec.ILoadedConfig {
        @Override
        public void save() {
            config.save();
        }
    }

    private ConfigTracker() {
    }
}
