// Stand-in for Minecraft SoundManager: only the members this mod calls.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1);
    private final SoundEngine soundEngine;
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public SoundManager(final Options options) { soundEngine = new SoundEngine(this, options); }

    public WeighedSoundEvents getSoundEvent(final ResourceLocation location) {
        // Each namespace's sounds.json is read once, at its first lookup; the game fills this
        // registry on resource reload, across all resource packs.
        if (loadedNamespaces.add(location.getNamespace())) load(location.getNamespace());
        return registry.get(location);
    }

    // Reads assets/<namespace>/sounds.json from the class path, as the resource reload does.
    private void load(final String namespace) {
        try (InputStream in = SoundManager.class.getResourceAsStream("/assets/" + namespace + "/sounds.json")) {
            if (in == null) return;
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final Map.Entry<String, JsonElement> event : root.entrySet()) {
                final WeighedSoundEvents sounds = new WeighedSoundEvents();
                final JsonObject definition = event.getValue().getAsJsonObject();
                if (definition.has("sounds")) for (final JsonElement entry : definition.getAsJsonArray("sounds")) {
                    final JsonObject sound = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
                    final String name = entry.isJsonObject() ? sound.get("name").getAsString() : entry.getAsString();
                    // Every entry is taken as a sound file; the game treats a "type" of "event" as
                    // a link to another sound event.
                    sounds.addSound(new Sound(ResourceLocation.parse(name.contains(":") ? name : namespace + ":" + name),
                            sound.has("volume") ? sound.get("volume").getAsFloat() : 1.0F,
                            sound.has("pitch") ? sound.get("pitch").getAsFloat() : 1.0F,
                            sound.has("weight") ? sound.get("weight").getAsInt() : 1));
                }
                registry.put(ResourceLocation.fromNamespaceAndPath(namespace, event.getKey()), sounds);
            }
        } catch (final IOException | RuntimeException e) {
            registry.keySet().removeIf(key -> key.getNamespace().equals(namespace));
        }
    }

    public void play(final SoundInstance sound) { soundEngine.play(sound); }

    public void tick(final boolean isGamePaused) { soundEngine.tick(isGamePaused); }

    public void stop() { soundEngine.stopAll(); }

    public void stop(final SoundInstance sound) { soundEngine.stop(sound); }

    public boolean isActive(final SoundInstance sound) { return soundEngine.isActive(sound); }

    public void stop(final ResourceLocation id, final SoundSource category) { soundEngine.stop(id, category); }

    /** Host-internal: the sounds playing now (nothing is heard; see SoundEngine). */
    public List<SoundInstance> playing() { return soundEngine.playing(); }
}
