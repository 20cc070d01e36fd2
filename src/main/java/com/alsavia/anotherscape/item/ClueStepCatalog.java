/*
 * Holds a fixed, immutable list of clue steps, built once when the class loads. Each step has a
 * minimum tier, an action (emote, dig or search), hint text and a target location. Emote steps
 * also carry an emote id and an armour set, and search steps carry an object target. The factory
 * helpers below build every step through the Step record's compact constructor, which validates
 * and normalizes it, and a static initializer then rejects duplicate ids. Callers pick steps by
 * tier or id, then test what a player did against a step with the accepts methods and
 * missingEquipment.
 */
package com.alsavia.anotherscape.item;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Built-in clue steps. Locations store OSRS tile centers and radii. */
public final class ClueStepCatalog {
    /** 25x25 tile interaction area. */
    public static final int GENEROUS_RADIUS_TILES = 12;

    /**
     * Each tier gets five steps in this order: one emote, three digs and one search, all using the
     * 12-tile radius. Every entry passes through the Step constructor as it is built, so one
     * malformed entry fails class initialization.
     */
    private static final List<Step> STEPS = List.of(
            emote("wave_lumbridge_bronze", ClueTier.BEGINNER,
                    "Wave at Lumbridge Castle while wearing the full bronze set.", "wave",
                    location("Lumbridge Castle", 3222, 3218), armorSet("bronze", "Bronze")),
            dig("dig_lumbridge_castle", ClueTier.BEGINNER,
                    "Dig in the marked grounds around Lumbridge Castle with a shovel.",
                    location("Lumbridge Castle grounds", 3222, 3218)),
            dig("dig_draynor_village", ClueTier.BEGINNER,
                    "Dig in the marked ground around Draynor Village with a shovel.",
                    location("Draynor Village", 3093, 3244)),
            dig("dig_al_kharid", ClueTier.BEGINNER,
                    "Dig in the marked ground around Al Kharid with a shovel.",
                    location("Al Kharid", 3293, 3183)),
            search("search_lumbridge_drawers", ClueTier.BEGINNER,
                    "Search the marked drawers upstairs in Lumbridge Castle.", 5618, 1, "drawers",
                    location("Lumbridge Castle", 3213, 3216)),

            emote("cheer_varrock_iron", ClueTier.EASY,
                    "Crab dance in Varrock Square while wearing the full iron set.", "crab_dance",
                    location("Varrock Square", 3210, 3424), armorSet("iron", "Iron")),
            dig("dig_varrock_south", ClueTier.EASY,
                    "Dig in the marked ground south of Varrock with a shovel.",
                    location("south Varrock", 3210, 3375)),
            dig("dig_port_sarim", ClueTier.EASY,
                    "Dig in the marked ground around Port Sarim with a shovel.",
                    location("Port Sarim", 3028, 3218)),
            dig("dig_rimmington", ClueTier.EASY,
                    "Dig in the marked ground around Rimmington with a shovel.",
                    location("Rimmington", 2957, 3214)),
            search("search_varrock_dresser", ClueTier.EASY,
                    "Search the marked dresser in southern Varrock.", 39999, 0, "dresser",
                    location("southern Varrock", 3233, 3386)),

            emote("salute_falador_steel", ClueTier.MEDIUM,
                    "Salute in Falador Square while wearing the full steel set.", "salute",
                    location("Falador Square", 2965, 3380), armorSet("steel", "Steel")),
            dig("dig_draynor_manor", ClueTier.MEDIUM,
                    "Dig in the marked grounds of Draynor Manor with a shovel.",
                    location("Draynor Manor grounds", 3107, 3354)),
            dig("dig_crafting_guild", ClueTier.MEDIUM,
                    "Dig in the marked grounds around the Crafting Guild with a shovel.",
                    location("Crafting Guild", 2933, 3289)),
            dig("dig_edgeville_monastery", ClueTier.MEDIUM,
                    "Dig in the marked grounds of Edgeville Monastery with a shovel.",
                    location("Edgeville Monastery", 3052, 3485)),
            search("search_falador_drawers", ClueTier.MEDIUM,
                    "Search the marked upstairs drawers in Falador.", 348, 1, "drawers",
                    location("Falador", 2971, 3386)),

            emote("think_draynor_mithril", ClueTier.HARD,
                    "Smooth dance in Draynor Village while wearing the full mithril set.", "smooth_dance",
                    location("Draynor Village", 3093, 3244), armorSet("mithril", "Mithril")),
            dig("dig_catherby_beach", ClueTier.HARD,
                    "Dig in the marked stretch of Catherby beach with a shovel.",
                    location("Catherby beach", 2806, 3434)),
            dig("dig_seers_village", ClueTier.HARD,
                    "Dig in the marked ground around Seers' Village with a shovel.",
                    location("Seers' Village", 2725, 3485)),
            dig("dig_yanille", ClueTier.HARD,
                    "Dig in the marked ground around Yanille with a shovel.",
                    location("Yanille", 2606, 3093)),
            search("search_draynor_wardrobe", ClueTier.HARD,
                    "Search the marked wardrobe in Draynor Village.", 5622, 0, "wardrobe",
                    location("Draynor Village", 3084, 3256)),

            emote("party_dance_ardougne_adamant", ClueTier.ELITE,
                    "Party dance in Ardougne Market while wearing the full adamant set.", "party_dance",
                    location("Ardougne Market", 2662, 3305), armorSet("adamant", "Adamant")),
            dig("dig_musa_point", ClueTier.ELITE,
                    "Dig in the marked Musa Point banana plantation with a shovel.",
                    location("Musa Point banana plantation", 2918, 3175)),
            dig("dig_rellekka", ClueTier.ELITE,
                    "Dig in the marked ground around Rellekka with a shovel.",
                    location("Rellekka", 2668, 3631)),
            dig("dig_canifis", ClueTier.ELITE,
                    "Dig in the marked ground around Canifis with a shovel.",
                    location("Canifis", 3495, 3489)),
            search("search_ardougne_dresser", ClueTier.ELITE,
                    "Search the marked upstairs dresser in Ardougne.", 40156, 1, "dresser",
                    location("Ardougne", 2661, 3323)),

            emote("smooth_dance_grand_exchange_rune", ClueTier.MASTER,
                    "Smooth dance at the Grand Exchange while wearing the full rune set.", "smooth_dance",
                    location("Grand Exchange", 3164, 3487), armorSet("rune", "Rune")),
            dig("dig_trollheim", ClueTier.MASTER,
                    "Dig in the marked ground on Trollheim with a shovel.",
                    location("Trollheim", 2890, 3675)),
            dig("dig_kourend_castle", ClueTier.MASTER,
                    "Dig in the marked grounds around Kourend Castle with a shovel.",
                    location("Kourend Castle", 1643, 3673)),
            dig("dig_fossil_island_camp", ClueTier.MASTER,
                    "Dig in the marked ground around Fossil Island Museum Camp with a shovel.",
                    location("Fossil Island Museum Camp", 3724, 3808)),
            search("search_grand_exchange_wardrobe", ClueTier.MASTER,
                    "Search the marked wardrobe west of the Grand Exchange.", 388, 0, "wardrobe",
                    location("west of the Grand Exchange", 3124, 3487))
    );

