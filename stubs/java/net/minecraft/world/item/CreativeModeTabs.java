// Stand-in for Minecraft CreativeModeTabs: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> SEARCH = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            ResourceLocation.withDefaultNamespace("search"));
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    /** Builds every tab's items; the search tab holds everything the other tabs show. */
    public static boolean tryRebuildTabContents(final FeatureFlagSet features, final boolean hasPermissions,
            final HolderLookup.Provider holders) {
        final CreativeModeTab.ItemDisplayParameters parameters =
                new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, holders);
        if (parameters.equals(cachedParameters)) {
            return false;
        }
        cachedParameters = parameters;
        if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(SEARCH)) {
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SEARCH, CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.search")).build());
        }
        final CreativeModeTab search = BuiltInRegistries.CREATIVE_MODE_TAB.get(SEARCH);
        search.getDisplayItems().clear();
        for (final CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            if (tab != search) {
                tab.buildContents(parameters);
                // Here the search tab takes every stack each tab shows, with duplicates and
                // tab-only entries included, whereas the game fills it only with search-visible
                // entries and drops repeats.
                search.getDisplayItems().addAll(tab.getDisplayItems());
            }
        }
        return true;
    }
}
