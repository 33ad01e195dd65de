/*
 * Lists the three grenade kinds, each with a statistic key and lookups for its registered item and
 * thrown entity type.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.EntityType;

public enum GrenadeKind {
	PIPE_BOMB("pipebombsUsed"),
	MOLOTOV("molotovsUsed"),
	BILE_BOMB("bilebombsUsed");

	public final String statistic;
	GrenadeKind(String statistic) { this.statistic = statistic; }

	/**
	 * Each call resolves the registered entry through get() rather than caching it.
	 */
	public GrenadeItem item() {
		return switch (this) {
			case PIPE_BOMB -> CombatContent.PIPE_BOMB.get();
			case MOLOTOV -> CombatContent.MOLOTOV.get();
			case BILE_BOMB -> CombatContent.BILE_BOMB.get();
		};
	}

	public EntityType<ThrownWeapon> entity() {
		return switch (this) {
			case PIPE_BOMB -> CombatContent.PIPE_BOMB_ENTITY.get();
			case MOLOTOV -> CombatContent.MOLOTOV_ENTITY.get();
			case BILE_BOMB -> CombatContent.BILE_BOMB_ENTITY.get();
		};
	}
}