    /**
     * Private so the class is never instantiated; it is used only through static members.
     */
    private ClueStepCatalog() { }

    static {
        // Runs after STEPS is assigned because static initializers execute in textual order. Ids
        // are already lowercased by Step, so "Dig_X" and "dig_x" count as the same id.
        Set<String> ids = new HashSet<>();
        for (Step step : STEPS) {
            // Throwing here aborts class initialization, so the first use of the class fails
            // instead of serving a catalog with ambiguous lookups.
            if (!ids.add(step.id())) throw new IllegalStateException("Duplicate clue-step id: " + step.id());
        }
    }

    /**
     * Returns the shared list from List.of, which rejects any attempt to modify it.
     */
    public static List<Step> all() { return STEPS; }

    public static List<Step> availableFor(ClueTier tier) {
        // Keeps catalog order and returns an unmodifiable list. For example, MEDIUM yields the 15
        // beginner, easy and medium steps. A null tier yields an empty list because
        // Step.availableFor returns false for null.
        return STEPS.stream().filter(step -> step.availableFor(tier)).toList();
    }

    public static Optional<Step> byId(String id) {
        // Null or blank ids return empty without scanning the list.
        if (id == null || id.isBlank()) return Optional.empty();
        // Stored ids are lowercased by Step, so lowering the query makes the lookup
        // case-insensitive: "DIG_YANILLE" finds "dig_yanille". Locale.ROOT keeps the result the
        // same under any default locale.
        String normalized = id.toLowerCase(Locale.ROOT);
        // This is a linear scan. Because the static initializer guarantees unique ids, findFirst
        // returns the only possible match.
        return STEPS.stream().filter(step -> step.id().equals(normalized)).findFirst();
    }

