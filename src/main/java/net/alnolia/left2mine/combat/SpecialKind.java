/*
 * Lists the special infected kinds, each holding the max health and movement speed that
 * SpecialContent uses for its entity attributes. id() supplies the lowercase registry name.
 */
package net.alnolia.left2mine.combat;

import java.util.Locale;

public enum SpecialKind {
	HUNTER(250, 0.34), SMOKER(250, 0.315),
	BOOMER(50, 0.265), TANK(4000, 0.33),
	WITCH(1000, 0.40), CHARGER(600, 0.30),
	JOCKEY(325, 0.34), SPITTER(100, 0.30);

	public final double health;
	public final double speed;
	SpecialKind(double health, double speed) {
		this.health = health;
		this.speed = speed;
	}
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
	public boolean boss() {
		return this == TANK || this == WITCH;
	}
}
