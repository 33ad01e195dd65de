// Stand-in for Minecraft TextureSheetParticle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(final ClientLevel level, final double x, final double y, final double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(final ClientLevel level, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    protected void setSprite(final TextureAtlasSprite sprite) { this.sprite = sprite; }

    public void pickSprite(final SpriteSet sprite) { setSprite(sprite.get(random)); }

    public void setSpriteFromAge(final SpriteSet sprite) {
        if (!removed) setSprite(sprite.get(age, lifetime));
    }
}
