/*
 * Fixed table of echo bosses. Each entry links a region orb item path, the normal NPCs, either a
 * normal boss location or a normal raid, an orb drop rate, the echo NPC ids and an OSRS room
 * position. Lookups stream over ENTRIES and return the first match as an Optional. List position
 * matters, because LeagueEchoBossAccess sends an entry's index to identify it in the choice menu.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;
import java.util.Optional;

public final class LeagueEchoBossCatalog {
    /**
     * Id of the dimension that holds the echo rooms, written as a namespace:path string.
     */
    public static final String ROOM_DIMENSION_ID = "anotherscape:echo_boss_rooms";
    /**
     * In every entry here, exactly one of the normal boss location and the normal raid id is set.
     * Entries with a raid id are skipped by the lair proximity check. Reordering or inserting
     * entries shifts the indexes sent to the choice menu.
     */
    public static final List<Entry> ENTRIES = List.of(
            new Entry(
                    "echo_kalphite_queen",
                    "Echo Kalphite Queen",
                    "Desert",
                    "desert_echo_orb",
                    List.of("kalphite_queen_stage_2"),
                    "kalphite_queen_hive",
                    null,
                    30,
                    List.of("echo_kalphite_queen", "echo_kalphite_queen_stage_2"),
                    new Room(3474, 9496, 0)
            ),
            new Entry(
                    "echo_cerberus",
                    "Echo Cerberus",
                    "Asgarnia",
                    "asgarnia_echo_orb",
                    List.of("cerberus"),
                    "cerberus_lair",
                    null,
                    50,
                    List.of("echo_cerberus"),
                    new Room(1238, 1250, 0)
            ),
            new Entry(
                    "echo_king_black_dragon",
                    "Echo King Black Dragon",
                    "Wilderness",
                    "wilderness_echo_orb",
                    List.of("king_black_dragon"),
                    "king_black_dragon_lair",
                    null,
                    30,
                    List.of("echo_king_black_dragon"),
                    new Room(2269, 4697, 0)
            ),
            new Entry(
                    "echo_grotesque_guardians",
                    "Echo Grotesque Guardians",
                    "Morytania",
                    "morytania_echo_orb",
                    List.of("dusk"),
                    "dusk_arena",
                    null,
                    30,
                    List.of("echo_dawn", "echo_dusk"),
                    new Room(1692, 4573, 0)
            ),
            new Entry(
                    "echo_dagannoth_kings",
                    "Echo Dagannoth Kings",
                    "Fremennik",
                    "fremennik_echo_orb",
                    List.of("dagannoth_prime", "dagannoth_rex", "dagannoth_supreme"),
                    "dagannoth_prime_arena",
                    null,
                    30,
                    List.of(
                            "echo_dagannoth_prime",
                            "echo_dagannoth_rex",
                            "echo_dagannoth_supreme"
                    ),
                    new Room(2911, 4451, 0)
            ),
            new Entry(
                    "echo_thermonuclear_smoke_devil",
                    "Echo Thermonuclear Smoke Devil",
                    "Kandarin",
                    "kandarin_echo_orb",
                    List.of("thermonuclear_smoke_devil"),
                    "thermonuclear_smoke_devil_arena",
                    null,
                    50,
                    List.of("echo_thermonuclear_smoke_devil"),
                    new Room(2360, 9452, 0)
            ),
            new Entry(
                    "echo_corrupted_hunllef",
                    "Echo Corrupted Hunllef",
                    "Tirannwn",
                    "tirannwn_echo_orb",
                    List.of("corrupted_hunllef"),
                    null,
                    "corrupted_gauntlet",
                    15,
                    List.of("echo_corrupted_hunllef"),
                    new Room(1952, 5664, 1)
            ),
            new Entry(
                    "echo_hespori",
                    "Echo Hespori",
                    "Kourend",
                    "kourend_echo_orb",
                    List.of("hespori"),
                    "hespori_arena",
                    null,
                    1,
                    List.of("echo_hespori"),
                    new Room(1247, 10087, 0)
            ),
            new Entry(
                    "echo_sol_heredit",
                    "Echo Sol Heredit",
                    "Varlamore",
                    "varlamore_echo_orb",
                    List.of("sol_heredit"),
                    null,
                    "fortis_colosseum",
                    1,
                    List.of("echo_sol_heredit"),
                    new Room(1821, 3108, 0)
            )
    );

    private LeagueEchoBossCatalog() {
    }

    /**
     * Echo entry ids, in table order.
     */
    public static List<String> ids() {
        return ENTRIES.stream().map(Entry::id).toList();
    }

    /**
     * Every entry's echo NPC ids, flattened in table order; the Dagannoth entry contributes three.
     */
    public static List<String> npcIds() {
        return ENTRIES.stream()
                .flatMap(entry -> entry.npcIds().stream())
                .toList();
    }

    /**
     * Empty when no id matches.
     */
    public static Optional<Entry> byId(String id) {
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /**
     * Matches any listed normal NPC, so each of dagannoth_prime, dagannoth_rex and
     * dagannoth_supreme leads to echo_dagannoth_kings.
     */
    public static Optional<Entry> forNormalNpc(String npcId) {
        return ENTRIES.stream()
                .filter(entry -> entry.normalNpcIds().contains(npcId))
                .findFirst();
    }

    /**
     * A null location matches nothing. Entries whose normal location is null never match, because
     * equals is called on the argument.
     */
    public static Optional<Entry> forNormalBossLocation(String locationId) {
        return ENTRIES.stream()
                .filter(entry -> locationId != null && locationId.equals(entry.normalBossLocationId()))
                .findFirst();
    }

    /**
     * Compares the destination's achievementId with each entry's normalRaidId.
     */
    public static Optional<Entry> forNormalRaid(com.alsavia.anotherscape.arena.RaidDestination destination) {
        if (destination == null) {
            return Optional.empty();
        }
        return ENTRIES.stream()
                .filter(entry -> destination.achievementId().equals(entry.normalRaidId()))
                .findFirst();
    }

    public record Entry(
            String id,
            String displayName,
            String regionName,
            String orbItemPath,
            List<String> normalNpcIds,
            String normalBossLocationId,
            String normalRaidId,
            int orbDropOneIn,
            List<String> npcIds,
            Room room
    ) {
        /**
         * Copies both lists so later changes to the originals do not affect the entry; List.copyOf
         * throws on a null list or a null element. orbDropOneIn is raised to at least 1, so 0 or a
         * negative value becomes 1.
         */
        public Entry {
            normalNpcIds = List.copyOf(normalNpcIds);
            npcIds = List.copyOf(npcIds);
            orbDropOneIn = Math.max(1, orbDropOneIn);
        }

        /**
         * Resolves the stored raid id through RaidDestination.byRaidId. Returns null when no raid
         * id is set or the id resolves to nothing.
         */
        public com.alsavia.anotherscape.arena.RaidDestination normalRaid() {
            return normalRaidId == null
                    ? null
                    : com.alsavia.anotherscape.arena.RaidDestination.byRaidId(normalRaidId).orElse(null);
        }
    }

    /**
     * OSRS tile coordinates and plane. normalLairAt converts osrsX and osrsY into Minecraft block
     * centres and does not use plane.
     */
    public record Room(int osrsX, int osrsY, int plane) {
    }
}
