/*
 * Bare projectile that discards itself on its first server tick; it defines no synced data, and on
 * the client its tick does nothing.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public final class Bullet extends Projectile {
    public Bullet(EntityType<? extends Bullet> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public void tick() { if (!level().isClientSide) discard(); }
}
