/*
 * Maps map objects to resource identifier strings. fromObject first recognises five fixed
 * encounter IDs. Otherwise the object ID must appear in supportedObjectKind, which falls back to
 * the generic tree table in treeKind, so an ID outside both tables is never classified, whatever
 * its name. When the name is specific, fromObjectName must map it to the same identifier the ID
 * table gives, or the result is empty.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;
import java.util.Optional;

/** Converts cache names and object IDs into repository resource identifiers. */
public final class OsrsResourceClassifier {
    private OsrsResourceClassifier() {
    }

    /** Classifies an object by encounter ID, then by supported cache ID, confirmed by its name when specific. */
    public static Optional<String> fromObject(final int objectId, final String objectName) {
        // Encounter IDs skip both the support table and the name check, so their names are never
        // read.
        final String encounter = switch (objectId) {
            case 35967 -> "CORRUPT_DEPOSIT";
            case 35969 -> "CORRUPT_PHREN_ROOTS";
            case 35971 -> "CORRUPT_FISHING_SPOT";
            case 35973 -> "CORRUPT_GRYM_ROOT";
            case 35975 -> "CORRUPT_LINUM_TIRINUM";
            default -> null;
        };
        if (encounter != null) return Optional.of(encounter);

        // Only objects with a known cache ID are classified.
        final Optional<String> supported = supportedObjectKind(objectId);
        // For example, an object named "Tin rocks" with an unlisted ID yields empty even though
        // its name is recognised.
        if (supported.isEmpty()) return Optional.empty();

        // A null name counts as empty. Trimming and lower-casing with Locale.ROOT keep the match
        // independent of the server's default locale.
        final String normalizedName = objectName == null ? "" : objectName.strip().toLowerCase(Locale.ROOT);
        // Generic names carry no information, so the ID table's answer is used unchanged. These
        // are empty, "null", "rock", "rocks", "cache object", or "cache object " followed by this
        // ID. For example, ID 10080 named "Rocks" gives TIN.
        if (normalizedName.isEmpty() || normalizedName.equals("null") || normalizedName.equals("rock")
                || normalizedName.equals("rocks") || normalizedName.equals("cache object")
                || normalizedName.equals("cache object " + objectId)) {
            return supported;
        }
        // Otherwise the name must agree with the ID. ID 10080 named "Tin rocks" gives TIN. Named
        // "Copper rocks", the name gives COPPER, which the filter rejects, so the result is empty.
        // An unrecognised name such as "Painting" also gives empty.
        return fromObjectName(objectName).filter(supported.get()::equals);
    }

    /** Maps an OSRS object name to its resource identifier. */
    public static Optional<String> fromObjectName(final String objectName) {
        // A null name is unclassified rather than causing an exception.
        if (objectName == null) {
            return Optional.empty();
        }
        // Matching is exact after trimming and lower-casing, so " Oak Tree " matches but "oak tree
        // stump" does not. Unmatched names reach the null default and become empty through
        // ofNullable.
        return Optional.ofNullable(switch (objectName.strip().toLowerCase(Locale.ROOT)) {
            // Many tree variants share the generic TREE identifier.
            case "tree", "dead tree", "evergreen tree", "jungle tree", "dying tree",
                    "windswept tree", "dream tree", "darkwood tree", "bloodwood tree",
                    "engorged bloodwood tree", "orange tree" -> "TREE";
            case "burnt tree", "a burnt tree" -> "BURNT_TREE";
            case "achey tree" -> "ACHEY";
            case "scrapey tree" -> "SCRAPEY";
            case "oak", "oak tree" -> "OAK";
            case "willow", "willow tree" -> "WILLOW";
            case "teak", "teak tree" -> "TEAK";
            case "jatoba", "jatoba tree" -> "JATOBA";
            case "mature juniper tree" -> "JUNIPER";
            case "maple", "maple tree" -> "MAPLE";
            case "hollow tree" -> "BARK";
            case "mahogany", "mahogany tree" -> "MAHOGANY";
            case "arctic pine", "arctic pine tree" -> "ARCTIC_PINE";
            case "yew", "yew tree" -> "YEW";
            case "blisterwood", "blisterwood tree" -> "BLISTERWOOD";
            case "camphor", "camphor tree" -> "CAMPHOR";
            case "magic tree" -> "MAGIC";
            case "ironwood", "ironwood tree" -> "IRONWOOD";
            case "redwood", "redwood tree" -> "REDWOOD";
            case "rosewood", "rosewood tree" -> "ROSEWOOD";
            case "dramen tree" -> "DRAMEN";
            case "bruma roots" -> "BRUMA_ROOT";
            case "guardian remains", "large guardian remains", "huge guardian remains" -> "GUARDIAN_REMAINS";
            case "rune essence" -> "RUNE_ESSENCE";
            case "pure essence" -> "PURE_ESSENCE";
            case "dense runestone" -> "DENSE_ESSENCE";
            case "clay rocks", "soft clay rocks", "clay ore vein" -> "CLAY";
            case "copper rocks", "copper ore vein" -> "COPPER";
            case "tin rocks", "tin ore vein" -> "TIN";
            case "blurite rocks" -> "BLURITE";
            case "limestone rock", "limestone rocks" -> "LIMESTONE";
            case "iron rocks", "iron ore vein" -> "IRON";
            case "silver rocks", "silver ore vein" -> "SILVER";
            case "volcanic ash" -> "VOLCANIC_ASH";
            case "lead rocks", "lead ore vein" -> "LEAD";
            case "coal rocks", "coal ore vein" -> "COAL";
            // The bare name "ore vein" maps to PAY_DIRT, while names with a metal prefix map to
            // that metal.
            case "pay-dirt", "pay dirt", "ore vein" -> "PAY_DIRT";
            case "sandstone rocks" -> "SANDSTONE";
            case "gold rocks", "gold vein", "gold ore vein" -> "GOLD";
            case "gem rock", "gem rocks" -> "GEM_ROCK";
            case "granite rocks" -> "GRANITE";
            case "rubium rocks", "rubium deposit" -> "RUBIUM";
            case "mithril rocks", "mithril ore vein" -> "MITHRIL";
            case "lovakite rocks" -> "LOVAKITE";
            case "adamantite rocks", "adamantite ore vein", "adamant ore vein" -> "ADAMANTITE";
            case "nickel rocks", "nickel ore vein" -> "NICKEL";
            case "runite rocks", "runite ore vein" -> "RUNITE";
            case "amethyst crystal", "amethyst crystals" -> "AMETHYST";
            default -> null;
        });
    }

