// Stand-in for Minecraft TranslatableContents: only the members this mod calls.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static Map<String, String> language;
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        // Lookup uses only the en_us.json files under each assets root on the classpath, read once
        // and cached, not the selected game language as in Minecraft; a missing key uses the
        // fallback, then the key.
        String format = language().getOrDefault(key, fallback != null ? fallback : key);
        Matcher matcher = FORMAT.matcher(format);
        int position = 0;
        int next = 0;
        while (matcher.find()) {
            Optional<T> result = consumer.accept(format.substring(position, matcher.start()));
            if (result.isPresent()) return result;
            position = matcher.end();
            String type = matcher.group(2);
            if ("%".equals(type)) {
                result = consumer.accept("%");
            } else if ("s".equals(type)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // Minecraft shows the whole raw format when an index is out of range or a code is
                // unsupported; this stub writes null for a missing argument and, on a bad code,
                // keeps what it already substituted.
                Object arg = index >= 0 && index < args.length ? args[index] : null;
                result = arg instanceof Component component ? component.visit(consumer) : consumer.accept(String.valueOf(arg));
            } else {
                return consumer.accept(format.substring(matcher.start()));
            }
            if (result.isPresent()) return result;
        }
        return consumer.accept(format.substring(position));
    }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> entries = new HashMap<>();
        try {
            Enumeration<URL> roots = TranslatableContents.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                        load(jar.getPath("assets"), entries);
                    } catch (FileSystemAlreadyExistsException e) {
                        load(FileSystems.getFileSystem(uri).getPath("assets"), entries);
                    }
                } else {
                    load(Path.of(uri), entries);
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(TranslatableContents.class).warn("Could not read the language files", e);
        }
        language = entries;
        return entries;
    }

    private static void load(Path assets, Map<String, String> entries) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents && key.equals(contents.key)
                && java.util.Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
