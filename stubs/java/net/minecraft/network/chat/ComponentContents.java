// Stand-in for Minecraft ComponentContents: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);
}
