/*
 * Turns a catalogue JSON document into an immutable list of map entries, and rejects the whole
 * document with an IOException on the first bad field. parse walks each map and then each of its
 * releases. It uses text, version, digest and url to bound, clean and check single values, and
 * modes and publicationTime for fields that have fallbacks. Releases are ordered highest version
 * first and entries by their latest publication time. Entry.compatible relies on that release
 * order to pick a download. The class keeps no state between calls.
 */
package net.alnolia.left2mine.maps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/** Fixed-schema map catalogue with strict validation. */
public final class MapCatalogue
{
    private MapCatalogue() { }

    public record Release(
            String version,
            List<String> minecraftVersions,
            String minimumMod,
            URI download,
            long size,
            String sha256,
            String worldPath,
            URI icon,
            String iconHash)
    {
    }

    public record Entry(
            String id,
            String name,
            String author,
            String summary,
            List<String> modes,
            List<Release> versions,
            Instant lastUpdated)
    {
        /**
         * Because parse stores releases highest version first, this returns the newest release
         * that lists the exact Minecraft version string and whose minimum mod version is at most
         * modVersion. For example, mod 1.2.0 against a minimum of 1.10.0 compares 2 with 10 and
         * skips that release. A malformed modVersion makes compareVersions return -1, so no
         * release matches.
         */
        public Optional<Release> compatible(final String minecraftVersion, final String modVersion)
        {
            return this.versions.stream()
                    .filter(v -> v.minecraftVersions.contains(minecraftVersion)
                            && compareVersions(modVersion, v.minimumMod) >= 0)
                    .findFirst();
        }
    }

