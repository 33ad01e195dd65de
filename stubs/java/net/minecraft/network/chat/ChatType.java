// Stand-in for Minecraft ChatType: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;

public class ChatType {
    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
    }
}