    /** Resource identifier for each supported cache object ID. */
    private static Optional<String> supportedObjectKind(final int objectId) {
        // Java rejects duplicate case labels, so each listed ID has exactly one identifier. IDs
        // not listed fall through to treeKind, whose null default makes the whole result empty.
        return Optional.ofNullable(switch (objectId) {
            case 10079, 10943, 11161, 20408, 20446, 20447, 20448, 37944 -> "COPPER";
            case 10080, 11360, 11361, 20407, 20443, 20444, 20445, 37945 -> "TIN";
            case 4676, 11366, 11367, 20410, 20411, 20412, 20413, 36204 -> "COAL";
            case 11364, 11365, 20422, 20423, 20424, 20425, 36203, 42833 -> "IRON";
            case 11368, 11369, 36205 -> "SILVER";
            case 11362, 11363, 20409, 20449, 20450, 20451, 34956, 34957, 36210 -> "CLAY";
            case 11372, 11373, 20418, 20419, 20420, 20421, 36207 -> "MITHRIL";
            case 11374, 11375, 20414, 20415, 20416, 20417, 36208 -> "ADAMANTITE";
            case 11376, 11377, 36209 -> "RUNITE";
            case 11378, 11379 -> "BLURITE";
            case 11382, 11383, 11384 -> "LIMESTONE";
            case 11388, 11389 -> "AMETHYST";
            case 11387 -> "GRANITE";
            case 11386 -> "SANDSTONE";
            case 5989, 5990, 5991, 11370, 11371, 36206 -> "GOLD";
            case 9030, 9031, 9032, 11380, 11381 -> "GEM_ROCK";
            case 15410, 16687, 34773 -> "RUNE_ESSENCE";
            case 8981, 10796 -> "DENSE_ESSENCE";
            case 26661, 26662, 26663, 26664 -> "PAY_DIRT";
            case 43717, 43718, 43719, 43720 -> "GUARDIAN_REMAINS";
            case 15970 -> "SCRAPEY";
            case 2023 -> "ACHEY";
            case 58917 -> "LEAD";
            case 58919, 58921 -> "RUBIUM";
            case 28596, 28597 -> "LOVAKITE";
            case 58923 -> "NICKEL";
            case 30852, 30854 -> "BURNT_TREE";
            case 37989 -> "BLISTERWOOD";
            case 10821, 10830 -> "BARK";
            case 27499 -> "JUNIPER";
            case 29311 -> "BRUMA_ROOT";
            case 1292 -> "DRAMEN";
            case 8488, 10819, 10829, 10831, 10833 -> "WILLOW";
            case 8513, 10822, 10823, 10828, 36683, 40756, 42391, 57790 -> "YEW";
            case 9034, 30417, 36688, 40760 -> "MAHOGANY";
            case 3037 -> "ARCTIC_PINE";
            case 9036, 15062, 30445, 36686, 40758 -> "TEAK";
            case 58555 -> "JATOBA";
            case 58557, 58723 -> "CAMPHOR";
            case 58559, 58754 -> "IRONWOOD";
            case 58561, 58785 -> "ROSEWOOD";
            case 29668, 29670, 34284, 34286, 34288, 34290,
                    34633, 34635, 34637, 34639 -> "REDWOOD";
            case 4674, 8444, 10832, 36681, 40754 -> "MAPLE";
            case 8409, 10834, 10835, 36685 -> "MAGIC";
            case 8467, 9734, 10820, 37969, 42395, 42831, 51772, 55913 -> "OAK";
            default -> treeKind(objectId);
        });
    }

    /**
     * Generic tree IDs, all mapping to TREE, with null for anything else. Because fromObject also
     * checks specific names, an object with one of these IDs and the name "oak" is rejected, since
     * that name gives OAK.
     */
    private static String treeKind(final int objectId) {
        return switch (objectId) {
            case 1276, 1277, 1278, 1279, 1280, 1282, 1283, 1284, 1285, 1286,
                    1289, 1290, 1291, 1318, 1319, 1330, 1331, 1332, 1365, 1383,
                    1384, 2091, 2092, 2409, 2887, 2889, 2890, 3648, 3879, 3881,
                    3882, 3883, 4818, 4820, 5902, 5903, 5904, 8057, 9730, 9731,
                    9732, 9733, 10041, 10048, 14308, 14309, 15948, 15951, 15954,
                    16264, 16265, 16604, 18137, 27060, 33393, 33394, 33395, 33396,
                    33397, 33398, 36672, 36674, 36677, 36679, 37965, 37967, 37971,
                    37973, 40345, 40750, 40752, 40798, 40932, 40933, 42393, 42832,
                    42907, 50034, 50888, 51762, 51764, 51766, 52823, 52977, 53188,
                    55914, 55915, 58199, 58540, 61952, 61953, 61955, 61956, 61958,
                    61959, 62208, 62210, 62212, 62214, 62386, 62387, 62388, 62389 -> "TREE";
            default -> null;
        };
    }
}
