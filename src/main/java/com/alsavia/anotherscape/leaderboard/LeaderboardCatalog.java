/*
 * Builds the list of leaderboard categories and turns a player's persistent NBT into a total for
 * each category id. Ids take the forms "skill:<skill>", "boss:<namespace:path>", "raid:<key>",
 * plus three totals. categories orders them as total XP and the skills, then total bosses and the
 * boss boards sorted by name, then total raids and the raids. values reads skill experience,
 * collection-log kills and two completion counters, and folds alternate boss ids into one id
 * through canonicalBoss. All sums go through add, which stops at Long.MAX_VALUE instead of
 * wrapping.
 */
package com.alsavia.anotherscape.leaderboard;

import com.google.gson.JsonParser;
import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class LeaderboardCatalog {
    public static final String TOTAL_XP = "skill:total";
    public static final String TOTAL_BOSSES = "boss:total";
    public static final String TOTAL_RAIDS = "raid:total";
    /**
     * These two constants are NBT tag names on the persistent data, not category ids.
     */
    public static final String TEMPOROSS_COMPLETIONS = "AnotherscapeTemporossCompletions";
    public static final String WINTERTODT_COMPLETIONS = "AnotherscapeWintertodtCompletions";

    /**
     * Loaded once, when the class initializes; holds only keys beginning with "entity.".
     */
    private static final Map<String, String> ENGLISH_NAMES = englishNames();
    /**
     * The keys are both the suffixes of the "raid:" ids and the cases raidCount knows. Map.of has
     * no fixed iteration order, which is why categories sorts these by display name.
     */
    private static final Map<String, String> RAID_NAMES = Map.of(
            "chambers_of_xeric_cm", "Chambers of Xeric",
            "tombs_of_amascut", "Tombs of Amascut",
            "theatre_of_blood", "Theatre of Blood");

    private LeaderboardCatalog() {}

    public static List<LeaderboardCategory> categories(Set<String> recordedIds) {
        List<LeaderboardCategory> result = new ArrayList<>();

        result.add(new LeaderboardCategory(TOTAL_XP, "Total XP", "skills", "XP"));
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            result.add(new LeaderboardCategory(
                    "skill:" + skill.id(), skill.title(), "skills", "XP"));
        }

        result.add(new LeaderboardCategory(TOTAL_BOSSES, "Total boss kills & clears", "bosses", "kills/clears"));
        // Keyed by category id, so a boss reached by several routes below gets one board, and the
        // first name added wins. The HashMap's order does not matter because the boards are sorted
        // before they are added to the result.
        Map<String, LeaderboardCategory> bosses = new HashMap<>();
        // Takes registered entity types in the anotherscape namespace that the collection log
        // counts as bosses, drops the two Olm hands, and canonicalises the rest. For example,
        // alchemical_hydra_phase_2 lands on the alchemical_hydra_phase_4 board.
        BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> "anotherscape".equals(id.getNamespace()))
                .filter(CollectionLogData::isBoss)
                .filter(id -> !id.getPath().equals("great_olm_left_hand")
                        && !id.getPath().equals("great_olm_right_hand"))
                .map(LeaderboardCatalog::canonicalBoss)
                .forEach(id -> addBoss(bosses, id));
        CollectionLogData.ADDITIONAL_BOSSES.forEach(
                path -> addBoss(bosses, ResourceLocation.fromNamespaceAndPath("anotherscape", path)));
        for (String path : List.of("tempoross", "wintertodt")) {
            addBoss(bosses, ResourceLocation.fromNamespaceAndPath("anotherscape", path));
        }
        // Raid phase bosses also get their own boss boards.
        for (String path : List.of(
                "akkha",
                "kephri",
                "baba",
                "zebak",
                "the_maiden_of_sugadinti",
                "pestilent_bloat",
                "nylocas_vasilias",
                "sotetseg",
                "xarpus")) {
            addBoss(bosses, ResourceLocation.fromNamespaceAndPath("anotherscape", path));
        }
        // Boss ids already recorded keep their boards even if no list above names them.
        // substring(5) strips "boss:", ids that do not parse are skipped, and the rest are added
        // without canonicalising.
        recordedIds.stream()
                .filter(id -> id.startsWith("boss:") && !TOTAL_BOSSES.equals(id))
                .map(id -> ResourceLocation.tryParse(id.substring(5)))
                .filter(Objects::nonNull)
                .forEach(id -> addBoss(bosses, id));
        // Sorting by id after name keeps the order stable when two ids share a display name.
        result.addAll(bosses.values().stream()
                .sorted(Comparator.comparing(LeaderboardCategory::name)
                        .thenComparing(LeaderboardCategory::id))
                .toList());

        result.add(new LeaderboardCategory(TOTAL_RAIDS, "Total raids completed", "raids", "clears"));
        RAID_NAMES.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .forEach(entry -> result.add(new LeaderboardCategory(
                        "raid:" + entry.getKey(), entry.getValue(), "raids", "clears")));

        return List.copyOf(result);
    }

    /**
     * Adds a board unless its id is already present. The two phase-suffixed canonical paths get
     * fixed names. Any other path uses the lang entry "entity.<namespace>.<path>", or else a title
     * built from the path; for example, "the_maiden_of_sugadinti" with no entry becomes "The
     * Maiden Of Sugadinti". The paths tempoross and wintertodt count "clears" in any namespace.
     */
    private static void addBoss(Map<String, LeaderboardCategory> categories, ResourceLocation boss) {
        String id = "boss:" + boss;
        String name = switch (boss.getPath()) {
            case "alchemical_hydra_phase_4" -> "Alchemical Hydra";
            case "kalphite_queen_stage_2" -> "Kalphite Queen";
            default -> ENGLISH_NAMES.getOrDefault(
                    "entity." + boss.getNamespace() + "." + boss.getPath(),
                    title(boss.getPath()));
        };
        String unit = boss.getPath().equals("tempoross") || boss.getPath().equals("wintertodt")
                ? "clears"
                : "kills";
        categories.putIfAbsent(id, new LeaderboardCategory(id, name, "bosses", unit));
    }

    /**
     * Maps an id through LeagueEchoBosses.rewardKey, then collapses known alternate paths onto one
     * path, keeping the namespace that rewardKey returned.
     */
    private static ResourceLocation canonicalBoss(ResourceLocation original) {
        ResourceLocation id = LeagueEchoBosses.rewardKey(original);
        String path = switch (id.getPath()) {
            case "alchemical_hydra", "alchemical_hydra_phase_2", "alchemical_hydra_phase_3" ->
                "alchemical_hydra_phase_4";
            case "kalphite_queen" -> "kalphite_queen_stage_2";
            case "great_olm_head" -> "great_olm";
            // Collection-log entries for xarpus_combat roll up into xarpus.
            case "xarpus_combat" -> "xarpus";
            default -> id.getPath();
        };
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    /**
     * Missing compounds read as empty and missing longs read as 0, so a fresh player gets 0 for
     * every skill and raid, and for the totals. Negative stored values are clamped to 0 before
     * they are summed.
     */
    static Map<String, Long> values(CompoundTag persistent) {
        Map<String, Long> values = new LinkedHashMap<>();
        long totalXp = 0;
        CompoundTag xp = persistent.getCompound("AnotherscapeSkillProgress").getCompound("Experience");
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            long value = Math.max(0L, xp.getLong(skill.id()));
            values.put("skill:" + skill.id(), value);
            totalXp = add(totalXp, value);
        }
        values.put(TOTAL_XP, totalXp);

        CompoundTag collection = persistent.getCompound("AnotherscapeCollectionLog");
        CompoundTag bosses = collection.getCompound("Bosses");
        long totalBosses = 0;
        for (String id : bosses.getAllKeys()) {
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed != null) {
                long value = Math.max(0L, bosses.getCompound(id).getLong("Kills"));
                // merge is needed because several stored ids can share one canonical id. For
                // example, kills under alchemical_hydra and alchemical_hydra_phase_3 add up under
                // "boss:anotherscape:alchemical_hydra_phase_4". The boss total counts each stored
                // entry once.
                values.merge("boss:" + canonicalBoss(parsed), value, LeaderboardCatalog::add);
                totalBosses = add(totalBosses, value);
            }
        }
        long tempoross = Math.max(0L, persistent.getLong(TEMPOROSS_COMPLETIONS));
        long wintertodt = Math.max(0L, persistent.getLong(WINTERTODT_COMPLETIONS));
        // These are plain puts, so they replace any value merged above under the same two ids.
        values.put("boss:anotherscape:tempoross", tempoross);
        values.put("boss:anotherscape:wintertodt", wintertodt);
        totalBosses = add(totalBosses, tempoross);
        totalBosses = add(totalBosses, wintertodt);
        values.put(TOTAL_BOSSES, totalBosses);

        long totalRaids = 0;
        for (String raid : RAID_NAMES.keySet()) {
            long count = raidCount(collection, raid);
            values.put("raid:" + raid, count);
            totalRaids = add(totalRaids, count);
        }
        values.put(TOTAL_RAIDS, totalRaids);
        return Map.copyOf(values);
    }

    /**
     * Sums the kill counts stored under several anotherscape boss ids for each raid; for example,
     * the Theatre of Blood count is the verzik kills plus the verzik_phase3 kills. An unknown raid
     * key gives 0.
     */
    public static long raidCount(CompoundTag collection, String raid) {
        CompoundTag bosses = collection.getCompound("Bosses");
        return switch (raid) {
            case "chambers_of_xeric_cm" ->
                add(kills(bosses, "great_olm"), kills(bosses, "great_olm_head"));
            case "tombs_of_amascut" -> add(
                    add(
                            kills(bosses, "damaged_tumekens_warden"),
                            kills(bosses, "damaged_elidinis_warden")),
                    add(kills(bosses, "tumekens_warden"), kills(bosses, "elidinis_warden")));
            case "theatre_of_blood" -> add(kills(bosses, "verzik"), kills(bosses, "verzik_phase3"));
            default -> 0L;
        };
    }

    private static long kills(CompoundTag bosses, String path) {
        return Math.max(0L, bosses.getCompound("anotherscape:" + path).getLong("Kills"));
    }

    /**
     * Saturating sum for the non-negative values every caller here passes. For example,
     * add(Long.MAX_VALUE - 5, 10) sees that 5 < 10 and returns Long.MAX_VALUE.
     */
    static long add(long first, long second) {
        return Long.MAX_VALUE - first < second ? Long.MAX_VALUE : first + second;
    }

    /**
     * For each of the two completion tags present on original, writes to clone the larger of the
     * two stored counts, clamped to 0..Integer.MAX_VALUE and stored as an int. A tag absent on
     * original leaves clone unchanged.
     */
    static void copySkillingBossCompletions(CompoundTag original, CompoundTag clone) {
        for (String tag : List.of(TEMPOROSS_COMPLETIONS, WINTERTODT_COMPLETIONS)) {
            if (original.contains(tag)) {
                clone.putInt(
                        tag,
                        (int) Math.min(
                                Integer.MAX_VALUE,
                                Math.max(0L, Math.max(original.getLong(tag), clone.getLong(tag)))));
            }
        }
    }

    /**
     * Any I/O or parsing failure, including a non-string value, yields an empty map, so every name
     * falls back to title.
     */
    private static Map<String, String> englishNames() {
        try (InputStream stream = LeaderboardCatalog.class.getResourceAsStream("/assets/anotherscape/lang/en_us.json")) {
            if (stream == null) {
                return Map.of();
            }
            Map<String, String> names = new HashMap<>();
            JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .entrySet()
                    .forEach(entry -> {
                        if (entry.getKey().startsWith("entity.")) {
                            names.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    });
            return Map.copyOf(names);
        } catch (IOException | RuntimeException ignored) {
            return Map.of();
        }
    }

    /**
     * Splits on underscores and capitalises the first letter of each word. Empty pieces from
     * doubled or edge underscores are skipped, so "great__olm_" becomes "Great Olm".
     */
    private static String title(String path) {
        StringBuilder result = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
