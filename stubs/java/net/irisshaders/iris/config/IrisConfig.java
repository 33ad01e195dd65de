// Stand-in for Iris IrisConfig: only the members this mod calls.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public class IrisConfig {
    private final Path propertiesPath;
    private String shaderPackName;
    private boolean enableShaders = true;

    public IrisConfig(Path propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    public void initialize() throws IOException {
        // A missing file stays missing here and the current values are kept; Iris's initialize
        // writes a default file in that case.
        if (!Files.exists(propertiesPath)) return;
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesPath)) {
            properties.load(reader);
        }
        shaderPackName = properties.getProperty("shaderPack");
        if (shaderPackName != null && shaderPackName.isEmpty()) shaderPackName = null;
        enableShaders = !"false".equals(properties.getProperty("enableShaders"));
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        enableShaders = enabled;
    }

    public void save() throws IOException {
        final Properties properties = new Properties();
        properties.setProperty("shaderPack", shaderPackName == null ? "" : shaderPackName);
        properties.setProperty("enableShaders", enableShaders ? "true" : "false");
        if (propertiesPath.getParent() != null) Files.createDirectories(propertiesPath.getParent());
        try (Writer writer = Files.newBufferedWriter(propertiesPath)) {
            properties.store(writer, "This file stores configuration options for Iris");
        }
    }
}
