// Stand-in for Minecraft DefaultPlayerSkin: only the members this mod calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    // Nine slim skins come first, then the same nine wide, picked by the UUID's hash.
    public static PlayerSkin get(final UUID uuid) {
        final int index = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
        final boolean slim = index < NAMES.length;
        final ResourceLocation texture = ResourceLocation.withDefaultNamespace("textures/entity/player/"
                + (slim ? "slim/" : "wide/") + NAMES[index % NAMES.length] + ".png");
        return new PlayerSkin(texture, null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
