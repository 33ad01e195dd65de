// Stand-in for Iris IncludeProcessor: only the members this mod calls.
package net.irisshaders.iris.shaderpack.include;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Expands {@code #include "/absolute/path"} lines from the pack files it is given. */
public class IncludeProcessor {
    private final Map<AbsolutePackPath, List<String>> files;
    private final Map<AbsolutePackPath, ImmutableList<String>> cache = new HashMap<>();

    public IncludeProcessor(Map<AbsolutePackPath, List<String>> files) {
        this.files = files;
    }

    public ImmutableList<String> getIncludedFile(AbsolutePackPath path) {
        final ImmutableList<String> cached = cache.get(path);
        if (cached != null) return cached;
        final ImmutableList<String> processed = process(path);
        cache.put(path, processed);
        return processed;
    }

    private ImmutableList<String> process(AbsolutePackPath path) {
        final List<String> lines = files.get(path);
        if (lines == null) return null;
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (String line : lines) {
            final String trimmed = line.trim();
            if (trimmed.startsWith("#include \"") && trimmed.endsWith("\"")) {
                // A relative include target makes fromAbsolutePath throw here; Iris resolves it
                // against the including file's folder.
                final ImmutableList<String> included = getIncludedFile(AbsolutePackPath.fromAbsolutePath(
                        trimmed.substring(10, trimmed.length() - 1)));
                if (included != null) builder.addAll(included);
            } else {
                builder.add(line);
            }
        }
        return builder.build();
    }
}
