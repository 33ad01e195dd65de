/*
 * Uses static predicates to pick an entity's outline colour: blue or orange for survivors, red for
 * special infected holding a victim, purple for biled infected. hidden() reports survivors that
 * blocks cut off from the camera. survivor() excludes suppressed bots, and orange() and hidden()
 * build on it.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorState;

/** Decides which entities get an outline and in which color. */
public final class SurvivorOutlines {
    public static final int SURVIVOR_BLUE = 0x66CCFF;
    public static final int SURVIVOR_ORANGE = 0xFF6600;
    public static final int CAPTOR_RED = 0xFF0000;
    public static final int BILE_PURPLE = 0xC912B8;

    /**
     * Covers living, non-spectating common or special infected marked as biled.
     */
    public static boolean purple(Entity entity) {
        return entity.isAlive() && !entity.isSpectator() && (entity instanceof CommonInfected common && common.biled()
                || entity instanceof SpecialInfected special && special.biled());
    }

    public static boolean suppressed(Entity entity) {
        // Roaming or invincible bots never count as survivors, so they get no survivor outline.
        return entity instanceof SurvivorBot bot && (bot.roaming() || bot.invincible());
    }

    public static boolean survivor(Entity entity) {
        return !suppressed(entity) && entity instanceof LivingEntity survivor
                && SurvivorActor.is(survivor) && survivor.isAlive() && !survivor.isSpectator();
    }

    public static boolean orange(Entity entity) {
        // A subset of survivors: biled, downed or restrained ones.
        return survivor(entity) && entity instanceof LivingEntity survivor
                && (BileVisuals.active(survivor) || SurvivorState.down(survivor)
                || SpecialContent.restrained(survivor));
    }

    public static boolean hidden(Entity entity) {
        if (!survivor(entity)) return false;
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        // Casts a ray from the camera eye to the centre of the entity's bounding box against block
        // colliders, ignoring fluids; false when the entity is the camera itself or no level
        // exists.
        return mc.level != null && camera != null && camera != entity
                && mc.level.clip(new ClipContext(camera.getEyePosition(),
                entity.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, camera)).getType() == HitResult.Type.BLOCK;
    }

    public static boolean red(Entity entity) {
        // A special infected with a non-negative victim id, except smokers.
        return entity instanceof SpecialInfected infected
                && infected.victimId() >= 0 && infected.kind != SpecialKind.SMOKER;
    }

    private SurvivorOutlines() {}
}
