package net.alnolia.left2mine.maps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A damaged catalogue (cut short, or a field of the wrong type) is refused as invalid, the one failure its callers handle. */
class MalformedCatalogueTest {
    @Test
    void aCutOrMistypedCatalogueIsRefusedAsInvalid() {
        URI base = URI.create("https://maps.example/catalogue.json");
        // Three cases: cut off inside the maps array, maps given as an object, and schema_version
        // given as an object. Each must give this exact IOException message.
        for (String json : List.of("{\"schema_version\": 1, \"maps\": [", "{\"schema_version\": 1, \"maps\": {}}",
                "{\"schema_version\": {}}"))
            assertEquals("The map catalogue is invalid.", assertThrows(IOException.class,
                    () -> MapCatalogue.parse(json.getBytes(StandardCharsets.UTF_8), base, false)).getMessage(), json);
    }
}
