/*
 * Defines a NeoForge config spec with one string setting, the catalogue address. Its validator
 * accepts a value only when URI.create parses it and MapCatalogue.url accepts the result with
 * loopback disallowed.
 */
package net.alnolia.left2mine.maps;

import java.net.URI;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Config settings for the map browser. */
public final class MapBrowserSettings
{
    public static final ModConfigSpec SPEC;

    /** Address of the catalogue the map browser reads; only HTTPS addresses are accepted. */
    public static final ModConfigSpec.ConfigValue<String> CATALOGUE_URL;

    static
    {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        CATALOGUE_URL = builder
                .comment("HTTPS address of the map catalogue. Change this to move the browser to another host.")
                .define("mapCatalogueUrl",
                        "https://maps.example/Left2Mine/catalogue.json",
                        value ->
                        {
                            // Any exception rejects the value instead of propagating, whether it
                            // is a URI syntax error, a cast failure on a non-string value, or the
                            // IOException from url.
                            try { MapCatalogue.url(URI.create((String) value), false); return true; }
                            catch (final Exception exception) { return false; }
                        });
        SPEC = builder.build();
    }

    private MapBrowserSettings()
    {
    }
}
