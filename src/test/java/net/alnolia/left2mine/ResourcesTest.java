/*
 * Guards against registered content that lacks resources: it starts a test server, gathers every
 * left2mine sound event and the translation keys of the mod's items, blocks, entity types, mob
 * effects and damage types, then checks each against the bundled sounds.json and en_us.json,
 * failing with the full list of what is missing.
 */
package net.alnolia.left2mine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class ResourcesTest {
    @Test
    void everyRegisteredSoundAndNameHasItsResourceEntry() throws Exception {
        try (TestServer test = TestServer.open("resources")) {
            JsonObject sounds = json("/assets/left2mine/sounds.json"), lang = json("/assets/left2mine/lang/en_us.json");
            List<String> missing = new ArrayList<>();
            // Entries in sounds.json are keyed by the bare path, so only the path is looked up.
            List<ResourceLocation> registered = ours(BuiltInRegistries.SOUND_EVENT);
            for (ResourceLocation sound : registered) if (!sounds.has(sound.getPath())) missing.add(sound.toString());
            List<String> keys = new ArrayList<>();
            for (ResourceLocation item : ours(BuiltInRegistries.ITEM)) keys.add(BuiltInRegistries.ITEM.get(item).getDescriptionId());
            for (ResourceLocation block : ours(BuiltInRegistries.BLOCK)) keys.add(BuiltInRegistries.BLOCK.get(block).getDescriptionId());
            for (ResourceLocation type : ours(BuiltInRegistries.ENTITY_TYPE)) keys.add(BuiltInRegistries.ENTITY_TYPE.get(type).getDescriptionId());
            // Mob effect keys are built from the id here rather than read from the effect.
            for (ResourceLocation effect : ours(BuiltInRegistries.MOB_EFFECT)) keys.add("effect.left2mine." + effect.getPath());
            // Damage types come from the server's registry access, not the built-in registries,
            // and their death message key is death.attack. followed by the msgId.
            test.overworld().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).stream()
                    .filter(type -> type.msgId().startsWith("left2mine.")).forEach(type -> keys.add("death.attack." + type.msgId()));
            for (String key : keys) if (!lang.has(key)) missing.add(key);
            // The size floors keep the test from passing with nearly nothing collected; the
            // message lists the keys found.
            assertTrue(registered.size() > 100 && keys.size() > 40, keys::toString);
            // Comparing with an empty list makes a failure print every missing entry at once.
            assertEquals(List.of(), missing);
        }
    }

    private static <T> List<ResourceLocation> ours(Registry<T> registry) {
        // Keeps only ids in the left2mine namespace, so vanilla entries are never checked.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("left2mine")).toList();
    }

    private static JsonObject json(String path) throws Exception {
        // The file is read from the test classpath as UTF-8, and the reader is closed once parsing
        // ends.
        try (Reader reader = new InputStreamReader(ResourcesTest.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
