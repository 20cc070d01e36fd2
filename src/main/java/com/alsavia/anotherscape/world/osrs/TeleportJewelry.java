/*
 * Holds the charged teleport jewellery and the destinations each piece can reach, given in OSRS
 * map coordinates, and moves players to them. Item ids resolve through a map built once from the
 * constants. A second flat list pairs every destination with its jewellery's display name, so a
 * menu can pick an entry by index. Before teleporting, a destination with a boss id has its arena
 * prepared, and a failure stops the move. Direct use goes through OsrsMapTraversal, while the orb
 * list goes through OsrsWorldDestination.teleportWithReturn.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public enum TeleportJewelry {
    /**
     * Corporeal Beast is built with the five-argument constructor because it needs plane 2
     * together with a boss id, which the bossDestination helper cannot express since it fixes
     * plane 0.
     */
    GAMES_NECKLACE("games_necklace", 8,
            destination("Barbarian Assault", 2520, 3571),
            destination("Burthorpe Games Room", 2899, 3562),
            destination("Tears of Guthix", 3244, 9501),
            new Destination("Corporeal Beast", 2966, 4382, 2, "corporeal_beast_arena"),
            destination("Wintertodt Camp", 1630, 3945)),
    RING_OF_DUELING("ring_of_dueling", 8,
            destination("Emir's Arena", 3315, 3235),
            destination("Castle Wars", 2440, 3090),
            destination("Ferox Enclave", 3150, 3635),
            destination("Fortis Colosseum", 1680, 3100)),
    DIGSITE_PENDANT("digsite_pendant", 5,
            destination("Digsite", 3320, 3337),
            destination("Fossil Island", 3724, 3808),
            destination("Lithkren", 3549, 10456)),
    RING_OF_RETURNING("ring_of_returning", 5,
            destination("Lumbridge", 3222, 3218),
            destination("Falador", 2965, 3380),
            destination("Camelot", 2757, 3479),
            destination("Edgeville", 3087, 3496),
            destination("Ferox Enclave", 3150, 3635),
            destination("Prifddinas", 3263, 6062)),
    NECKLACE_OF_PASSAGE("necklace_of_passage", 5,
            destination("Wizards' Tower", 3108, 3149),
            destination("The Outpost", 2430, 3348),
            destination("Eagles' Eyrie", 3405, 3157)),
    BURNING_AMULET("burning_amulet", 5,
            destination("Chaos Temple", 3235, 3636),
            destination("Bandit Camp", 3038, 3651),
            destination("Lava Maze", 3029, 3843)),
    RING_OF_WEALTH("ring_of_wealth", 5,
            destination("Grand Exchange", 3164, 3487),
            destination("Falador Park", 2995, 3375),
            destination("Miscellania", 2530, 3868),
            destination("Dondakan's Rock", 2824, 10168)),
    SKILLS_NECKLACE("skills_necklace", 6,
            destination("Fishing Guild", 2612, 3391),
            destination("Mining Guild", 3021, 3338),
            destination("Crafting Guild", 2933, 3289),
            destination("Cooking Guild", 3143, 3440),
            destination("Woodcutting Guild", 1663, 3507),
            destination("Farming Guild", 1249, 3718)),
    COMBAT_BRACELET("combat_bracelet", 6,
            destination("Warriors' Guild", 2876, 3546),
            destination("Champions' Guild", 3191, 3367),
            destination("Edgeville Monastery", 3052, 3485),
            destination("Ranging Guild", 2655, 3441)),
    AMULET_OF_GLORY("amulet_of_glory", 6,
            destination("Edgeville", 3087, 3496),
            destination("Karamja", 2918, 3175),
            destination("Draynor Village", 3093, 3244),
            destination("Al Kharid", 3293, 3183)),
    /**
     * A maxCharges of 0 is what hasUnlimitedCharges reads as unlimited, so both eternal variants
     * count as never running out.
     */
    AMULET_OF_ETERNAL_GLORY("amulet_of_eternal_glory", 0,
            destination("Edgeville", 3087, 3496),
            destination("Karamja", 2918, 3175),
            destination("Draynor Village", 3093, 3244),
            destination("Al Kharid", 3293, 3183)),
    SLAYER_RING("slayer_ring", 8,
            destination("Stronghold Slayer Cave", 2432, 3423),
            destination("Slayer Tower", 3422, 3537),
            destination("Fremennik Slayer Dungeon", 2802, 10000),
            destination("Tarn's Lair", 3185, 4601),
            destination("Dark Beasts", 2028, 4636)),
    SLAYER_RING_ETERNAL("slayer_ring_eternal", 0,
            destination("Stronghold Slayer Cave", 2432, 3423),
            destination("Slayer Tower", 3422, 3537),
            destination("Fremennik Slayer Dungeon", 2802, 10000),
            destination("Tarn's Lair", 3185, 4601),
            destination("Dark Beasts", 2028, 4636)),
    RING_OF_SHADOWS("ring_of_shadows", 40,
            destination("Ghorrock Dungeon (Duke Sucellus)", 3039, 6437),
            destination("The Scar (The Leviathan)", 2065, 6435),
            bossDestination("Lassar Undercity (The Whisperer)", 2656, 6363, "whisperer_arena"),
            bossDestination("The Stranglewood (Vardorvis)", 1128, 3412, "vardorvis_arena")),
    SAILORS_AMULET("sailors_amulet", 10000,
            destination("The Pandemonium", 3058, 2974),
            destination("Port Roberts", 1889, 3292),
            destination("Red Rock", 2797, 2521),
            destination("Deepfin Point", 1943, 2758));

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate key, so two
     * constants sharing an item id would fail class initialisation.
     */
    private static final Map<String, TeleportJewelry> BY_ITEM_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(TeleportJewelry::itemId, Function.identity()));

    private final String itemId;
    private final int maxCharges;
    private final List<Destination> destinations;

    /**
     * Static fields of an enum are initialised after every constant is constructed, so each
     * destinations list is already set here. Order follows the constants, then each constant's
     * destinations: index 0 is Barbarian Assault, 3 is Corporeal Beast and 5 is Emir's Arena.
     * Adding or reordering any entry shifts every later menu id. A place served by several items,
     * such as Edgeville, appears once per item.
     */
    private static final List<OrbDestination> ORB_DESTINATIONS = Arrays.stream(values())
            .flatMap(jewelry -> jewelry.destinations.stream()
                    .map(destination -> new OrbDestination(jewelry.displayName(), destination)))
            .toList();

    TeleportJewelry(String itemId, int maxCharges, Destination... destinations) {
        this.itemId = itemId;
        this.maxCharges = maxCharges;
        // List.of copies the varargs array into an immutable list and rejects null elements, so
        // the per-constant lists cannot change after construction.
        this.destinations = List.of(destinations);
    }

    public String itemId() {
        return itemId;
    }

    /**
     * Splits the item id on underscores and upper-cases the first letter of each part, so
     * "ring_of_dueling" becomes "Ring Of Dueling". Each part must be non-empty, because charAt(0)
     * throws on an empty segment such as one produced by a doubled underscore.
     */
    public String displayName() {
        String[] words = itemId.split("_");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public int maxCharges() {
        return maxCharges;
    }

    public boolean hasUnlimitedCharges() {
        return maxCharges == 0;
    }

    public List<Destination> destinations() {
        return destinations;
    }

    public static Optional<TeleportJewelry> byItemId(String itemId) {
        return Optional.ofNullable(BY_ITEM_ID.get(itemId));
    }

    public static List<OrbDestination> orbDestinations() {
        return ORB_DESTINATIONS;
    }

    /**
     * Only indices 0 to size minus 1 resolve. Negative or too-large ids, for example a stale id
     * after the list shrinks, give an empty Optional rather than throwing.
     */
    public static Optional<OrbDestination> orbDestinationByMenuId(int menuId) {
        return menuId >= 0 && menuId < ORB_DESTINATIONS.size()
                ? Optional.of(ORB_DESTINATIONS.get(menuId))
                : Optional.empty();
    }

    /**
     * Ordinary stops: plane 0 and no boss id, so prepareEncounter lets them through without
     * touching any arena.
     */
    private static Destination destination(String name, int x, int y) {
        return new Destination(name, x, y, 0);
    }

    /**
     * Boss stops are always on plane 0. A boss on another plane has to call the record constructor
     * directly.
     */
    private static Destination bossDestination(String name, int x, int y, String bossId) {
        return new Destination(name, x, y, 0, bossId);
    }

    /**
     * A null bossId marks a plain destination; any non-null value asks EmeraldBossDistrict to set
     * up that arena before the player arrives.
     */
    public record Destination(String displayName, int osrsX, int osrsY, int plane, String bossId) {
        public Destination(String displayName, int osrsX, int osrsY, int plane) {
            this(displayName, osrsX, osrsY, plane, null);
        }

        /**
         * Returns false without moving the player if arena preparation fails. Otherwise it returns
         * whatever teleportToCoordinate reports, labelled as a jewellery teleport.
         */
        public boolean teleport(ServerPlayer player) {
            if (!prepareEncounter(player)) {
                return false;
            }
            return OsrsMapTraversal.teleportToCoordinate(player, osrsX, osrsY, plane, displayName, "Teleport jewellery");
        }

        /**
         * Although private, this is reachable from OrbDestination because both records are nested
         * in the same enum. The arena lives in the OSRS dimension, so a missing level counts as a
         * failure just like a refused preparation. Both cases tell the player to retry.
         */
        private boolean prepareEncounter(ServerPlayer player) {
            if (bossId == null) {
                return true;
            }
            ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
            if (level == null || !EmeraldBossDistrict.prepareEncounter(level, bossId)) {
                player.sendSystemMessage(Component.literal("The boss arena could not be prepared. Please try again."));
                return false;
            }
            return true;
        }
    }

    /**
     * Wraps a destination with the name of the jewellery it came from, so identical places reached
     * by different items stay distinct in the orb menu.
     */
    public record OrbDestination(String jewelryName, Destination destination) {
        public String displayName() {
            // For example: "Emir's Arena (Ring Of Dueling)".
            return destination.displayName() + " (" + jewelryName + ")";
        }

        /**
         * Uses the same arena check as direct jewellery use, but travels via teleportWithReturn
         * with an orb-specific label instead of the plain coordinate teleport.
         */
        public boolean teleport(ServerPlayer player) {
            if (!destination.prepareEncounter(player)) {
                return false;
            }
            return OsrsWorldDestination.teleportWithReturn(
                    player,
                    destination.osrsX(),
                    destination.osrsY(),
                    destination.plane(),
                    destination.displayName(),
                    "Worldweaver's Orb - " + jewelryName);
        }
    }
}
