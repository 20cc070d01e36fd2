/*
 * Maps item identifiers in the "anotherscape" namespace to fixed combat bonus profiles of fourteen
 * integers each, built once as static constants when the class loads. statsFor checks the
 * namespace, then switches on the path to pick one of those constants, and returns Stats.NONE for
 * null, foreign or unlisted identifiers. Most profiles are shared by every piece of a set, so
 * several paths return the very same instance. usesPerPieceStats applies the same namespace check
 * and answers true only for a fixed subset of the paths that statsFor knows. Nothing here is
 * mutable, so the two methods can be called in any order and from any thread.
 */
package com.alsavia.anotherscape.generated;

import net.minecraft.resources.ResourceLocation;

public final class OsrsGeneratedArmorBonusCatalog {
	/**
	 * Holds seven attack bonuses followed by seven defence bonuses, each group in the same order:
	 * stab, slash, crush, ranged, arrow, bolt, magic. Negative values are allowed and appear
	 * throughout as penalties, for example attackMagic of -28 in the bandos profile. Being a
	 * record, equals and hashCode compare all fourteen components, so two separately built
	 * profiles with equal numbers count as equal even though they are different objects.
	 */
	public record Stats(
		int attackStab,
		int attackSlash,
		int attackCrush,
		int attackRanged,
		int attackArrow,
		int attackBolt,
		int attackMagic,
		int defenceStab,
		int defenceSlash,
		int defenceCrush,
		int defenceRanged,
		int defenceArrow,
		int defenceBolt,
		int defenceMagic
	) {
		/**
		 * Returned by statsFor whenever nothing matches. Because record equality is by value, any
		 * profile whose fourteen values were all zero would also equal NONE; no profile below is
		 * all zero, so equals(NONE) currently tells a missing entry from a real one.
		 */
		public static final Stats NONE = new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Each profile is one shared instance that every switch case naming it returns, so changing a
	 * number here changes it for all those items at once. For example PROFILE_AHRIM serves the
	 * hood, robeskirt and robetop, and all three report attackMagic 30 and defenceMagic 28.
	 */
	private static final Stats PROFILE_ADAMANT_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 10, 11, 12, 0, 0, 0, 0);
	private static final Stats PROFILE_AHRIM = new Stats(-7, -7, -7, -11, -11, -11, 30, 18, 20, 15, 10, 11, 13, 28);
	private static final Stats PROFILE_ANCESTRAL = new Stats(-10, -10, -10, -16, -16, -16, 42, 24, 26, 20, 15, 16, 18, 34);
	private static final Stats PROFILE_ANGLER = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 0);
	private static final Stats PROFILE_ARMADYL = new Stats(-10, -10, -10, 10, 18, 30, -15, 38, 40, 35, 27, 40, 48, 18);
	private static final Stats PROFILE_BANDOS = new Stats(8, 14, 22, -15, -15, -15, -28, 62, 70, 74, 24, 21, 29, 8);
	private static final Stats PROFILE_BLACK_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 7, 8, 9, 0, 0, 0, 0);
	private static final Stats PROFILE_BLOOD_MOON = new Stats(10, 26, 12, -14, -14, -14, -25, 48, 54, 58, 20, 18, 24, 8);
	private static final Stats PROFILE_BLUE_MOON = new Stats(-6, -6, -6, -12, -12, -12, 24, 28, 30, 25, 17, 18, 20, 25);
	private static final Stats PROFILE_BOOTS_OF_BRIMSTONE = new Stats(1, 2, 2, 1, 1, 1, 1, 14, 16, 17, 8, 8, 9, 7);
	private static final Stats PROFILE_BRONZE_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 1, 2, 3, 0, 0, 0, 0);
	/**
	 * The corrupted profiles set ranged attack and defence but leave the arrow and bolt slots at
	 * zero, unlike most ranged-capable profiles above and below. Within each piece the tiers rise
	 * basic to attuned to perfected, e.g. body defenceStab goes 86, 102, 124.
	 */
	private static final Stats PROFILE_CORRUPTED_BODY_ATTUNED = new Stats(12, 12, 4, 12, 0, 0, 12, 102, 102, 102, 102, 0, 0, 102);
	private static final Stats PROFILE_CORRUPTED_BODY_BASIC = new Stats(8, 8, 3, 8, 0, 0, 8, 86, 86, 86, 86, 0, 0, 86);
	private static final Stats PROFILE_CORRUPTED_BODY_PERFECTED = new Stats(15, 16, 5, 16, 0, 0, 16, 124, 124, 124, 124, 0, 0, 124);
	private static final Stats PROFILE_CORRUPTED_HELM_ATTUNED = new Stats(6, 6, 2, 6, 0, 0, 6, 48, 48, 48, 48, 0, 0, 48);
	private static final Stats PROFILE_CORRUPTED_HELM_BASIC = new Stats(2, 2, 1, 2, 0, 0, 2, 28, 28, 28, 28, 0, 0, 28);
	private static final Stats PROFILE_CORRUPTED_HELM_PERFECTED = new Stats(10, 10, 3, 10, 0, 0, 10, 68, 68, 68, 68, 0, 0, 68);
	private static final Stats PROFILE_CORRUPTED_LEGS_ATTUNED = new Stats(10, 10, 3, 10, 0, 0, 10, 74, 74, 74, 74, 0, 0, 74);
	private static final Stats PROFILE_CORRUPTED_LEGS_BASIC = new Stats(6, 6, 2, 6, 0, 0, 6, 52, 52, 52, 52, 0, 0, 52);
	private static final Stats PROFILE_CORRUPTED_LEGS_PERFECTED = new Stats(14, 14, 4, 14, 0, 0, 14, 92, 92, 92, 92, 0, 0, 92);
	/**
	 * Here attackArrow (42) is far above attackRanged (10) and attackBolt (2), so code reading the
	 * per-ammunition slots gets a very different number than code reading the general ranged slot.
	 */
	private static final Stats PROFILE_CRYSTAL = new Stats(-8, -8, -8, 10, 42, 2, -14, 33, 36, 30, 22, 47, 34, 15);
	private static final Stats PROFILE_DAGONHAI = new Stats(-7, -7, -7, -12, -12, -12, 24, 17, 19, 14, 10, 11, 13, 23);
	private static final Stats PROFILE_DEVOUT_BOOTS = new Stats(0, 0, 0, 0, 0, 0, 0, 8, 9, 9, 5, 5, 6, 7);
	private static final Stats PROFILE_DHAROK = new Stats(8, 28, 14, -16, -16, -16, -28, 62, 70, 74, 24, 21, 29, 8);
	private static final Stats PROFILE_DRAGON_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 16, 17, 18, 0, 0, 0, 0);
	private static final Stats PROFILE_DRAGON_CHAINBODY = new Stats(0, 0, 0, 0, 0, 0, -15, 81, 93, 98, 82, 0, 0, -3);
	private static final Stats PROFILE_DRAGON_FULL_HELM = new Stats(0, 0, 0, -3, 0, 0, -6, 45, 48, 41, 46, 0, 0, -1);
	private static final Stats PROFILE_DRAGON_MED_HELM = new Stats(0, 0, 0, 0, 0, 0, -3, 33, 35, 32, 34, 0, 0, -1);
	private static final Stats PROFILE_DRAGON_PLATEBODY = new Stats(0, 0, 0, -15, 0, 0, -30, 109, 107, 97, 106, 0, 0, -6);
	private static final Stats PROFILE_DRAGON_PLATELEGS = new Stats(0, 0, 0, -11, 0, 0, -21, 68, 66, 63, 65, 0, 0, -4);
	/**
	 * Holds the same fourteen values as PROFILE_MYSTIC, so the two compare equal by record
	 * equality while remaining distinct objects; editing one does not change the other.
	 */
	private static final Stats PROFILE_DUSK_MYSTIC = new Stats(-6, -6, -6, -10, -10, -10, 18, 14, 16, 12, 8, 9, 10, 18);
	private static final Stats PROFILE_ECHO_BOOTS = new Stats(0, 0, 3, -3, -3, -3, -5, 24, 27, 30, 10, 9, 12, 3);
	private static final Stats PROFILE_ECLIPSE_MOON = new Stats(-5, -5, -5, 8, 26, 10, -10, 25, 28, 23, 18, 34, 26, 14);
	private static final Stats PROFILE_FARMER = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 0);
	private static final Stats PROFILE_FORESTRY = new Stats(0, 0, 0, 0, 0, 0, 0, 5, 5, 5, 3, 2, 2, 0);
	/**
	 * The plain, brimhaven and hallowed graceful profiles differ by one point in each nonzero
	 * slot: 3, 3, 3, 3, 2, 2 here against 4, 4, 4, 4, 3, 3 for the two variants, which themselves
	 * carry equal values.
	 */
	private static final Stats PROFILE_GRACEFUL = new Stats(0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 2, 2, 0);
	private static final Stats PROFILE_GRACEFUL_BRIMHAVEN = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 3, 3, 0);
	private static final Stats PROFILE_GRACEFUL_HALLOWED = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 3, 3, 0);
	private static final Stats PROFILE_GUARDIAN_BOOTS = new Stats(0, 0, 2, -3, -3, -3, -5, 28, 32, 36, 11, 10, 13, 3);
	private static final Stats PROFILE_GUTHAN = new Stats(25, 8, 13, -16, -16, -16, -28, 62, 68, 72, 23, 20, 28, 9);
	private static final Stats PROFILE_HELM_OF_NEITIZNOT = new Stats(0, 0, 0, 0, 0, 0, 0, 31, 29, 34, 30, 0, 0, 3);
	private static final Stats PROFILE_HUEYCOATL_HIDE = new Stats(-5, -5, -5, 5, 8, 24, -8, 28, 30, 26, 16, 22, 32, 8);
	private static final Stats PROFILE_INFINITY = new Stats(-8, -8, -8, -14, -14, -14, 30, 20, 22, 17, 12, 13, 15, 27);
	private static final Stats PROFILE_INQUISITOR = new Stats(8, 12, 34, -16, -16, -16, -30, 58, 64, 68, 24, 22, 28, 8);
	private static final Stats PROFILE_IRON_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 2, 3, 4, 0, 0, 0, 0);
	private static final Stats PROFILE_JUSTICIAR = new Stats(-4, -4, -2, -24, -24, -24, -38, 112, 124, 132, 46, 42, 54, 18);
	private static final Stats PROFILE_KARIL = new Stats(-8, -8, -8, 11, 12, 31, -12, 34, 37, 31, 25, 34, 43, 17);
	private static final Stats PROFILE_MASORI = new Stats(-12, -12, -12, 13, 34, 16, -18, 45, 48, 42, 30, 58, 48, 20);
	private static final Stats PROFILE_MITHRIL_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 8, 9, 10, 0, 0, 0, 0);
	private static final Stats PROFILE_MYSTIC = new Stats(-6, -6, -6, -10, -10, -10, 18, 14, 16, 12, 8, 9, 10, 18);
	private static final Stats PROFILE_NEITIZNOT_FACEGUARD = new Stats(0, 0, 0, 0, 0, 0, 0, 36, 34, 38, 34, 0, 0, 3);
	private static final Stats PROFILE_PRIMORDIAL_BOOTS = new Stats(2, 3, 5, -3, -3, -3, -5, 22, 24, 27, 8, 7, 9, 2);
	private static final Stats PROFILE_PROSPECTOR = new Stats(0, 0, 0, 0, 0, 0, 0, 5, 5, 5, 3, 2, 2, 0);
	/**
	 * The four eye profiles carry identical numbers but are separate instances, so == between them
	 * is false while equals is true; each colour can be retuned without touching the others.
	 */
	private static final Stats PROFILE_RAIMENTS_OF_THE_EYE = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 4);
	private static final Stats PROFILE_RAIMENTS_OF_THE_EYE_BLUE = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 4);
	private static final Stats PROFILE_RAIMENTS_OF_THE_EYE_GREEN = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 4);
	private static final Stats PROFILE_RAIMENTS_OF_THE_EYE_RED = new Stats(0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 3, 2, 2, 4);
	private static final Stats PROFILE_RANGER_BOOTS = new Stats(0, 0, 0, 2, 5, 3, -2, 1, 1, 1, 1, 2, 1, 1);
	private static final Stats PROFILE_RUNE_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 12, 13, 14, 0, 0, 0, 0);
	private static final Stats PROFILE_SANGUINE_TORVA = new Stats(18, 26, 18, -20, -20, -20, -44, 90, 102, 108, 38, 34, 46, 16);
	private static final Stats PROFILE_SERPENTINE_HELM = new Stats(3, 4, 5, -5, -5, -5, -8, 30, 34, 36, 12, 10, 14, 4);
	private static final Stats PROFILE_SLAYER_HELMET_I = new Stats(4, 4, 4, 4, 4, 4, 4, 28, 30, 27, 18, 18, 20, 16);
	private static final Stats PROFILE_STEEL_BOOTS = new Stats(0, 0, 0, -1, 0, 0, -3, 5, 6, 7, 0, 0, 0, 0);
	private static final Stats PROFILE_THIRD_AGE_DRUIDIC = new Stats(-8, -8, -8, -14, -14, -14, 36, 22, 24, 18, 14, 14, 16, 30);
	private static final Stats PROFILE_TORAG = new Stats(7, 10, 27, -16, -16, -16, -28, 68, 74, 80, 25, 22, 31, 7);
	private static final Stats PROFILE_TORVA = new Stats(14, 20, 14, -18, -18, -18, -40, 76, 86, 92, 32, 28, 38, 10);
	/**
	 * Unlike every other profile, all three ranged-type defence slots (ranged, arrow, bolt) hold
	 * the same 40 as the melee defences, and the three ranged attacks are all 12.
	 */
	private static final Stats PROFILE_V_S_HELM = new Stats(0, 0, 0, 12, 12, 12, 8, 40, 40, 40, 40, 40, 40, 10);
	private static final Stats PROFILE_VERAC = new Stats(15, 12, 24, -14, -14, -14, -24, 54, 59, 63, 23, 20, 28, 13);
	private static final Stats PROFILE_VIRTUS = new Stats(-9, -9, -9, -15, -15, -15, 34, 22, 24, 19, 13, 14, 16, 30);

	/**
	 * The private constructor blocks instantiation; all behaviour is through the static methods.
	 */
	private OsrsGeneratedArmorBonusCatalog() {
	}

	/**
	 * Never returns null: each branch yields either a profile constant or Stats.NONE. Trace:
	 * "anotherscape:karils_coif" passes the namespace check and selects PROFILE_KARIL, giving
	 * attackBolt 31; "minecraft:karils_coif" fails the check and gets NONE;
	 * "anotherscape:karils_gloves" passes but hits the default and also gets NONE.
	 */
	public static Stats statsFor(ResourceLocation itemId) {
		// The null test comes first so that getNamespace is never called on a null identifier;
		// putting the literal on the left of equals keeps the comparison from failing if the
		// namespace itself were null.
		if (itemId == null || !"anotherscape".equals(itemId.getNamespace())) {
			return Stats.NONE;
		}

		// A string switch matches the path exactly and case-sensitively, so "Dragon_boots" or
		// "dragon_boots " fall through to the default rather than to the dragon boots profile.
		return switch (itemId.getPath()) {
			case "adamant_boots" -> PROFILE_ADAMANT_BOOTS;
			case "ahrims_hood" -> PROFILE_AHRIM;
			case "ahrims_robeskirt" -> PROFILE_AHRIM;
			case "ahrims_robetop" -> PROFILE_AHRIM;
			case "ancestral_hat" -> PROFILE_ANCESTRAL;
			case "ancestral_robe_bottom" -> PROFILE_ANCESTRAL;
			case "ancestral_robe_top" -> PROFILE_ANCESTRAL;
			case "angler_boots" -> PROFILE_ANGLER;
			case "angler_hat" -> PROFILE_ANGLER;
			case "angler_top" -> PROFILE_ANGLER;
			case "angler_waders" -> PROFILE_ANGLER;
			case "armadyl_chainskirt" -> PROFILE_ARMADYL;
			case "armadyl_chestplate" -> PROFILE_ARMADYL;
			case "armadyl_helmet" -> PROFILE_ARMADYL;
			// Returns the same instance as the three torva pieces, so any edit to PROFILE_TORVA
			// also changes these boots.
			case "avernic_treads" -> PROFILE_TORVA;
			case "bandos_boots" -> PROFILE_BANDOS;
			case "bandos_chestplate" -> PROFILE_BANDOS;
			case "bandos_tassets" -> PROFILE_BANDOS;
			case "black_boots" -> PROFILE_BLACK_BOOTS;
			case "blood_moon_chestplate" -> PROFILE_BLOOD_MOON;
			case "blood_moon_helm" -> PROFILE_BLOOD_MOON;
			case "blood_moon_tassets" -> PROFILE_BLOOD_MOON;
			case "blue_moon_chestplate" -> PROFILE_BLUE_MOON;
			case "blue_moon_helm" -> PROFILE_BLUE_MOON;
			case "blue_moon_tassets" -> PROFILE_BLUE_MOON;
			case "boots_of_brimstone" -> PROFILE_BOOTS_OF_BRIMSTONE;
			// Each eye colour routes to its own profile constant, and the hat, robe top, robe
			// bottoms and boots of one colour share that constant.
			case "boots_of_the_eye" -> PROFILE_RAIMENTS_OF_THE_EYE;
			case "boots_of_the_eye_blue" -> PROFILE_RAIMENTS_OF_THE_EYE_BLUE;
			case "boots_of_the_eye_green" -> PROFILE_RAIMENTS_OF_THE_EYE_GREEN;
			case "boots_of_the_eye_red" -> PROFILE_RAIMENTS_OF_THE_EYE_RED;
			case "bronze_boots" -> PROFILE_BRONZE_BOOTS;
			case "corrupted_body_attuned" -> PROFILE_CORRUPTED_BODY_ATTUNED;
			case "corrupted_body_basic" -> PROFILE_CORRUPTED_BODY_BASIC;
			case "corrupted_body_perfected" -> PROFILE_CORRUPTED_BODY_PERFECTED;
			case "corrupted_helm_attuned" -> PROFILE_CORRUPTED_HELM_ATTUNED;
			case "corrupted_helm_basic" -> PROFILE_CORRUPTED_HELM_BASIC;
			case "corrupted_helm_perfected" -> PROFILE_CORRUPTED_HELM_PERFECTED;
			case "corrupted_legs_attuned" -> PROFILE_CORRUPTED_LEGS_ATTUNED;
			case "corrupted_legs_basic" -> PROFILE_CORRUPTED_LEGS_BASIC;
			case "corrupted_legs_perfected" -> PROFILE_CORRUPTED_LEGS_PERFECTED;
			case "crystal_body" -> PROFILE_CRYSTAL;
			case "crystal_helm" -> PROFILE_CRYSTAL;
			case "crystal_legs" -> PROFILE_CRYSTAL;
			case "dagonhai_hat" -> PROFILE_DAGONHAI;
			case "dagonhai_robe_bottom" -> PROFILE_DAGONHAI;
			case "dagonhai_robe_top" -> PROFILE_DAGONHAI;
			case "devout_boots" -> PROFILE_DEVOUT_BOOTS;
			case "dharoks_helm" -> PROFILE_DHAROK;
			case "dharoks_platebody" -> PROFILE_DHAROK;
			case "dharoks_platelegs" -> PROFILE_DHAROK;
			case "dragon_boots" -> PROFILE_DRAGON_BOOTS;
			// The _g variants map to the same profile as their base items, here and for the
			// chainbody, full helm, platebody and platelegs, so the pairs always report identical
			// bonuses.
			case "dragon_boots_g" -> PROFILE_DRAGON_BOOTS;
			case "dragon_chainbody" -> PROFILE_DRAGON_CHAINBODY;
			case "dragon_chainbody_g" -> PROFILE_DRAGON_CHAINBODY;
			case "dragon_full_helm" -> PROFILE_DRAGON_FULL_HELM;
			case "dragon_full_helm_g" -> PROFILE_DRAGON_FULL_HELM;
			case "dragon_med_helm" -> PROFILE_DRAGON_MED_HELM;
			case "dragon_platebody" -> PROFILE_DRAGON_PLATEBODY;
			case "dragon_platebody_g" -> PROFILE_DRAGON_PLATEBODY;
			case "dragon_platelegs" -> PROFILE_DRAGON_PLATELEGS;
			case "dragon_platelegs_g" -> PROFILE_DRAGON_PLATELEGS;
			case "dusk_mystic_boots" -> PROFILE_DUSK_MYSTIC;
			case "dusk_mystic_hat" -> PROFILE_DUSK_MYSTIC;
			case "dusk_mystic_robe_bottom" -> PROFILE_DUSK_MYSTIC;
			case "dusk_mystic_robe_top" -> PROFILE_DUSK_MYSTIC;
			case "echo_boots" -> PROFILE_ECHO_BOOTS;
			case "eclipse_moon_chestplate" -> PROFILE_ECLIPSE_MOON;
			case "eclipse_moon_helm" -> PROFILE_ECLIPSE_MOON;
			case "eclipse_moon_tassets" -> PROFILE_ECLIPSE_MOON;
			// Shares PROFILE_ANCESTRAL with the hat and robes, so these boots report the same 42
			// magic attack as each of those pieces.
			case "eternal_boots" -> PROFILE_ANCESTRAL;
			case "farmers_boots" -> PROFILE_FARMER;
			case "farmers_boro_trousers" -> PROFILE_FARMER;
			case "farmers_jacket" -> PROFILE_FARMER;
			case "farmers_strawhat" -> PROFILE_FARMER;
			case "forestry_boots" -> PROFILE_FORESTRY;
			case "forestry_hat" -> PROFILE_FORESTRY;
			case "forestry_legs" -> PROFILE_FORESTRY;
			case "forestry_top" -> PROFILE_FORESTRY;
			case "graceful_boots" -> PROFILE_GRACEFUL;
			case "graceful_brimhaven_boots" -> PROFILE_GRACEFUL_BRIMHAVEN;
			case "graceful_brimhaven_hood" -> PROFILE_GRACEFUL_BRIMHAVEN;
			case "graceful_brimhaven_legs" -> PROFILE_GRACEFUL_BRIMHAVEN;
			case "graceful_brimhaven_top" -> PROFILE_GRACEFUL_BRIMHAVEN;
			case "graceful_hallowed_boots" -> PROFILE_GRACEFUL_HALLOWED;
			case "graceful_hallowed_hood" -> PROFILE_GRACEFUL_HALLOWED;
			case "graceful_hallowed_legs" -> PROFILE_GRACEFUL_HALLOWED;
			case "graceful_hallowed_top" -> PROFILE_GRACEFUL_HALLOWED;
			case "graceful_hood" -> PROFILE_GRACEFUL;
			case "graceful_legs" -> PROFILE_GRACEFUL;
			case "graceful_top" -> PROFILE_GRACEFUL;
			case "guardian_boots" -> PROFILE_GUARDIAN_BOOTS;
			case "guthans_chainskirt" -> PROFILE_GUTHAN;
			case "guthans_helm" -> PROFILE_GUTHAN;
			case "guthans_platebody" -> PROFILE_GUTHAN;
			case "hat_of_the_eye" -> PROFILE_RAIMENTS_OF_THE_EYE;
			case "hat_of_the_eye_blue" -> PROFILE_RAIMENTS_OF_THE_EYE_BLUE;
			case "hat_of_the_eye_green" -> PROFILE_RAIMENTS_OF_THE_EYE_GREEN;
			case "hat_of_the_eye_red" -> PROFILE_RAIMENTS_OF_THE_EYE_RED;
			case "helm_of_neitiznot" -> PROFILE_HELM_OF_NEITIZNOT;
			case "hueycoatl_hide_body" -> PROFILE_HUEYCOATL_HIDE;
			case "hueycoatl_hide_chaps" -> PROFILE_HUEYCOATL_HIDE;
			case "hueycoatl_hide_coif" -> PROFILE_HUEYCOATL_HIDE;
			case "infinity_boots" -> PROFILE_INFINITY;
			case "infinity_bottoms" -> PROFILE_INFINITY;
			case "infinity_hat" -> PROFILE_INFINITY;
			case "infinity_top" -> PROFILE_INFINITY;
			case "inquisitors_great_helm" -> PROFILE_INQUISITOR;
			case "inquisitors_hauberk" -> PROFILE_INQUISITOR;
			case "inquisitors_platelegs" -> PROFILE_INQUISITOR;
			case "iron_boots" -> PROFILE_IRON_BOOTS;
			case "justiciar_chestguard" -> PROFILE_JUSTICIAR;
			case "justiciar_faceguard" -> PROFILE_JUSTICIAR;
			case "justiciar_legguards" -> PROFILE_JUSTICIAR;
			case "karils_coif" -> PROFILE_KARIL;
			case "karils_leatherskirt" -> PROFILE_KARIL;
			case "karils_leathertop" -> PROFILE_KARIL;
			case "masori_body" -> PROFILE_MASORI;
			case "masori_chaps" -> PROFILE_MASORI;
			case "masori_mask" -> PROFILE_MASORI;
			case "mithril_boots" -> PROFILE_MITHRIL_BOOTS;
			case "mystic_boots" -> PROFILE_MYSTIC;
			case "mystic_hat" -> PROFILE_MYSTIC;
			case "mystic_robe_bottom" -> PROFILE_MYSTIC;
			case "mystic_robe_top" -> PROFILE_MYSTIC;
			case "neitiznot_faceguard" -> PROFILE_NEITIZNOT_FACEGUARD;
			// Shares PROFILE_MASORI with the mask, body and chaps, so these boots report the same
			// fourteen values as each of those pieces.
			case "pegasian_boots" -> PROFILE_MASORI;
			case "primordial_boots" -> PROFILE_PRIMORDIAL_BOOTS;
			case "prospector_boots" -> PROFILE_PROSPECTOR;
			case "prospector_helmet" -> PROFILE_PROSPECTOR;
			case "prospector_jacket" -> PROFILE_PROSPECTOR;
			case "prospector_legs" -> PROFILE_PROSPECTOR;
			case "ranger_boots" -> PROFILE_RANGER_BOOTS;
			case "robe_bottoms_of_the_eye" -> PROFILE_RAIMENTS_OF_THE_EYE;
			case "robe_bottoms_of_the_eye_blue" -> PROFILE_RAIMENTS_OF_THE_EYE_BLUE;
			case "robe_bottoms_of_the_eye_green" -> PROFILE_RAIMENTS_OF_THE_EYE_GREEN;
			case "robe_bottoms_of_the_eye_red" -> PROFILE_RAIMENTS_OF_THE_EYE_RED;
			case "robe_top_of_the_eye" -> PROFILE_RAIMENTS_OF_THE_EYE;
			case "robe_top_of_the_eye_blue" -> PROFILE_RAIMENTS_OF_THE_EYE_BLUE;
			case "robe_top_of_the_eye_green" -> PROFILE_RAIMENTS_OF_THE_EYE_GREEN;
			case "robe_top_of_the_eye_red" -> PROFILE_RAIMENTS_OF_THE_EYE_RED;
			case "rune_boots" -> PROFILE_RUNE_BOOTS;
			case "sanguine_torva_full_helm" -> PROFILE_SANGUINE_TORVA;
			case "sanguine_torva_platebody" -> PROFILE_SANGUINE_TORVA;
			case "sanguine_torva_platelegs" -> PROFILE_SANGUINE_TORVA;
			case "serpentine_helm" -> PROFILE_SERPENTINE_HELM;
			case "slayer_helmet_i" -> PROFILE_SLAYER_HELMET_I;
			case "steel_boots" -> PROFILE_STEEL_BOOTS;
			case "third_age_druidic_robe_bottom" -> PROFILE_THIRD_AGE_DRUIDIC;
			case "third_age_druidic_robe_top" -> PROFILE_THIRD_AGE_DRUIDIC;
			case "torags_helm" -> PROFILE_TORAG;
			case "torags_platebody" -> PROFILE_TORAG;
			case "torags_platelegs" -> PROFILE_TORAG;
			case "torva_full_helm" -> PROFILE_TORVA;
			case "torva_platebody" -> PROFILE_TORVA;
			case "torva_platelegs" -> PROFILE_TORVA;
			case "v_s_helm" -> PROFILE_V_S_HELM;
			case "veracs_brassard" -> PROFILE_VERAC;
			case "veracs_helm" -> PROFILE_VERAC;
			case "veracs_platelegs" -> PROFILE_VERAC;
			case "virtus_mask" -> PROFILE_VIRTUS;
			case "virtus_robe_bottom" -> PROFILE_VIRTUS;
			case "virtus_robe_top" -> PROFILE_VIRTUS;
			// Any path in the namespace that is not listed lands here, so adding an item means
			// adding a case; without one the item silently gets all-zero bonuses.
			default -> Stats.NONE;
		};
	}

	/**
	 * Returns true for 28 exact paths, every one of which also has its own case in statsFor; it
	 * returns false for null, for other namespaces and for every other path, including items
	 * statsFor does map such as boots_of_brimstone or helm_of_neitiznot. The two switches are
	 * independent, so adding an item to one does not add it to the other.
	 */
	public static boolean usesPerPieceStats(ResourceLocation itemId) {
		// Uses the same null-first, namespace-first gate as statsFor, so a foreign "dragon_boots"
		// is false here just as it gets NONE there.
		if (itemId == null || !"anotherscape".equals(itemId.getNamespace())) {
			return false;
		}

		return switch (itemId.getPath()) {
			case "adamant_boots" -> true;
			case "black_boots" -> true;
			case "bronze_boots" -> true;
			case "corrupted_body_attuned" -> true;
			case "corrupted_body_basic" -> true;
			case "corrupted_body_perfected" -> true;
			case "corrupted_helm_attuned" -> true;
			case "corrupted_helm_basic" -> true;
			case "corrupted_helm_perfected" -> true;
			case "corrupted_legs_attuned" -> true;
			case "corrupted_legs_basic" -> true;
			case "corrupted_legs_perfected" -> true;
			// Both dragon boots paths are listed, matching the way statsFor gives the base and _g
			// item one shared profile; the other _g pairs below follow the same pattern.
			case "dragon_boots" -> true;
			case "dragon_boots_g" -> true;
			case "dragon_chainbody" -> true;
			case "dragon_chainbody_g" -> true;
			case "dragon_full_helm" -> true;
			case "dragon_full_helm_g" -> true;
			case "dragon_med_helm" -> true;
			case "dragon_platebody" -> true;
			case "dragon_platebody_g" -> true;
			case "dragon_platelegs" -> true;
			case "dragon_platelegs_g" -> true;
			case "iron_boots" -> true;
			case "mithril_boots" -> true;
			case "ranger_boots" -> true;
			case "rune_boots" -> true;
			case "steel_boots" -> true;
			// Unlisted paths, including every set piece that shares a profile with its set, end up
			// false here.
			default -> false;
		};
	}
}
