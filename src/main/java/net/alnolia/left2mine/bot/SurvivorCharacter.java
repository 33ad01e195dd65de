/*
 * Eight survivor characters, each with a display name and a voice key; lookup by ordinal clamps
 * into range, and lookup by name falls back to BILL.
 */
package net.alnolia.left2mine.bot;

import java.util.Locale;

public enum SurvivorCharacter {
	BILL("Bill", "namvet"),
	ZOEY("Zoey", "teengirl"),
	LOUIS("Louis", "manager"),
	FRANCIS("Francis", "biker"),
	COACH("Coach", "coach"),
	NICK("Nick", "gambler"),
	ELLIS("Ellis", "mechanic"),
	ROCHELLE("Rochelle", "producer");

	public final String displayName, voice;

	SurvivorCharacter(String name, String voice) {
		this.displayName = name;
		this.voice = voice;
	}

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public int cast() {
		// Dividing the ordinal by 4 gives 0 for the first four characters and 1 for the last four.
		return ordinal() / 4;
	}

	public boolean slim() {
		return this == ZOEY || this == ROCHELLE;
	}

	public static SurvivorCharacter byId(int id) {
		// Clamping maps, for example, -1 to BILL and 12 to ROCHELLE.
		return values()[Math.clamp(id, 0, 7)];
	}

	public static SurvivorCharacter byName(String name) {
		for (var character : values()) if (character.id().equalsIgnoreCase(name)) return character;
		return BILL;
	}
}
