/*
 * Maps entity ids in the anotherscape namespace to fixed boss tuning profiles built with
 * BossMechanics.profile and BossMechanics.attack. Each profile is a static final constant created
 * once when the class initializes. Each one combines two attack entries with profile-level
 * numbers, a string of uppercase words and a trailing int. profileFor is the single entry point:
 * it rejects keys from other namespaces, then a string switch on the path picks a constant, and
 * several paths can share one constant. The class itself has no mutable fields, so lookups need no
 * setup or call order beyond passing a key.
 */
package com.alsavia.anotherscape.generated;

import com.alsavia.anotherscape.entity.BossMechanics;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static constants and one static lookup, so callers go through profileFor and never
 * need an instance.
 */
public final class OsrsGeneratedBossMechanics {
    /**
     * Each profile takes a string id, a double, an int, two attack entries, a string and a
     * trailing int. Each attack entry takes a name of the form cache_boss_N followed by the same N
     * as an int, so 1465 here appears in the string and again as the second argument. The two
     * agree in every entry of this table. The same pair is reused freely across profiles: 1465
     * also appears in JAD, ZUK and KRIL_TSUTSAROTH.
     */
    private static final BossMechanics.Profile KING_BLACK_DRAGON = BossMechanics.profile("king_black_dragon", 3.0D, 4, BossMechanics.attack("cache_boss_1465", 1465, 8.0F, 36, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1040", 1040, 10.0F, 42, 1, 1.5D, 0.0D, "poison", 120, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * An empty string in an attack's eighth argument always comes with 0 in its ninth. A name such
     * as poison comes with a positive value, 160 in Vorkath's second entry. In each profile the
     * second attack carries the larger float and the larger int of the pair, here 12.0F and 46
     * against 10.0F and 32.
     */
    private static final BossMechanics.Profile VORKATH = BossMechanics.profile("vorkath", 2.5D, 6, BossMechanics.attack("cache_boss_1477", 1477, 10.0F, 32, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1483", 1483, 12.0F, 46, 1, 2.0D, 0.0D, "poison", 160, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    /**
     * The id string "jad" is not the lookup key; profileFor reaches this constant through the path
     * tztok_jad. Renaming either one does not change the other.
     */
    private static final BossMechanics.Profile JAD = BossMechanics.profile("jad", 2.0D, 4, BossMechanics.attack("cache_boss_1465", 1465, 14.0F, 40, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 18.0F, 54, 1, 2.5D, 1.2D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    /**
     * The profile-level double is 0.0D here, as it is for HUEYCOATL, both APMEKEN profiles, both
     * KEPHRI scarabs and both NYLOCAS profiles; every other profile uses a positive value.
     */
    private static final BossMechanics.Profile ZUK = BossMechanics.profile("zuk", 0.0D, 2, BossMechanics.attack("cache_boss_1465", 1465, 16.0F, 26, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 20.0F, 32, 2, 3.0D, 1.35D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * Both attack entries reuse the same 289 pair and differ only in their numbers and the
     * slowness name. This shows that two entries in one profile need not have distinct names.
     */
    private static final BossMechanics.Profile GENERAL_GRAARDOR = BossMechanics.profile("general_graardor", 5.0D, 3, BossMechanics.attack("cache_boss_289", 289, 7.0F, 40, 1, 0.0D, 0.65D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_289", 289, 11.0F, 50, 1, 2.0D, 1.25D, "slowness", 80, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * The second attack reuses the 2007 pair that JAD and ZUK also use. Nothing in this class
     * looks entries up by name, so such repeats are harmless here.
     */
    private static final BossMechanics.Profile COMMANDER_ZILYANA = BossMechanics.profile("commander_zilyana", 2.5D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 28, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 11.0F, 38, 2, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile KREE_ARRA = BossMechanics.profile("kree_arra", 2.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 30, 2, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_1665", 1665, 10.0F, 42, 1, 1.5D, 0.0D, "slowness", 100, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * DAGANNOTH_PRIME, DAGANNOTH_REX and DAGANNOTH_SUPREME are identical except for the uppercase
     * word in their attacks: MAGIC, MELEE and RANGED. A numeric change meant for all three has to
     * be made on each line.
     */
    private static final BossMechanics.Profile DAGANNOTH_PRIME = BossMechanics.profile("dagannoth_prime", 3.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1040", 1040, 11.0F, 46, 2, 0.0D, 0.0D, "poison", 100, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile DAGANNOTH_REX = BossMechanics.profile("dagannoth_rex", 3.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_1040", 1040, 11.0F, 46, 2, 0.0D, 0.0D, "poison", 100, 0, 0.0F, "MELEE", 0.0F), "", 1);
    private static final BossMechanics.Profile DAGANNOTH_SUPREME = BossMechanics.profile("dagannoth_supreme", 3.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_1040", 1040, 11.0F, 46, 2, 0.0D, 0.0D, "poison", 100, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile KRIL_TSUTSAROTH = BossMechanics.profile("kril_tsutsaroth", 3.5D, 5, BossMechanics.attack("cache_boss_1465", 1465, 9.0F, 34, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1465", 1465, 12.0F, 46, 1, 1.5D, 0.0D, "wither", 80, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * The profile string lists RANGED,MAGIC, while others such as VORKATH list MAGIC,RANGED. Both
     * orders occur and this class never parses the string. Two paths, the base queen and stage 2,
     * return this one constant.
     */
    private static final BossMechanics.Profile KALPHITE_QUEEN = BossMechanics.profile("kalphite_queen", 3.0D, 4, BossMechanics.attack("cache_boss_280", 280, 8.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_289", 289, 11.0F, 44, 1, 0.0D, 0.9D, "poison", 120, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 1);
    private static final BossMechanics.Profile CORPOREAL_BEAST = BossMechanics.profile("corporeal_beast", 4.0D, 5, BossMechanics.attack("cache_boss_3379", 3379, 10.0F, 38, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1999", 1999, 13.0F, 54, 1, 2.0D, 0.0D, "wither", 80, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile CERBERUS = BossMechanics.profile("cerberus", 2.5D, 4, BossMechanics.attack("cache_boss_1247", 1247, 8.0F, 30, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1247", 1247, 11.0F, 44, 3, 0.0D, 0.0D, "wither", 80, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    /**
     * The trailing int is 3 here. Only five profiles use a value other than 1: NEX and HUEYCOATL
     * use 2, this one and PHANTOM_MUSPAH use 3, and HUNLLEF uses 4. All four hydra phase paths
     * share this value because they share the constant.
     */
    private static final BossMechanics.Profile ALCHEMICAL_HYDRA = BossMechanics.profile("alchemical_hydra", 3.0D, 5, BossMechanics.attack("cache_boss_1662", 1662, 9.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1667", 1667, 12.0F, 46, 1, 2.0D, 0.0D, "poison", 120, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 3);
    private static final BossMechanics.Profile KRAKEN = BossMechanics.profile("kraken", 2.0D, 4, BossMechanics.attack("cache_boss_3513", 3513, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_3513", 3513, 11.0F, 44, 1, 2.0D, 0.0D, "blindness", 60, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * ZULRAH, ZULRAH_TANZANITE and ZULRAH_MAGMA share every number. They differ only in the
     * attacks' uppercase word (RANGED, MAGIC, MELEE) and in the profile string, which is non-empty
     * only for the tanzanite form.
     */
    private static final BossMechanics.Profile ZULRAH = BossMechanics.profile("zulrah", 2.0D, 4, BossMechanics.attack("cache_boss_1040", 1040, 8.0F, 28, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 11.0F, 40, 2, 0.0D, 0.0D, "wither", 60, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile ZULRAH_TANZANITE = BossMechanics.profile("zulrah_tanzanite", 2.0D, 4, BossMechanics.attack("cache_boss_1040", 1040, 8.0F, 28, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 11.0F, 40, 2, 0.0D, 0.0D, "wither", 60, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    private static final BossMechanics.Profile ZULRAH_MAGMA = BossMechanics.profile("zulrah_magma", 2.0D, 4, BossMechanics.attack("cache_boss_1040", 1040, 8.0F, 28, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 11.0F, 40, 2, 0.0D, 0.0D, "wither", 60, 0, 0.0F, "MELEE", 0.0F), "", 1);
    /**
     * Five unrelated paths map here (see the switch), and the id string abyssal_and_demonic
     * matches none of them. Tuning this line changes all five bosses at once.
     */
    private static final BossMechanics.Profile ABYSSAL_AND_DEMONIC = BossMechanics.profile("abyssal_and_demonic", 3.0D, 4, BossMechanics.attack("cache_boss_1999", 1999, 9.0F, 34, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1999", 1999, 12.0F, 46, 1, 2.0D, 0.0D, "wither", 100, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * The five paths that map here share one instance. The second attack repeats the poison name
     * from the first but with a longer 180 against 120.
     */
    private static final BossMechanics.Profile POISON_BOSSES = BossMechanics.profile("poison_bosses", 3.0D, 4, BossMechanics.attack("cache_boss_2356", 2356, 7.0F, 32, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2360", 2360, 10.0F, 44, 2, 2.0D, 0.0D, "poison", 180, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile NIGHTMARE = BossMechanics.profile("nightmare", 4.0D, 4, BossMechanics.attack("cache_boss_1999", 1999, 10.0F, 36, 1, 0.0D, 0.0D, "weakness", 120, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 13.0F, 50, 1, 2.5D, 0.0D, "wither", 80, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    /**
     * NEX and HUEYCOATL both end with a trailing int of 2, and their first attacks have the
     * largest first floats after JAD and ZUK.
     */
    private static final BossMechanics.Profile NEX = BossMechanics.profile("nex", 2.0D, 4, BossMechanics.attack("cache_boss_1997", 1997, 14.0F, 26, 1, 0.0D, 0.0D, "blindness", 80, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2004", 2004, 18.0F, 38, 1, 2.5D, 0.0D, "slowness", 120, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 2);
    private static final BossMechanics.Profile HUEYCOATL = BossMechanics.profile("hueycoatl", 0.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 13.0F, 32, 1, 0.0D, 0.0D, "weakness", 80, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2178", 2178, 17.0F, 46, 1, 2.5D, 0.8D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 2);
    /**
     * CHAMBERS_OLM and CHAMBERS_MAGIC are identical except that only the Olm profile has the
     * MAGIC,RANGED string.
     */
    private static final BossMechanics.Profile CHAMBERS_OLM = BossMechanics.profile("chambers_olm", 3.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 9.0F, 34, 1, 0.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1667", 1667, 12.0F, 46, 1, 2.0D, 0.75D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    private static final BossMechanics.Profile CHAMBERS_MAGIC = BossMechanics.profile("chambers_magic", 3.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 9.0F, 34, 1, 0.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1667", 1667, 12.0F, 46, 1, 2.0D, 0.75D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * TEKTON matches CHAMBERS_MAGIC in every number and string except the attacks' uppercase word,
     * MELEE instead of MAGIC.
     */
    private static final BossMechanics.Profile TEKTON = BossMechanics.profile("tekton", 3.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 9.0F, 34, 1, 0.0D, 0.0D, "slowness", 100, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_1667", 1667, 12.0F, 46, 1, 2.0D, 0.75D, "", 0, 0, 0.0F, "MELEE", 0.0F), "", 1);
    /**
     * Both attacks reuse the 3379 pair with empty names and 0 values. Together with the 0.0D
     * profile double, this gives one of the plainest profiles in the table; APMEKEN_MAGES follows
     * the same pattern with different pairs.
     */
    private static final BossMechanics.Profile APMEKEN_THROWER = BossMechanics.profile("apmeken_thrower", 0.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 6.0F, 36, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 44, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile APMEKEN_MAGES = BossMechanics.profile("apmeken_mages", 0.0D, 4, BossMechanics.attack("cache_boss_2004", 2004, 7.0F, 38, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1999", 1999, 9.0F, 46, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile TOMBS_OF_AMASCUT = BossMechanics.profile("tombs_of_amascut", 2.5D, 4, BossMechanics.attack("cache_boss_2176", 2176, 9.0F, 32, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2178", 2178, 12.0F, 44, 2, 0.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 1);
    private static final BossMechanics.Profile ZEBAK = BossMechanics.profile("zebak", 2.0D, 5, BossMechanics.attack("cache_boss_2178", 2178, 9.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2194", 2194, 12.0F, 46, 1, 2.0D, 0.0D, "slowness", 100, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * The two scarab profiles share the 2176 and 2178 pairs. Only the spitting variant names
     * poison in its second attack, and only the agile variant uses 2 in that attack's fifth
     * argument.
     */
    private static final BossMechanics.Profile KEPHRI_SPITTING_SCARAB = BossMechanics.profile("kephri_spitting_scarab", 0.0D, 4, BossMechanics.attack("cache_boss_2176", 2176, 6.0F, 36, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2178", 2178, 8.0F, 46, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile KEPHRI_AGILE_SCARAB = BossMechanics.profile("kephri_agile_scarab", 0.0D, 4, BossMechanics.attack("cache_boss_2176", 2176, 5.0F, 32, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2178", 2178, 7.0F, 42, 2, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile VARDORVIS = BossMechanics.profile("vardorvis", 3.0D, 4, BossMechanics.attack("cache_boss_2520", 2520, 9.0F, 32, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_2521", 2521, 12.0F, 44, 1, 2.0D, 0.0D, "wither", 80, 0, 0.0F, "MELEE", 0.0F), "", 1);
    private static final BossMechanics.Profile DUKE_SUCELLUS = BossMechanics.profile("duke_sucellus", 3.0D, 5, BossMechanics.attack("cache_boss_2434", 2434, 10.0F, 32, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2434", 2434, 13.0F, 46, 1, 2.0D, 0.0D, "slowness", 80, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile LEVIATHAN = BossMechanics.profile("leviathan", 2.0D, 5, BossMechanics.attack("cache_boss_2487", 2487, 10.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2489", 2489, 13.0F, 44, 1, 2.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 1);
    private static final BossMechanics.Profile WHISPERER = BossMechanics.profile("whisperer", 2.0D, 4, BossMechanics.attack("cache_boss_2444", 2444, 9.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2445", 2445, 12.0F, 42, 2, 0.0D, 0.0D, "wither", 100, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * The only profile whose attacks have a nonzero final float: 0.25F in the first entry and 1.0F
     * in the second. Its trailing int of 4 is the highest in the table.
     */
    private static final BossMechanics.Profile HUNLLEF = BossMechanics.profile("hunllef", 2.5D, 4, BossMechanics.attack("cache_boss_1707", 1707, 9.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.25F), BossMechanics.attack("cache_boss_1711", 1711, 12.0F, 42, 2, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 1.0F), "MAGIC,RANGED", 4);
    private static final BossMechanics.Profile PHANTOM_MUSPAH = BossMechanics.profile("phantom_muspah", 2.0D, 5, BossMechanics.attack("cache_boss_2327", 2327, 9.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2329", 2329, 12.0F, 44, 1, 2.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 3);
    private static final BossMechanics.Profile CALLISTO = BossMechanics.profile("callisto", 3.0D, 4, BossMechanics.attack("cache_boss_2350", 2350, 8.0F, 34, 1, 0.0D, 0.75D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2350", 2350, 11.0F, 46, 1, 2.0D, 1.25D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "RANGED,MAGIC", 1);
    private static final BossMechanics.Profile VENENATIS = BossMechanics.profile("venenatis", 3.0D, 4, BossMechanics.attack("cache_boss_2356", 2356, 8.0F, 32, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2360", 2360, 11.0F, 44, 1, 1.5D, 0.0D, "slowness", 100, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile VETION = BossMechanics.profile("vetion", 3.0D, 4, BossMechanics.attack("cache_boss_2337", 2337, 8.0F, 34, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2339", 2339, 11.0F, 46, 1, 2.0D, 0.0D, "wither", 80, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * Both Nylocas profiles have a 0.0D profile double and empty attack names. Each also serves a
     * _large path, so the large and small forms behave alike.
     */
    private static final BossMechanics.Profile NYLOCAS_TOXOBOLOS = BossMechanics.profile("nylocas_toxobolos", 0.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 6.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 9.0F, 44, 2, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile NYLOCAS_HAGIOS = BossMechanics.profile("nylocas_hagios", 0.0D, 4, BossMechanics.attack("cache_boss_2004", 2004, 6.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1999", 1999, 9.0F, 44, 1, 1.25D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * In the first attack, the argument after the 60 is 0, as that slot is in every entry of this
     * table. The float after it is 1.0F, a value shared only with the three moon profiles' second
     * attacks; all other entries use 0.0F there.
     */
    private static final BossMechanics.Profile THEATRE_OF_BLOOD = BossMechanics.profile("theatre_of_blood", 3.0D, 4, BossMechanics.attack("cache_boss_2000", 2000, 9.0F, 34, 1, 0.0D, 0.0D, "wither", 60, 0, 1.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 12.0F, 48, 1, 2.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), "MAGIC,RANGED", 1);
    private static final BossMechanics.Profile XARPUS = BossMechanics.profile("xarpus", 3.0D, 4, BossMechanics.attack("cache_boss_1040", 1040, 9.0F, 34, 1, 0.0D, 0.0D, "poison", 120, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2360", 2360, 12.0F, 48, 1, 1.5D, 0.0D, "poison", 180, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * BLOOD_MOON, BLUE_MOON and ECLIPSE_MOON differ only in their uppercase attack word: MELEE,
     * MAGIC and RANGED.
     */
    private static final BossMechanics.Profile BLOOD_MOON = BossMechanics.profile("blood_moon", 3.0D, 4, BossMechanics.attack("cache_boss_2004", 2004, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_2000", 2000, 11.0F, 44, 1, 0.0D, 0.0D, "wither", 60, 0, 1.0F, "MELEE", 0.0F), "", 1);
    private static final BossMechanics.Profile BLUE_MOON = BossMechanics.profile("blue_moon", 3.0D, 4, BossMechanics.attack("cache_boss_2004", 2004, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2000", 2000, 11.0F, 44, 1, 0.0D, 0.0D, "wither", 60, 0, 1.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile ECLIPSE_MOON = BossMechanics.profile("eclipse_moon", 3.0D, 4, BossMechanics.attack("cache_boss_2004", 2004, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_2000", 2000, 11.0F, 44, 1, 0.0D, 0.0D, "wither", 60, 0, 1.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile AMOXLIATL = BossMechanics.profile("amoxliatl", 3.0D, 4, BossMechanics.attack("cache_boss_2934", 2934, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 100, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2004", 2004, 11.0F, 44, 1, 2.0D, 0.0D, "slowness", 140, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * DAWN and DUSK differ only in the attacks' uppercase word, RANGED against MELEE.
     */
    private static final BossMechanics.Profile DAWN = BossMechanics.profile("dawn", 3.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 11.0F, 44, 2, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    private static final BossMechanics.Profile DUSK = BossMechanics.profile("dusk", 3.0D, 4, BossMechanics.attack("cache_boss_1665", 1665, 8.0F, 32, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_3379", 3379, 11.0F, 44, 2, 0.0D, 0.0D, "", 0, 0, 0.0F, "MELEE", 0.0F), "", 1);
    /**
     * GIANT_MOLE and CHOMPY_AND_SCURRIUS are the same except for MELEE against RANGED. Along with
     * GENERAL_GRAARDOR, they are the only profiles with 3 in the profile-level int.
     */
    private static final BossMechanics.Profile GIANT_MOLE = BossMechanics.profile("giant_mole", 4.0D, 3, BossMechanics.attack("cache_boss_289", 289, 6.0F, 38, 1, 0.0D, 0.5D, "", 0, 0, 0.0F, "MELEE", 0.0F), BossMechanics.attack("cache_boss_289", 289, 9.0F, 50, 1, 2.0D, 1.0D, "", 0, 0, 0.0F, "MELEE", 0.0F), "", 1);
    private static final BossMechanics.Profile CHOMPY_AND_SCURRIUS = BossMechanics.profile("chompy_and_scurrius", 4.0D, 3, BossMechanics.attack("cache_boss_289", 289, 6.0F, 38, 1, 0.0D, 0.5D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_289", 289, 9.0F, 50, 1, 2.0D, 1.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), "", 1);
    /**
     * Nine paths map to this one constant, the widest sharing in the table, so any edit reaches
     * every one of them.
     */
    private static final BossMechanics.Profile NEWER_BOSSES = BossMechanics.profile("newer_bosses", 3.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 8.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_1999", 1999, 11.0F, 46, 1, 1.5D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile MAD_ANGEL = BossMechanics.profile("mad_angel", 3.0D, 4, BossMechanics.attack("cache_boss_3379", 3379, 10.0F, 36, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2007", 2007, 14.0F, 50, 1, 2.5D, 0.8D, "", 0, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    /**
     * The two Barrows profiles have their own lines even though each serves a single path.
     * Changing one does not affect the other.
     */
    private static final BossMechanics.Profile BARROWS_AHRIM = BossMechanics.profile("barrows_ahrim", 2.5D, 4, BossMechanics.attack("cache_boss_3379", 3379, 7.0F, 34, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "MAGIC", 0.0F), BossMechanics.attack("cache_boss_2000", 2000, 9.0F, 44, 1, 0.0D, 0.0D, "weakness", 100, 0, 0.0F, "MAGIC", 0.0F), "", 1);
    private static final BossMechanics.Profile BARROWS_KARIL = BossMechanics.profile("barrows_karil", 2.5D, 4, BossMechanics.attack("cache_boss_289", 289, 7.0F, 30, 1, 0.0D, 0.0D, "", 0, 0, 0.0F, "RANGED", 0.0F), BossMechanics.attack("cache_boss_1665", 1665, 9.0F, 40, 1, 0.0D, 0.0D, "slowness", 80, 0, 0.0F, "RANGED", 0.0F), "", 1);

    /**
     * Private so the class cannot be instantiated; all access is static.
     */
    private OsrsGeneratedBossMechanics() {
    }

    /**
     * Returns the profile for an entity key, or null when the key is null, comes from another
     * namespace or has a path with no case. For example, anotherscape:alchemical_hydra_phase_3
     * passes the namespace test and reaches the hydra case, returning ALCHEMICAL_HYDRA.
     * minecraft:vorkath returns null at the namespace test even though vorkath has a case. The
     * result is the shared constant itself, so repeated calls for one path give the same instance.
     */
    @Nullable
    public static BossMechanics.Profile profileFor(ResourceLocation key) {
        // The null test runs first so getNamespace is never called on null. The literal sits on
        // the left of equals, and the comparison is exact and case-sensitive.
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return null;
        }
        // A string switch matches the whole path exactly by equals, so anotherscape:Vorkath or a
        // path with extra characters falls through to default. Arrow cases do not fall through,
        // and a case that lists several labels returns its one constant for each of them.
        return switch (key.getPath()) {
            case "king_black_dragon" -> KING_BLACK_DRAGON;
            case "vorkath" -> VORKATH;
            // The key path is tztok_jad while the constant's id string is jad; this switch is the
            // only link between them.
            case "tztok_jad" -> JAD;
            case "tzkal_zuk" -> ZUK;
            case "general_graardor" -> GENERAL_GRAARDOR;
            case "commander_zilyana" -> COMMANDER_ZILYANA;
            // The path is kreearra without an underscore, while the profile id is kree_arra.
            case "kreearra" -> KREE_ARRA;
            case "dagannoth_prime" -> DAGANNOTH_PRIME;
            case "dagannoth_rex" -> DAGANNOTH_REX;
            case "dagannoth_supreme" -> DAGANNOTH_SUPREME;
            case "kril_tsutsaroth" -> KRIL_TSUTSAROTH;
            // Both queen stages return the same instance, so they cannot be tuned apart without
            // adding a separate constant.
            case "kalphite_queen", "kalphite_queen_stage_2" -> KALPHITE_QUEEN;
            case "corporeal_beast" -> CORPOREAL_BEAST;
            case "cerberus" -> CERBERUS;
            // All four hydra paths resolve to one constant, so every phase gets identical numbers.
            case "alchemical_hydra", "alchemical_hydra_phase_2", "alchemical_hydra_phase_3", "alchemical_hydra_phase_4" -> ALCHEMICAL_HYDRA;
            case "kraken" -> KRAKEN;
            case "zulrah" -> ZULRAH;
            case "zulrah_tanzanite" -> ZULRAH_TANZANITE;
            case "zulrah_magma" -> ZULRAH_MAGMA;
            // Groups five unrelated paths under one shared profile; one more label is enough to
            // route another path here.
            case "abyssal_sire", "chaos_elemental", "skotizo", "yama", "sotetseg" -> ABYSSAL_AND_DEMONIC;
            case "scorpia", "hespori", "thermonuclear_smoke_devil", "araxxor", "sarachnis" -> POISON_BOSSES;
            case "nightmare" -> NIGHTMARE;
            case "nex" -> NEX;
            case "hueycoatl" -> HUEYCOATL;
            case "great_olm" -> CHAMBERS_OLM;
            case "vespula", "vasa_nistirio" -> CHAMBERS_MAGIC;
            case "tekton" -> TEKTON;
            case "baboon_thrower" -> APMEKEN_THROWER;
            case "baboon_mage", "baboon_shaman" -> APMEKEN_MAGES;
            // Seven raid paths share TOMBS_OF_AMASCUT. zebak and the scarab paths are kept out of
            // this list and have their own constants below.
            case "akkha", "kephri", "tumekens_warden", "elidinis_warden", "damaged_tumekens_warden", "baba", "muttadile" -> TOMBS_OF_AMASCUT;
            case "zebak" -> ZEBAK;
            case "spitting_scarab" -> KEPHRI_SPITTING_SCARAB;
            case "agile_scarab" -> KEPHRI_AGILE_SCARAB;
            case "vardorvis" -> VARDORVIS;
            case "duke_sucellus" -> DUKE_SUCELLUS;
            case "leviathan" -> LEVIATHAN;
            case "whisperer" -> WHISPERER;
            // The corrupted and normal Hunllef paths share one profile.
            case "corrupted_hunllef", "hunllef_normal_gauntlet" -> HUNLLEF;
            case "phantom_muspah" -> PHANTOM_MUSPAH;
            case "callisto" -> CALLISTO;
            case "venenatis" -> VENENATIS;
            case "vetion" -> VETION;
            case "nylocas_toxobolos", "nylocas_toxobolos_large" -> NYLOCAS_TOXOBOLOS;
            case "nylocas_hagios", "nylocas_hagios_large" -> NYLOCAS_HAGIOS;
            // Six paths, including the three verzik forms, share THEATRE_OF_BLOOD. xarpus and the
            // nylocas types map elsewhere.
            case "nylocas_vasilias", "verzik", "verzik_phase2", "verzik_phase3", "the_maiden_of_sugadinti", "pestilent_bloat" -> THEATRE_OF_BLOOD;
            case "xarpus", "xarpus_combat" -> XARPUS;
            case "blood_moon" -> BLOOD_MOON;
            case "blue_moon" -> BLUE_MOON;
            case "eclipse_moon" -> ECLIPSE_MOON;
            case "amoxliatl" -> AMOXLIATL;
            case "dawn" -> DAWN;
            case "dusk" -> DUSK;
            case "giant_mole" -> GIANT_MOLE;
            case "chompy_bird", "scurrius" -> CHOMPY_AND_SCURRIUS;
            // The nine paths here all get NEWER_BOSSES; this is the longest label list in the
            // switch.
            case "avatar_of_creation", "avatar_of_destruction", "brutus", "demonic_brutus", "doom_of_mokhaiotl", "maggot_king", "shellbane_gryphon", "sol_heredit", "zalcano" -> NEWER_BOSSES;
            case "mad_angel" -> MAD_ANGEL;
            case "ahrim_the_blighted" -> BARROWS_AHRIM;
            case "karil_the_tainted" -> BARROWS_KARIL;
            // An unknown path gives null, the same result as a foreign namespace or a null key, so
            // callers cannot tell these cases apart from the return value.
            default -> null;
        };
    }
}
