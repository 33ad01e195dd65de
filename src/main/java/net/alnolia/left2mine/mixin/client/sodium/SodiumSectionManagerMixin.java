package net.alnolia.left2mine.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.alnolia.left2mine.client.FlashlightShadows;
import net.alnolia.left2mine.client.compat.SodiumFlashlightTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With Sodium, the flashlight shadow pass takes its terrain from the live Sodium section manager
 * instead of vanilla's view area. The manager is followed from creation to destroy.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class SodiumSectionManagerMixin {
    /**
     * Only the newest manager is held. The supplier reads this field on every call, so the terrain
     * follows a replaced manager.
     */
    @Unique
    private static RenderSectionManager left2mine$current;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void left2mine$created(CallbackInfo callback) {
        left2mine$current = (RenderSectionManager) (Object) this;
        // Every creation registers a new terrain source with the shadow pass.
        FlashlightShadows.terrain(new SodiumFlashlightTerrain(() -> left2mine$current));
    }

    /**
     * A destroyed manager is no longer handed out; until the next one exists the pass finds no
     * terrain.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void left2mine$destroyed(CallbackInfo callback) {
        // This is compared by identity, so destroying an older manager after a newer one exists
        // leaves the newer one in place.
        if (left2mine$current == (Object) this) left2mine$current = null;
    }
}
