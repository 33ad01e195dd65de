// Stand-in for Minecraft DamageSources: only the members this mod calls.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(final RegistryAccess registries) {
        damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        // Fills the registry itself when it is empty, unlike Minecraft, where damage types come
        // only from data pack loading and DamageSources just reads the registry it is given.
        bootstrap(damageTypes);
    }

    /** Fills an empty damage type registry: the vanilla types this host uses, then every data/<ns>/damage_type/*.json. */
    private static void bootstrap(final Registry<DamageType> registry) {
        synchronized (registry) {
            if (registry.size() > 0) {
                return;
            }
            final DamageScaling living = DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER;
            add(registry, DamageTypes.IN_FIRE, new DamageType("inFire", living, 0.1F, DamageEffects.BURNING,
                    DeathMessageType.DEFAULT));
            add(registry, DamageTypes.ON_FIRE, new DamageType("onFire", living, 0.0F, DamageEffects.BURNING,
                    DeathMessageType.DEFAULT));
            add(registry, DamageTypes.IN_WALL, new DamageType("inWall", 0.0F));
            add(registry, DamageTypes.FALL, new DamageType("fall", living, 0.0F, DamageEffects.HURT,
                    DeathMessageType.FALL_VARIANTS));
            add(registry, DamageTypes.MAGIC, new DamageType("magic", 0.0F));
            add(registry, DamageTypes.FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
            add(registry, DamageTypes.GENERIC, new DamageType("generic", 0.0F));
            add(registry, DamageTypes.GENERIC_KILL, new DamageType("genericKill", 0.0F));
            add(registry, DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F));
            add(registry, DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));
            add(registry, DamageTypes.THROWN, new DamageType("thrown", 0.1F));
            add(registry, DamageTypes.EXPLOSION, new DamageType("explosion", DamageScaling.ALWAYS, 0.1F));
            add(registry, DamageTypes.PLAYER_EXPLOSION, new DamageType("explosion.player", DamageScaling.ALWAYS, 0.1F));
            for (final Path file : dataFiles()) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    final String ns = file.getParent().getParent().getFileName().toString();
                    final String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                    final ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE,
                            ResourceLocation.fromNamespaceAndPath(ns, name));
                    if (!registry.containsKey(key)) {
                        add(registry, key, new DamageType(json.get("message_id").getAsString(),
                                DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(Locale.ROOT)),
                                json.get("exhaustion").getAsFloat(),
                                json.has("effects") ? DamageEffects.valueOf(
                                        json.get("effects").getAsString().toUpperCase(Locale.ROOT)) : DamageEffects.HURT,
                                json.has("death_message_type") ? DeathMessageType.valueOf(json.get("death_message_type")
                                        .getAsString().toUpperCase(Locale.ROOT)) : DeathMessageType.DEFAULT));
                    }
                } catch (final IOException | RuntimeException e) {
                    throw new IllegalStateException("Bad damage type " + file, e);
                }
            }
            // Only these two tags are bound, each to the two listed vanilla types, and types read
            // from JSON join no tag; Minecraft fills its damage type tags from data pack tag files
            // with many more members.
            registry.bindTags(Map.of(
                    DamageTypeTags.IS_FIRE, List.of(holder(registry, DamageTypes.IN_FIRE), holder(registry, DamageTypes.ON_FIRE)),
                    DamageTypeTags.IS_EXPLOSION, List.of(holder(registry, DamageTypes.EXPLOSION),
                            holder(registry, DamageTypes.PLAYER_EXPLOSION))));
        }
    }

    private static Holder<DamageType> holder(final Registry<DamageType> registry, final ResourceKey<DamageType> key) {
        return registry.getHolderOrThrow(key);
    }

    private static void add(final Registry<DamageType> registry, final ResourceKey<DamageType> key, final DamageType type) {
        Registry.register(registry, key, type);
    }

    /** data/<ns>/damage_type/*.json in every classpath root that has a data folder. */
    private static List<Path> dataFiles() {
        final List<Path> files = new ArrayList<>();
        try {
            final Enumeration<URL> roots = DamageSources.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                final URI uri = roots.nextElement().toURI();
                Path data;
                if ("jar".equals(uri.getScheme())) {
                    try {
                        data = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                    } catch (final FileSystemAlreadyExistsException e) {
                        data = FileSystems.getFileSystem(uri).provider().getPath(uri);
                    }
                } else {
                    data = Path.of(uri);
                }
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (final Path ns : namespaces.toList()) {
                        final Path dir = ns.resolve("damage_type");
                        if (Files.isDirectory(dir)) {
                            try (Stream<Path> jsons = Files.list(dir)) {
                                jsons.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add);
                            }
                        }
                    }
                }
            }
        } catch (final IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list damage types", e);
        }
        return files;
    }

    public DamageSource source(final ResourceKey<DamageType> key) {
        return new DamageSource(damageTypes.getHolderOrThrow(key));
    }

    public DamageSource source(final ResourceKey<DamageType> key, final Entity entity) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), entity);
    }

    public DamageSource source(final ResourceKey<DamageType> key, final Entity direct, final Entity causing) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), direct, causing);
    }

    /**
     * Each shortcut here builds a new DamageSource per call, where Minecraft returns one instance
     * made in its constructor, so two calls never give the same object.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource inWall() {
        return source(DamageTypes.IN_WALL);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource mobAttack(final LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(final Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource thrown(final Entity projectile, final Entity thrower) {
        return source(DamageTypes.THROWN, projectile, thrower);
    }

    public DamageSource explosion(final Entity source, final Entity causing) {
        return source(causing != null && source != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                source, causing);
    }
}
