/*
 * Fixed table of three boat families, each holding its string id, five numeric object ids,
 * required level, deck size, hull health, utility slots, cannon mounts and sail speed; lookups by
 * string id or network ordinal fall back to RAFT.
 */
package com.alsavia.anotherscape.entity;

/** Sailing boat families with their object ids, level, size, health, capacity and speed. */
public enum SailingBoatKind {
	RAFT("raft", 59494, 59556,
			59530, 29473,
			60577, 1, 1.50F, 3.50F, 0.75F, 60, 1, 1, 0.55),
	SKIFF("skiff", 59501, 59578,
			59537, 29480,
			60603, 15, 2.50F, 5.50F, 0.85F, 150, 3, 2, 0.75),
	SLOOP("sloop", 59508, 59600,
			59544, 29498,
			60629, 50, 3.80F, 8.60F, 1.20F, 300, 5, 4, 0.85);

	/** Horizontal scale applied to every kind's width and length. */
	public static final float HORIZONTAL_SCALE = 1.25F;

	public final String id;
	public final int hullObject;
	public final int helmObject;
	public final int mastObject;
	public final int sailObject;
	public final int cargoObject;
	public final int level;
	public final int health;
	public final int utilitySlots;
	public final int cannonMounts;
	public final double sailSpeed;
	public final float width;
	public final float length;
	public final float deckHeight;

	/**
	 * Arguments arrive in a different order from the field declarations: level, width, length,
	 * deck height, then health, slots, mounts, speed; RAFT thus gets level 1, health 60, one slot
	 * and one mount.
	 */
	SailingBoatKind(String id, int hullObject, int helmObject, int mastObject, int sailObject,
			int cargoObject, int level, float width, float length, float deckHeight,
			int health, int utilitySlots, int cannonMounts, double sailSpeed) {
		this.id = id;
		this.hullObject = hullObject;
		this.helmObject = helmObject;
		this.mastObject = mastObject;
		this.sailObject = sailObject;
		this.cargoObject = cargoObject;
		this.level = level;
		// Only width and length are scaled: RAFT becomes 1.50 × 1.25 = 1.875 wide and 3.50 × 1.25
		// = 4.375 long, keeping deck height 0.75.
		this.width = width * HORIZONTAL_SCALE;
		this.length = length * HORIZONTAL_SCALE;
		this.deckHeight = deckHeight;
		this.health = health;
		this.utilitySlots = utilitySlots;
		this.cannonMounts = cannonMounts;
		this.sailSpeed = sailSpeed;
	}

	public static SailingBoatKind byId(String id) {
		// Matching is exact and case-sensitive; null or unknown ids fall through to RAFT.
		for (SailingBoatKind kind : values()) if (kind.id.equals(id)) return kind;
		return RAFT;
	}
	public static SailingBoatKind byNetworkId(int id) {
		// The network id is the ordinal, so reordering constants changes the mapping; negative or
		// out-of-range ids give RAFT.
		return id >= 0 && id < values().length ? values()[id] : RAFT;
	}
}