    public static List<Entry> parse(final byte[] bytes, final URI base, final boolean allowLoopback) throws IOException
    {
        try
        {
            final JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only schema 1 is accepted, and any other value, older or newer, gets the same
            // message.
            if (root.get("schema_version").getAsInt() != 1)
                throw new IOException("This map catalogue needs a newer version of Left 2 Mine.");

            final JsonArray maps = root.getAsJsonArray("maps");
            if (maps.size() > 5000)
                throw new IOException("The map catalogue is too large.");

            final ArrayList<Entry> result = new ArrayList<>();
            final HashSet<String> ids = new HashSet<>();
            for (final JsonElement rawMap : maps)
            {
                final JsonObject map = rawMap.getAsJsonObject();
                final String id = text(map, "id", 100);
                // IDs are lowercase alphanumeric groups joined by single hyphens, so "dead-air-2"
                // passes while "-a" and "a--b" fail. ids.add returns false for an ID seen earlier
                // in the catalogue.
                if (!id.matches("[a-z0-9]+(?:-[a-z0-9]+)*") || !ids.add(id))
                    throw new IOException("Invalid or repeated map ID.");

                final List<String> modes = modes(map);
                final ArrayList<Release> versions = new ArrayList<>();
                final HashSet<String> versionIds = new HashSet<>();
                // This stays Instant.MIN when no release has a readable published_at, so such maps
                // sort after all dated ones.
                Instant lastUpdated = Instant.MIN;
                if (map.getAsJsonArray("versions").size() > 128)
                    throw new IOException("Too many versions of a map.");
                for (final JsonElement rawVersion : map.getAsJsonArray("versions"))
                {
                    final JsonObject version = rawVersion.getAsJsonObject();
                    final Instant publishedAt = publicationTime(version);
                    if (publishedAt.isAfter(lastUpdated))
                        lastUpdated = publishedAt;
                    final String releaseVersion = version(text(version, "version", 32));
                    if (!versionIds.add(releaseVersion))
                        throw new IOException("Repeated map version.");
                    final ArrayList<String> minecraftVersions = new ArrayList<>();
                    for (final JsonElement value : version.getAsJsonArray("minecraft_versions"))
                    {
                        final String minecraftVersion = value.getAsString();
                        // The count is checked before adding, so a release may list at most 32
                        // versions of at most 32 characters each, and the 33rd entry fails.
                        if (minecraftVersion.length() > 32 || minecraftVersions.size() >= 32)
                            throw new IOException("Invalid compatibility list.");
                        minecraftVersions.add(minecraftVersion);
                    }
                    // longValueExact throws ArithmeticException for fractions such as 1.5 or for
                    // values beyond the long range, and the outer catch reports it.
                    final long size = version.get("file_size").getAsBigDecimal().longValueExact();
                    if (size <= 0 || size > Integer.MAX_VALUE)
                        throw new IOException("Invalid map download size.");
                    String worldPath = version.get("world_path").getAsString();
                    // "." means the archive root and is stored as the empty string. Only a
                    // non-empty path is passed to MapRepository.safePath, whose return value is
                    // not used here.
                    if (worldPath.equals("."))
                        worldPath = "";
                    if (!worldPath.isEmpty())
                        MapRepository.safePath(worldPath);
                    // The presence of "icon" controls both icon fields, so when an icon is given,
                    // a valid icon_sha256 is required as well.
                    versions.add(new Release(
                            releaseVersion,
                            List.copyOf(minecraftVersions),
                            version(text(version, "left2mine_min_version", 32)),
                            url(base.resolve(text(version, "download_url", 4096)), allowLoopback),
                            size,
                            digest(version, "sha256"),
                            worldPath,
                            version.has("icon") ? url(base.resolve(text(version, "icon", 4096)), allowLoopback) : null,
                            version.has("icon") ? digest(version, "icon_sha256") : null));
                }
                if (versions.isEmpty())
                    throw new IOException("A map has no releases.");
                // Sorting is descending by numeric version, so 1.10.0 comes before 1.9.3.
                versions.sort((left, right) -> compareVersions(right.version, left.version));
                result.add(new Entry(
                        id,
                        text(map, "name", 160),
                        text(map, "author", 160),
                        text(map, "summary", 2000),
                        modes,
                        List.copyOf(versions),
                        lastUpdated));
            }
            // Newest lastUpdated comes first, then names are compared case-insensitively. The
            // unique id breaks any remaining tie, so the order is fully determined.
            result.sort(Comparator.comparing(Entry::lastUpdated).reversed()
                    .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Entry::id));
            return List.copyOf(result);
        }
        catch (final RuntimeException exception)
        {
            throw new IOException("The map catalogue is invalid.", exception);
        }
    }

    private static List<String> modes(final JsonObject map) throws IOException
    {
        // When "modes" is absent, the single "mode" field is used and must be campaign or
        // survival.
        if (!map.has("modes"))
        {
            final String mode = text(map, "mode", 16);
            if (!mode.equals("campaign") && !mode.equals("survival"))
                throw new IOException("Unknown map mode.");
            return List.of(mode);
        }

        final JsonArray values = map.getAsJsonArray("modes");
        // One or two entries are allowed, and duplicates are rejected below, so the list holds
        // each mode at most once.
        if (values.isEmpty() || values.size() > 2)
            throw new IOException("Invalid map modes.");

        final ArrayList<String> modes = new ArrayList<>();
        for (final JsonElement value : values)
        {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
                throw new IOException("Invalid map mode.");
            final String mode = value.getAsString();
            if ((!mode.equals("campaign") && !mode.equals("survival")) || modes.contains(mode))
                throw new IOException("Invalid map mode.");
            modes.add(mode);
        }
        return List.copyOf(modes);
    }

    /**
     * A missing, non-string or non-ISO-8601 published_at yields Instant.MIN rather than failing
     * the catalogue.
     */
    private static Instant publicationTime(final JsonObject version)
    {
        final JsonElement publishedAt = version.get("published_at");
        if (publishedAt == null || !publishedAt.isJsonPrimitive()
                || !publishedAt.getAsJsonPrimitive().isString())
            return Instant.MIN;
        try
        {
            return Instant.parse(publishedAt.getAsString());
        }
        catch (final DateTimeParseException exception)
        {
            return Instant.MIN;
        }
    }

    /**
     * The scheme match ignores case, but the loopback host must match exactly, so "LOCALHOST" does
     * not count. Addresses without a host, with user info or with a fragment are rejected, while a
     * query is allowed.
     */
    public static URI url(final URI uri, final boolean allowLoopback) throws IOException
    {
        final boolean loopback = allowLoopback && "http".equalsIgnoreCase(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
        if ((!loopback && !"https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IOException("Map addresses must use HTTPS.");
        return uri;
    }

    private static String text(final JsonObject object, final String key, final int maxLength) throws IOException
    {
        // Stripping runs first, so a whitespace-only value counts as empty. The length limit
        // applies before cleaning, so the returned text can be shorter.
        final String value = object.get(key).getAsString().strip();
        if (value.isEmpty() || value.length() > maxLength)
            throw new IOException("Invalid catalogue field: " + key);
        // The section sign becomes a space, and every control character except newline, such as
        // tab or carriage return, is removed.
        return value.replace('§', ' ').replaceAll("[\\p{Cntrl}&&[^\\n]]", "");
    }

    private static String digest(final JsonObject object, final String key) throws IOException
    {
        final String value = text(object, key, 64);
        // Exactly 64 lowercase hex digits are accepted, so uppercase digests fail.
        if (!value.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid download checksum.");
        return value;
    }

    private static String version(final String value) throws IOException
    {
        // The pattern requires three dot-separated numbers without leading zeros and with at most
        // nine digits each, so every part fits an int in compareVersions. For example, "01.2.3"
        // fails.
        if (!value.matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})"))
            throw new IOException("Invalid release version.");
        return value;
    }

    /**
     * Parts are compared numerically from left to right, so ("1.2.10", "1.2.9") is positive at the
     * third part. The method returns -1 whenever either string lacks exactly three parts or holds
     * a part that cannot be parsed as an int.
     */
    public static int compareVersions(final String first, final String second)
    {
        final String[] a = first.split("\\.");
        final String[] b = second.split("\\.");
        if (a.length != 3 || b.length != 3)
            return -1;
        try
        {
            for (int index = 0; index < 3; index++)
            {
                final int compared = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
                if (compared != 0)
                    return compared;
            }
            return 0;
        }
        catch (final NumberFormatException ignored)
        {
            return -1;
        }
    }
}
