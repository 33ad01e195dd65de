// Stand-in for NeoForge ModLoader: only the members this mod calls.
package net.neoforged.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * The stand-in loader. {@link #load(Dist)} (host-internal, once per JVM) finds the @Mod class among the
 * compiled classes on the classpath, builds it with its mod bus and container, registers its
 * {@code @EventBusSubscriber} classes, loads its configs and fires the mod-bus setup events.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    // Vanilla's registry order, so blocks exist before their items and effects before what uses them.
    private static final List<String> REGISTRY_ORDER = List.of("sound_event", "fluid", "mob_effect", "block",
            "entity_type", "item", "potion", "particle_type", "block_entity_type", "menu", "recipe_type",
            "recipe_serializer", "attribute", "data_component_type", "creative_mode_tab");
    private static final List<ModContainer> MODS = new ArrayList<>();

    /** Host-internal entry: loads the mod for the given side (later calls return the mod already loaded). */
    public static synchronized ModContainer load(Dist dist) {
        if (!MODS.isEmpty()) return MODS.get(0);
        FMLEnvironment.dist = dist;
        TomlFormat.instance();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        scan(mods, subscribers);
        if (mods.isEmpty()) throw new IllegalStateException("No @Mod class found on the classpath");
        // Only the first @Mod class found is built, and any other is ignored, whereas NeoForge
        // constructs a container for every mod it finds.
        Class<?> modClass = load(mods.get(0), false);
        String modId = modClass.getAnnotation(Mod.class).value();
        Container container = new Container(new Info(modId, version(modId)));
        MODS.add(container);
        ModList.get().add(container);
        construct(modClass, container, dist);
        String prefix = modClass.getPackageName() + ".";
        // A subscriber class is registered here only when it sits in the mod class's package or
        // below, whereas NeoForge registers the subscribers found in each mod's own file, whatever
        // their package.
        for (String name : subscribers) if (name.startsWith(prefix)) subscribe(load(name, false), container, dist);

        if (dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.STARTUP, FMLPaths.CONFIGDIR.get());

        register();
        CommonHooks.modifyAttributes();
        postEvent(new RegisterPayloadHandlersEvent());
        ForcedChunkManager.init();
        DeferredWorkQueue common = new DeferredWorkQueue("common setup");
        // Both setup events are posted on the calling thread, unlike NeoForge, which dispatches
        // these parallel events on worker threads; the queued work then runs right after, on this
        // same thread.
        postEvent(new FMLCommonSetupEvent(container, common));
        common.runTasks();
        if (dist.isClient()) {
            DeferredWorkQueue client = new DeferredWorkQueue("client setup");
            postEvent(new FMLClientSetupEvent(container, client));
            client.runTasks();
            ClientRegistrations.post();
        }
        return container;
    }

    /** Posts a mod-bus event to every loaded mod's bus. */
    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
    }

    // One RegisterEvent per registry in the root registry, vanilla ones in vanilla order.
    private static void register() {
        Objects.requireNonNull(NeoForgeRegistries.ATTACHMENT_TYPES, "NeoForge registries join the root registry on first use");
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) registries.add(registry);
        registries.sort(Comparator.comparingInt(r -> {
            int index = REGISTRY_ORDER.indexOf(r.key().location().getPath());
            return r.key().location().getNamespace().equals("minecraft") && index >= 0 ? index : REGISTRY_ORDER.size();
        }));
        for (Registry<?> registry : registries) postEvent(new RegisterEvent(registry.key(), registry));
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
        try {
            Constructor<?> constructor = Arrays.stream(modClass.getDeclaredConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
                if (type == IEventBus.class) return container.getEventBus();
                if (type.isInstance(container)) return container;
                if (type == Dist.class) return dist;
                throw new IllegalStateException("Mod constructor " + constructor + " takes an unsupported " + type);
            }).toArray();
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + container.getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod class " + modClass, e);
        }
    }

    // The class's static @SubscribeEvent methods go to the mod bus (IModBusEvent) or the game bus.
    private static void subscribe(Class<?> type, ModContainer container, Dist dist) {
        EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
        if (annotation == null || !Arrays.asList(annotation.value()).contains(dist)) return;
        if (!annotation.modid().isEmpty() && !annotation.modid().equals(container.getModId())) return;
        for (Method method : load(type.getName(), true).getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> event = EventBus.eventType(method);
            boolean modBus = annotation.bus() == EventBusSubscriber.Bus.MOD;
            // As in NeoForge, each bus only takes its own kind of event.
            if (modBus != IModBusEvent.class.isAssignableFrom(event))
                throw new IllegalArgumentException(method + " listens to " + event.getSimpleName() + " on the " + annotation.bus() + " bus");
            IEventBus bus = modBus ? container.getEventBus() : NeoForge.EVENT_BUS;
            addListener(bus, subscribe, event, method);
        }
    }

    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent subscribe, Class<T> event, Method method) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, EventBus.<T>invoker(method, null));
    }

    private static Class<?> load(String name, boolean initialize) {
        try {
            return Class.forName(name, initialize, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class " + name + " vanished from the classpath", e);
        }
    }

    // Classes of every classpath folder, and of jars holding a neoforge.mods.toml, that carry @Mod or @EventBusSubscriber.
    private static void scan(List<String> mods, List<String> subscribers) {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        }
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String text = url.toString();
                if (text.startsWith("file:")) roots.add(Path.of(url.toURI()).getParent().getParent());
                else if (text.startsWith("jar:file:")) roots.add(Path.of(new java.net.URI(text.substring(4, text.indexOf("!/")))));
            }
            for (Path root : roots) {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                            classify(name, Files.readAllBytes(file), mods, subscribers);
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        if (jar.getEntry("META-INF/neoforge.mods.toml") == null) continue;
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (!entry.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                classify(entry.getName(), in.readAllBytes(), mods, subscribers);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void classify(String path, byte[] bytes, List<String> mods, List<String> subscribers) {
        if (path.startsWith("META-INF/") || path.endsWith("module-info.class")) return;
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        // A class is listed whenever the annotation's descriptor text appears anywhere in its
        // bytes, whereas NeoForge reads the annotations themselves; subscribe checks the actual
        // annotation again before it uses a listed subscriber.
        if (text.contains(MOD) && !mods.contains(name)) mods.add(name);
        if (text.contains(SUBSCRIBER) && !subscribers.contains(name)) subscribers.add(name);
    }

    // The mod's version from its neoforge.mods.toml, as the real loader reads it.
    private static String version(String modId) {
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> entries = TomlFormat.instance().createParser().parse(reader).get("mods");
                    for (Config mod : entries == null ? List.<Config>of() : entries) {
                        if (modId.equals(mod.get("modId")) && mod.get("version") instanceof String version
                                && !version.startsWith("${")) return version;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not read neoforge.mods.toml", e);
        }
        return "0.0NONE";
    }

    /**
     * The client's one-time registrations. Item colours, HUD layers (GuiLayerManager.initModdedLayers) and
     * those tied to a resource reload (shaders, models, entity layers) are posted by the client host
     * where the real host posts them.
     */
    private static final class ClientRegistrations {
        static void post() {
            ClientExtensionsManager.init();
            postEvent(new EntityRenderersEvent.RegisterLayerDefinitions());
            postEvent(new EntityRenderersEvent.RegisterRenderers());
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return;
            postEvent(new RegisterKeyMappingsEvent(minecraft.options));
            postEvent(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        }
    }

    private record Info(String getModId, Object getVersion) implements IModInfo {
    }

    private static final class Container extends ModContainer {
        private final IEventBus bus = new EventBus();

        Container(IModInfo info) {
            super(info);
        }

        @Override
        public IEventBus getEventBus() {
            return bus;
        }
    }

    private ModLoader() {
    }
}