    private static Step emote(String id, ClueTier minimumTier, String hint, String emoteId,
                              Location location, List<EquipmentRequirement> equipment) {
        // An emote step needs a non-blank emote id, non-empty equipment and a null search target,
        // which is what Step checks for EMOTE.
        return new Step(id, minimumTier, Action.EMOTE, hint, emoteId, null, location, equipment);
    }

    private static Step dig(String id, ClueTier minimumTier, String hint, Location location) {
        // A dig step passes an empty emote id, no search target and no equipment, which is the
        // only combination Step accepts for DIG.
        return new Step(id, minimumTier, Action.DIG, hint, "", null, location, List.of());
    }

    private static Step search(String id, ClueTier minimumTier, String hint, int objectId,
                               int plane, String displayName, Location location) {
        // Every search target uses location type 10. SearchTarget accepts only types 0..22 and
        // planes 0..3, so the plane argument must stay in that range.
        return new Step(id, minimumTier, Action.SEARCH, hint, "",
                new SearchTarget(objectId, 10, plane, displayName), location, List.of());
    }

    private static Location location(String name, int osrsX, int osrsY) {
        // Every catalog location shares GENEROUS_RADIUS_TILES, so each is a 25x25 square centred
        // on the given tile.
        return new Location(name, osrsX, osrsY, GENEROUS_RADIUS_TILES);
    }

    private static List<EquipmentRequirement> armorSet(String material, String displayMaterial) {
        // Builds ids such as "anotherscape:iron_full_helm" with display names such as "Iron full
        // helm". The three pieces use different slots, which keeps Step's one-item-per-slot rule.
        return List.of(
                equipment(EquipmentSlot.HEAD, material + "_full_helm", displayMaterial + " full helm"),
                equipment(EquipmentSlot.CHEST, material + "_platebody", displayMaterial + " platebody"),
                equipment(EquipmentSlot.LEGS, material + "_platelegs", displayMaterial + " platelegs"));
    }

    private static EquipmentRequirement equipment(EquipmentSlot slot, String path, String displayName) {
        // The "anotherscape:" prefix is part of the stored id, so missingEquipment only matches
        // equipped ids that include this namespace.
        return new EquipmentRequirement(slot, "anotherscape:" + path, displayName);
    }

    /**
     * Step ties each action to the extra data it may carry: an emote and equipment for EMOTE,
     * nothing for DIG, and a search target for SEARCH.
     */
    public enum Action { EMOTE, DIG, SEARCH }

    public enum EquipmentSlot { HEAD, CHEST, LEGS, FEET }

    /**
     * All three fields must be present and non-blank. missingEquipment compares itemId to the
     * equipped id with exact string equality.
     */
    public record EquipmentRequirement(EquipmentSlot slot, String itemId, String displayName) {
        public EquipmentRequirement {
            if (slot == null || itemId == null || itemId.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Clue equipment requirements must be complete");
            }
        }
    }

    public record SearchTarget(int objectId, int locationType, int plane, String displayName) {
        public SearchTarget {
            // Object ids start at 1, location types run 0..22 and planes run 0..3. Any other value
            // fails construction.
            if (objectId < 1 || locationType < 0 || locationType > 22 || plane < 0 || plane > 3
                    || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Search targets need valid cache placement metadata");
            }
        }
    }

    /**
     * Only the name and radius are validated; the centre coordinates are taken as given.
     */
    public record Location(String name, int osrsX, int osrsY, int radiusTiles) {
        public Location {
            if (name == null || name.isBlank() || radiusTiles < 1) {
                throw new IllegalArgumentException("Clue locations need a name and positive radius");
            }
        }

        public boolean contains(int candidateOsrsX, int candidateOsrsY) {
            // This is a square test, not a circle: each axis is checked on its own. With centre
            // (3222, 3218) and radius 12, tile (3234, 3206) is inside (12 and 12) but (3235, 3218)
            // is not (13). The long cast stops the subtraction from overflowing for extreme ints.
            return Math.abs((long) candidateOsrsX - osrsX) <= radiusTiles
                    && Math.abs((long) candidateOsrsY - osrsY) <= radiusTiles;
        }

