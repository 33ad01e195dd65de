// Stand-in for NeoForge ModContainer: only the members this mod calls.
package net.neoforged.fml;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    protected final String modId;
    protected final IModInfo modInfo;
    private final Map<Class<?>, Object> extensionPoints = new IdentityHashMap<>();

    protected ModContainer(IModInfo info) {
        this.modId = info.getModId();
        this.modInfo = info;
    }

    public final String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, String.format(java.util.Locale.ROOT, "%s-%s.toml", modId, type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        ConfigTracker.INSTANCE.registerConfig(type, configSpec, this, fileName);
    }

    public abstract IEventBus getEventBus();
}
