/*
 * Maps world object ids to thieving stall rows and derives each stall's numbers and loot from
 * them. type() turns an object id into a row index of TYPES, which number(), lootItem() and
 * clientMetadata() then take. A -1 from type() is not a valid index, so callers must check for it
 * before passing it on. number() reads a row field but replaces the experience and tick fields
 * with values computed from a pickpocket profile chosen by the stall's level. lootItem() picks an
 * item id or null, and lootCount() then sizes the stack for that id.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.economy.ThievingRewards;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class OsrsThievingStallCatalog {
    /**
     * Returned by number() for field 3 for every stall, in place of the row's own value.
     */
    public static final int STEAL_TICKS = 80;
    public static final int MAGIC_STALL_TYPE = 14;
    public static final int SCIMITAR_STALL_TYPE = 15;
    /**
     * lootItem() yields a scimitar only when nextInt of this value is 0, so 1 time in 128.
     */
    public static final int SCIMITAR_DROP_CHANCE = 128;
    /**
     * Drawn from uniformly on a hit. The Scimitar stall row has no loot columns, so this list is
     * its only loot source.
     */
    private static final List<String> SCIMITAR_LOOT = List.of(
            "anotherscape:bronze_scimitar", "anotherscape:iron_scimitar", "anotherscape:steel_scimitar",
            "anotherscape:black_scimitar", "anotherscape:white_scimitar", "anotherscape:mithril_scimitar",
            "anotherscape:adamant_scimitar", "anotherscape:rune_scimitar", "anotherscape:rune_scimitar_guthix",
            "anotherscape:rune_scimitar_saradomin", "anotherscape:rune_scimitar_zamorak",
            "anotherscape:dragon_scimitar");

    private OsrsThievingStallCatalog() {
    }

    // Each row: stall name, numeric fields read through number(), then optional loot item ids.
    public static final String[][] TYPES = {
            {"Vegetable stall", "2", "10", "40", "0", "minecraft:potato", "minecraft:beetroot", "minecraft:carrot"},
            {"Baker's stall", "5", "16", "50", "0", "minecraft:bread", "minecraft:bread", "minecraft:cake"},
            {"Tea stall", "5", "16", "100", "5"},
            {"Crafting stall", "5", "16", "140", "0", "anotherscape:hammer"},
            {"Monkey food stall", "5", "16", "100", "0", "minecraft:bread", "minecraft:apple"},
            {"General stall", "5", "16", "100", "0", "anotherscape:hammer", "anotherscape:tinderbox"},
            {"Silk stall", "20", "24", "100", "12"},
            {"Fruit stall", "25", "28", "40", "0", "minecraft:apple", "minecraft:melon_slice",
                    "minecraft:sweet_berries"},
            {"Seed stall", "27", "10", "100", "0", "minecraft:wheat_seeds", "minecraft:beetroot_seeds",
                    "minecraft:pumpkin_seeds"},
            {"Fur stall", "35", "36", "240", "18"},
            {"Fish stall", "42", "42", "200", "0", "anotherscape:raw_salmon", "anotherscape:raw_tuna"},
            {"Crossbow stall", "49", "52", "180", "25"},
            {"Silver stall", "50", "54", "400", "0", "anotherscape:silver_ore"},
            {"Spice stall", "65", "81", "600", "40"},
            {"Magic stall", "65", "100", "600", "0", "anotherscape:air_rune", "anotherscape:water_rune",
                    "anotherscape:earth_rune", "anotherscape:fire_rune", "anotherscape:mind_rune",
                    "anotherscape:body_rune", "anotherscape:chaos_rune", "anotherscape:cosmic_rune",
                    "anotherscape:nature_rune", "anotherscape:law_rune"},
            {"Scimitar stall", "65", "100", "600", "60"},
            {"Gem stall", "75", "160", "2000", "0", "anotherscape:uncut_sapphire", "anotherscape:uncut_sapphire",
                    "anotherscape:uncut_emerald", "anotherscape:uncut_ruby", "anotherscape:uncut_diamond"},
            {"Ore stall", "82", "180", "2400", "0", "anotherscape:iron_ore", "anotherscape:coal",
                    "anotherscape:gold_ore"},
            {"Cannonball stall", "90", "200", "2400", "0", "anotherscape:steel_cannonball"},
            {"Clothes stall", "1", "12", "100", "6"}};

    /**
     * Returns the TYPES index for a stall object id. For example, 4877 gives 14, the Magic stall;
     * ids not listed give -1.
     */
    public static int type(int objectId) {
        return switch (objectId) {
            case 635, 6574, 20350 -> 2;
            case 4277, 4705, 4707, 31712, 58103 -> 10;
            case 4278, 11732, 51934, 58102 -> 9;
            case 4706, 4708, 58100 -> 0;
            case 4874, 6166 -> 3;
            case 4875 -> 4;
            case 4876 -> 5;
            case 4877 -> MAGIC_STALL_TYPE;
            case 4878 -> SCIMITAR_STALL_TYPE;
            case 6162, 11731, 30280, 36571, 51935, 58106 -> 16;
            case 6163, 6945, 11730, 51937 -> 1;
            case 6164, 11734, 36570, 58104 -> 12;
            case 6165 -> 19;
            case 7053 -> 8;
            case 11729, 36569, 51933, 58101 -> 6;
            case 11733, 36572, 51936, 58105 -> 13;
            case 17031 -> 11;
            case 28823 -> 7;
            case 30279, 58107 -> 17;
            case 58108 -> 18;
            default -> -1;
        };
    }

    public static int number(int type, int field) {
        // field must name a numeric column (1 to 4), because column 0 and the loot columns fail
        // Integer.parseInt. The row value is parsed first even where a computed value then
        // replaces it.
        int base = Integer.parseInt(TYPES[type][field]);
        return switch (field) {
            // Experience is half of pickpocketExperience for the counterpart's profile, using
            // integer division and floored at 1. pickpocketCounterpart() reads field 1 through the
            // default branch, so this does not recurse.
            case 2 -> {
                OsrsGeneratedContent.ThievingProfile counterpart = OsrsGeneratedContent.thievingProfile(
                        ResourceLocation.fromNamespaceAndPath("anotherscape", pickpocketCounterpart(type)));
                yield (int) Math.max(1L, ThievingRewards.pickpocketExperience(counterpart.minimumCoins(),
                        counterpart.maximumCoins(), counterpart.tier()) / 2L);
            }
            case 3 -> STEAL_TICKS;
            // Takes the larger of the row's field 4 and field 2, at least 10, before increased().
            // For the Tea stall that is max(10, max(5, 16)) = 16. Field 2 here is the raw row
            // value, not the computed experience.
            case 4 -> ThievingRewards.increased(Math.max(10,
                    Math.max(base, Integer.parseInt(TYPES[type][2]))));
            default -> base;
        };
    }

    @Nullable
    public static String lootItem(int type, RandomSource random) {
        // For the Scimitar stall, both draws use the same random source, and the second draw
        // happens only on a hit.
        if (type == SCIMITAR_STALL_TYPE) {
            return random.nextInt(SCIMITAR_DROP_CHANCE) == 0
                    ? SCIMITAR_LOOT.get(random.nextInt(SCIMITAR_LOOT.size()))
                    : null;
        }
        String[] row = TYPES[type];
        // Loot columns start at index 5 and are picked uniformly, so a repeated id weighs more:
        // the Baker's stall gives bread 2 times in 3. Rows with only five entries, such as the Tea
        // stall, give null.
        return row.length > 5 ? row[5 + random.nextInt(row.length - 5)] : null;
    }

    public static int lootCount(String itemId, RandomSource random) {
        return switch (itemId) {
            // nextInt(11) returns 0 to 10, so these six runes come in stacks of 10 to 20.
            case "anotherscape:air_rune", "anotherscape:water_rune", "anotherscape:earth_rune",
                    "anotherscape:fire_rune", "anotherscape:mind_rune", "anotherscape:body_rune" ->
                    10 + random.nextInt(11);
            // These four runes come in stacks of 5 to 10, and every other id gives a single item.
            case "anotherscape:chaos_rune", "anotherscape:cosmic_rune", "anotherscape:nature_rune",
                    "anotherscape:law_rune" -> 5 + random.nextInt(6);
            default -> 1;
        };
    }

    public static final String CLIENT_LEVEL_TAG_PREFIX = "anotherscapeThievingStallLevel:";
    public static final String CLIENT_METADATA_PREFIX = "anotherscape:thieving_stall:";

    public static String clientMetadata(int type) {
        // Appends the level from field 1 to the prefix, so the Vegetable stall gives
        // "anotherscape:thieving_stall:2".
        return CLIENT_METADATA_PREFIX + number(type, 1);
    }

    public static String pickpocketCounterpart(int type) {
        // Thresholds are checked from the highest down, so the first match wins. The Fish stall at
        // 42 gives guard, the Gem stall at 75 gives paladin, and any level under 20 gives man.
        int level = number(type, 1);
        if (level >= 90) return "elf_archer";
        if (level >= 82) return "vyrewatch_sentinel";
        if (level >= 70) return "paladin";
        if (level >= 50) return "wealthy_citizen";
        if (level >= 40) return "guard";
        if (level >= 38) return "master_farmer";
        if (level >= 20) return "ham_member";
        return "man";
    }
}
