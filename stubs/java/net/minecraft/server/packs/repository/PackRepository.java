// Stand-in for Minecraft PackRepository: only the members this mod calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    private final List<Path> folders;
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path... folders) {
        this.folders = List.of(folders);
        reload();
    }

    public void reload() {
        available.clear();
        available.add("vanilla");
        for (Path folder : folders) {
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> entries = Files.list(folder)) {
                entries.filter(entry -> Files.exists(entry.resolve("pack.mcmeta")) || entry.toString().endsWith(".zip"))
                        .sorted().forEach(entry -> available.add("file/" + entry.getFileName()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        selected.retainAll(available);
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        // Only ids that are listed and available are kept, so vanilla is dropped unless it is
        // listed. The game adds required packs such as vanilla back into the selection.
        for (String id : ids) if (available.contains(id) && !selected.contains(id)) selected.add(id);
    }
}