        /**
         * A radius of 12 gives 12*2+1 = 25 tiles across, matching the 25x25 area.
         */
        public int diameterTiles() { return radiusTiles * 2 + 1; }
    }

    public record Step(String id, ClueTier minimumTier, Action action, String hint,
                       String emoteId, SearchTarget searchTarget, Location location,
                       List<EquipmentRequirement> equipment) {
        public Step {
            // searchTarget may be null at this point; the per-action checks below decide whether
            // it is required.
            if (id == null || id.isBlank() || minimumTier == null || action == null || hint == null
                    || hint.isBlank() || location == null || equipment == null) {
                throw new IllegalArgumentException("Clue-step definitions must be complete");
            }
            // Normalization happens before the action checks, so those checks see the final
            // values. A null emoteId becomes "" so the isBlank and equals calls below never see
            // null.
            id = id.toLowerCase(Locale.ROOT);
            emoteId = emoteId == null ? "" : emoteId;
            // List.copyOf detaches the step from the caller's list and throws NullPointerException
            // for any null element.
            equipment = List.copyOf(equipment);
            // EMOTE needs an emote id and equipment but no target, DIG needs none of the three,
            // and SEARCH needs a target only.
            if (action == Action.EMOTE && (emoteId.isBlank() || equipment.isEmpty() || searchTarget != null)) {
                throw new IllegalArgumentException("Emote clues need an emote and equipment");
            }
            if (action == Action.DIG && (!emoteId.isBlank() || !equipment.isEmpty() || searchTarget != null)) {
                throw new IllegalArgumentException("Dig clues cannot carry emote requirements");
            }
            if (action == Action.SEARCH && (!emoteId.isBlank() || !equipment.isEmpty() || searchTarget == null)) {
                throw new IllegalArgumentException("Search clues need exact cache furniture");
            }
            // Counts slots without duplicates. Two HEAD items give 1 distinct slot against a list
            // size of 2, so the step is rejected.
            long distinctSlots = equipment.stream().map(EquipmentRequirement::slot).distinct().count();
            if (distinctSlots != equipment.size()) {
                throw new IllegalArgumentException("A clue cannot require two items in one equipment slot");
            }
        }

        public boolean availableFor(ClueTier tier) {
            // A null tier is never eligible. Otherwise the tiers are compared by declaration
            // order, so a HARD step is available to HARD, ELITE and MASTER.
            return tier != null && tier.atLeast(minimumTier);
        }

        public boolean acceptsEmote(String performedEmoteId) {
            // Only EMOTE steps can match. Because emoteId is never null, a null performed emote
            // simply compares unequal.
            return action == Action.EMOTE && emoteId.equals(performedEmoteId);
        }

        public boolean acceptsSearchObject(int objectId) {
            // Matches on the object id alone; the plane and location type of the target are not
            // compared.
            return action == Action.SEARCH && searchTarget != null && searchTarget.objectId() == objectId;
        }

        public boolean acceptsAction(Action performedAction, int candidateOsrsX, int candidateOsrsY) {
            // Needs both the same action and a tile inside the location square. The emote id and
            // worn equipment are not checked here; acceptsEmote and missingEquipment test those
            // separately.
            return action == performedAction && location.contains(candidateOsrsX, candidateOsrsY);
        }

        public List<String> requiredItemIds() {
            // Follows the order of the equipment list and is empty for dig and search steps.
            return equipment.stream().map(EquipmentRequirement::itemId).toList();
        }

        /** Empty means every required slot holds the exact required item. */
        public List<EquipmentRequirement> missingEquipment(Map<EquipmentSlot, String> equippedItemIds) {
            // With no map given, every requirement counts as missing.
            if (equippedItemIds == null) return equipment;
            // A requirement stays in the result when its slot is absent from the map or holds any
            // other id. Comparison is exact, so "iron_full_helm" without the namespace does not
            // satisfy "anotherscape:iron_full_helm".
            return equipment.stream()
                    .filter(requirement -> !requirement.itemId().equals(equippedItemIds.get(requirement.slot())))
                    .toList();
        }
    }
}
