/*
 * Chooses common-infected textures and death particle counts from combat settings.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.resources.ResourceLocation;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;

final class InfectedVisuals {
    static ResourceLocation commonTexture(int skin) {
        // With random skins off, every mob uses skin 0.
        return CombatContent.id("textures/entity/mobs/commoninfected/zombie"
                + (CombatSettings.RANDOM_SKINS.get() ? skin : 0) + ".png");
    }

    static int deathParticleCount() {
        // 250 only with reduced particles off and particles set to ALL; otherwise 100.
        return !CombatSettings.REDUCED_PARTICLES.get()
                && Minecraft.getInstance().options.particles().get() == ParticleStatus.ALL ? 250 : 100;
    }

    private InfectedVisuals() {}
}
