// Stand-in for NeoForge ClientExtensionsManager: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.fml.ModLoader;

public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEM_EXTENSIONS = new IdentityHashMap<>();

    /** Host-internal: the stand-in loader calls it once when the client starts. */
    public static void init() {
        ModLoader.postEvent(new RegisterClientExtensionsEvent());
    }

    static void register(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEM_EXTENSIONS.putIfAbsent(item, extensions) != null)
                throw new IllegalStateException("Duplicate client extensions registration for " + item);
        }
    }

    private ClientExtensionsManager() {
    }
}
