/*
 * Defines five fixed-odds prize wheels and turns a ticket in 0 to 9,999 into a prize index, a
 * display label with its odds, and a final rotation for the spin animation. Each wheel keeps a
 * base prize list whose weights sum to TOTAL_WEIGHT. A per-day variant is built from that list by
 * swapping certain slots for enchanted gear and rotating the potion slots. The variant depends
 * only on the wheel, the day number and fixed seeds, so every caller asking about the same day
 * gets the same list, and a roll should be resolved with the same day its prizes were shown for.
 */
package com.alsavia.anotherscape.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class PrizeWheelRewards {
    /**
     * Every wheel's weights must sum to exactly this, so a weight reads as hundredths of a
     * percent: weight 1,500 is 15% and weight 1 is 0.01%.
     */
    public static final int TOTAL_WEIGHT = 10_000;
    public static final int SPIN_TICKS = 80;

    /**
     * List order is slot order on the wheel, and dailyPrizes and gearOptions address slots by
     * index, so moving a prize changes which one is replaced each day; declaration order also
     * matters, because ordinal() feeds the daily seeds and the enchantment levels.
     */
    public enum Wheel {
        FREE("free", "Free", "Free", 0L, List.of(
                item("10 swordfish", "swordfish", 10, 1_500, 0xFF477D72),
                item("10 lobsters", "lobster", 10, 1_800, 0xFF477D72),
                item("8 bread", "minecraft:bread", 8, 1_600, 0xFFB98A63),
                coins("1k GP", 1_000L, 1_500),
                coins("2.5k GP", 2_500L, 1_100),
                coins("5k GP", 5_000L, 800),
                item("Iron sword", "minecraft:iron_sword", 1, 500, 0xFF9299AD),
                item("Bow", "minecraft:bow", 1, 300, 0xFFB98A63),
                coins("10k GP", 10_000L, 250),
                item("Diamond sword", "minecraft:diamond_sword", 1, 100, 0xFF52BEBE),
                coins("25k GP", 25_000L, 30),
                new Prize("Enchanted diamond sword", "minecraft:diamond_sword", 1, 0L, 19, 0xFF9660B4, RewardKind.ENCHANTED_ITEM),
                item("Christmas cracker", "christmas_cracker", 1, 1, 0xFFD36BCF),
                item("1 x Greater experience bottle", "greater_experience_bottle", 1, 500, 0xFF82B84D)
        )),
        BRONZE("bronze", "Bronze", "50k", 50_000L, List.of(
                coins("10k GP", 10_000L, 1_500),
                coins("25k GP", 25_000L, 1_600),
                item("25 lobsters", "lobster", 25, 800, 0xFF477D72),
                coins("37.5k GP", 37_500L, 1_500),
                item("Rune pickaxe", "rune_pickaxe", 1, 400, 0xFF466E98),
                coins("50k GP", 50_000L, 1_000),
                coins("75k GP", 75_000L, 500),
                item("Rune scimitar", "rune_scimitar", 1, 150, 0xFF466E98),
                coins("125k GP", 125_000L, 300),
                coins("250k GP", 250_000L, 100),
                item("Dragon dagger", "dragon_dagger", 1, 30, 0xFFAD4C45),
                coins("500k GP", 500_000L, 20),
                item("5k air runes", "air_rune", 5_000, 600, 0xFF7796AC),
                item("5k mind runes", "mind_rune", 5_000, 400, 0xFFB98A63),
                potion("Attack potion", "attack_potion", 300),
                potion("Strength potion", "strength_potion", 300),
                item("2 x Greater experience bottle", "greater_experience_bottle", 2, 500, 0xFF82B84D)
        )),
        SILVER("silver", "Silver", "100k", 100_000L, List.of(
                coins("25k GP", 25_000L, 1_500),
                coins("50k GP", 50_000L, 1_600),
                item("25 sharks", "shark", 25, 800, 0xFF477D72),
                coins("75k GP", 75_000L, 1_500),
                item("Rune scimitar", "rune_scimitar", 1, 400, 0xFF466E98),
                coins("100k GP", 100_000L, 1_000),
                coins("150k GP", 150_000L, 500),
                item("Dragon scimitar", "dragon_scimitar", 1, 150, 0xFFAD4C45),
                coins("250k GP", 250_000L, 300),
                coins("500k GP", 500_000L, 100),
                item("Abyssal dagger", "abyssal_dagger", 1, 30, 0xFF9660B4),
                coins("1m GP", 1_000_000L, 20),
                item("5k chaos runes", "chaos_rune", 5_000, 600, 0xFFB98A63),
                item("5k nature runes", "nature_rune", 5_000, 400, 0xFF629769),
                potion("Prayer potion", "prayer_potion", 300),
                potion("Super attack", "super_attack", 300),
                item("3 x Greater experience bottle", "greater_experience_bottle", 3, 500, 0xFF82B84D)
        )),
        GOLD("gold", "Gold", "250k", 250_000L, List.of(
                coins("62.5k GP", 62_500L, 1_500),
                coins("125k GP", 125_000L, 1_600),
                item("50 sharks", "shark", 50, 800, 0xFF477D72),
                coins("187.5k GP", 187_500L, 1_500),
                item("Dragon scimitar", "dragon_scimitar", 1, 400, 0xFFAD4C45),
                coins("250k GP", 250_000L, 1_000),
                coins("375k GP", 375_000L, 500),
                item("Dragon pickaxe", "dragon_pickaxe", 1, 150, 0xFFAD4C45),
                coins("625k GP", 625_000L, 300),
                coins("1.25m GP", 1_250_000L, 100),
                item("Abyssal dagger", "abyssal_dagger", 1, 30, 0xFF9660B4),
                coins("2.5m GP", 2_500_000L, 20),
                item("5k death runes", "death_rune", 5_000, 600, 0xFF9299AD),
                item("4k blood runes", "blood_rune", 4_000, 400, 0xFFB5525E),
                potion("Super restore", "super_restore", 300),
                potion("Ranging potion", "ranging_potion", 300),
                item("4 x Greater experience bottle", "greater_experience_bottle", 4, 500, 0xFF82B84D)
        )),
        PLATINUM("platinum", "Platinum", "1m", 1_000_000L, List.of(
                coins("250k GP", 250_000L, 1_499),
                coins("500k GP", 500_000L, 1_600),
                item("64 sharks", "shark", 64, 800, 0xFF477D72),
                coins("750k GP", 750_000L, 1_500),
                item("Abyssal dagger", "abyssal_dagger", 1, 400, 0xFF9660B4),
                coins("1m GP", 1_000_000L, 1_000),
                coins("1.5m GP", 1_500_000L, 500),
                item("Dragon pickaxe", "dragon_pickaxe", 1, 150, 0xFFAD4C45),
                coins("2.5m GP", 2_500_000L, 300),
                coins("5m GP", 5_000_000L, 100),
                item("Armadyl godsword", "armadyl_godsword", 1, 30, 0xFFB5BBD5),
                coins("10m GP", 10_000_000L, 20),
                new Prize("Random pet", "beaver", 1, 0L, 1, 0xFFD36BCF, RewardKind.RANDOM_PET),
                item("4k blood runes", "blood_rune", 4_000, 600, 0xFFB5525E),
                item("5k soul runes", "soul_rune", 5_000, 400, 0xFF9D86BF),
                potion("Super combat", "super_combat_potion", 300),
                potion("Super restore", "super_restore", 300),
                item("5 x Greater experience bottle", "greater_experience_bottle", 5, 500, 0xFF82B84D)
        ));

        private final String id;
        private final String label;
        private final String shortCost;
        private final long cost;
        /**
         * Taken from the base list; the slots replaced each day never hold coin prizes in any
         * wheel, so this also bounds the daily list.
         */
        private final long maxCoinPrize;
        /**
         * Base prizes as declared; only dailyPrizes and landingRotation read this directly, and
         * other callers receive the daily variant through prizes().
         */
        private final List<Prize> prizes;
        /**
         * Holds the list for a single day; a read that sees a different day rebuilds it.
         */
        private volatile DailyPrizes dailyPrizes;

        Wheel(String id, String label, String shortCost, long cost, List<Prize> prizes) {
            this.id = id;
            this.label = label;
            this.shortCost = shortCost;
            this.cost = cost;
            this.prizes = List.copyOf(prizes);
            // orElseThrow would fail on an empty list, so every wheel needs at least one prize; a
            // wheel with no coin prizes gets 0 here.
            this.maxCoinPrize = prizes.stream().mapToLong(Prize::coins).max().orElseThrow();
            // Because this check runs while the enum constants are being created, a bad weight
            // table makes the whole Wheel class fail to initialise rather than failing on the
            // first spin.
            if (prizes.stream().mapToInt(Prize::weight).sum() != TOTAL_WEIGHT
                    || prizes.stream().anyMatch(prize -> prize.weight() <= 0)) {
                throw new IllegalArgumentException("Invalid odds for " + id);
            }
        }

        public String id() { return id; }
        public String label() { return label; }
        public String shortCost() { return shortCost; }
        /**
         * Locale.ROOT with %,d gives comma grouping regardless of the server locale, for example
         * 1000000 becomes "1,000,000".
         */
        public String formattedCost() { return String.format(Locale.ROOT, "%,d", cost); }
        public long cost() { return cost; }
        public boolean isFree() { return this == FREE; }
        public long maxCoinPrize() { return maxCoinPrize; }
        public List<Prize> prizes() { return prizes(today()); }

        /**
         * Two threads may both rebuild the list for a new day, but the result depends only on the
         * wheel and the day, so whichever write lands last stores the same content.
         */
        public List<Prize> prizes(long day) {
            DailyPrizes cached = dailyPrizes;
            if (cached == null || cached.day() != day) {
                cached = new DailyPrizes(day, dailyPrizes(this, day));
                dailyPrizes = cached;
            }

            return cached.prizes();
        }

        /**
         * A null or unknown id falls back to FREE rather than throwing, so an unrecognised request
         * resolves to the no-cost wheel.
         */
        public static Wheel byId(String id) {
            for (Wheel wheel : values()) {
                if (wheel.id.equals(id)) return wheel;
            }

            return FREE;
        }
    }

    public enum RewardKind {
        COINS,
        ITEM,
        RANDOM_PET,
        POTION,
        ENCHANTED_ITEM
    }

    /**
     * Ids are full namespaced keys, for example "minecraft:sharpness" as produced by
     * enchantment(); levels start at 1.
     */
    public record Enchantment(String id, int level) {
        public Enchantment {
            if (id == null || id.isBlank() || level < 1) throw new IllegalArgumentException("Invalid enchantment");
        }
    }

    /**
     * Only COINS prizes carry a non-zero coins value; item, potion and enchanted prizes use
     * itemPath and count instead.
     */
    public record Prize(String label, String itemPath, int count, long coins, int weight, int color, RewardKind kind,
                        List<Enchantment> enchantments) {
        public Prize {
            // List.copyOf makes the stored list immutable and rejects a null list or null
            // elements.
            enchantments = List.copyOf(enchantments);
        }

        /**
         * Supplies the enchantments list so the table entries stay short; an ENCHANTED_ITEM
         * declared this way gets sharpness 2 and unbreaking 1, and every other kind gets none.
         */
        public Prize(String label, String itemPath, int count, long coins, int weight, int color, RewardKind kind) {
            this(label, itemPath, count, coins, weight, color, kind,
                    kind == RewardKind.ENCHANTED_ITEM
                            ? List.of(enchantment("sharpness", 2), enchantment("unbreaking", 1))
                            : List.of());
        }

        /**
         * Formats to two decimals, then strips trailing zeros and a bare point: weight 250 gives
         * "2.50", then "2.5%"; 1,500 gives "15%"; 19 gives "0.19%". The point stops the zero
         * stripping, so "100.00" still ends as "100%".
         */
        public String odds() {
            return String.format(Locale.ROOT, "%.2f", weight / 100.0)
                    .replaceAll("0+$", "")
                    .replaceAll("\\.$", "") + "%";
        }

        public boolean isCoins() { return kind == RewardKind.COINS; }
        public boolean isRandomPet() { return kind == RewardKind.RANDOM_PET; }
        public boolean isPotion() { return kind == RewardKind.POTION; }
        public boolean isEnchanted() { return kind == RewardKind.ENCHANTED_ITEM; }
    }

    private PrizeWheelRewards() {
    }

    /**
     * Reads the clock separately from any earlier prizes() call, so near UTC midnight the index
     * can refer to the next day's list; pass an explicit day to keep both the same.
     */
    public static int indexForRoll(Wheel wheel, int ticket) {
        return indexForRoll(wheel, today(), ticket);
    }

    /**
     * Walks the cumulative weights. On FREE, ticket 3,299 minus 1,500 leaves 1,799, then minus
     * 1,800 gives -1, so index 1 (the lobsters) wins; ticket 3,300 reaches index 2.
     */
    public static int indexForRoll(Wheel wheel, long day, int ticket) {
        if (ticket < 0 || ticket >= TOTAL_WEIGHT) throw new IllegalArgumentException("Invalid wheel ticket");

        List<Prize> prizes = wheel.prizes(day);
        for (int index = 0; index < prizes.size(); index++) {
            ticket -= prizes.get(index).weight();
            if (ticket < 0) return index;
        }

        // Reached only if the weights total less than TOTAL_WEIGHT; dailyPrizes copies each
        // replaced slot's weight, so the daily total matches the validated base total.
        throw new IllegalStateException("Prize wheel weights must total " + TOTAL_WEIGHT);
    }

    /**
     * Slot i sits at angle -i·2π/n. The result always adds five full turns plus the shortest
     * forward distance to that angle. With 14 slots, prize 1 and start 0, the target is about
     * -0.449, the advance is about 5.834, and the result is 10π + 5.834 ≈ 37.25.
     */
    public static double landingRotation(Wheel wheel, int prize, double start) {
        if (prize < 0 || prize >= wheel.prizes.size()) throw new IllegalArgumentException("Invalid wheel prize");

        double turn = Math.PI * 2;
        // The base list's size is used; the daily list has the same size because dailyPrizes only
        // replaces entries in place.
        double target = -prize * turn / wheel.prizes.size();
        // Java's % keeps the sign of the dividend, so adding a turn and taking % again puts the
        // advance in [0, 2π), and the wheel never spins backwards.
        double advance = ((target - start) % turn + turn) % turn;
        return start + turn * 5 + advance;
    }

    /**
     * Every coin prize shares one item path with count 1; the amount lives in coins, and the
     * colour steps up at 100k and again at 500k.
     */
    private static Prize coins(String label, long coins, int weight) {
        return new Prize(label, "coins_10000", 1, coins, weight,
                coins >= 500_000L ? 0xFFB88B32 : coins >= 100_000L ? 0xFF8F7138 : 0xFF665339,
                RewardKind.COINS);
    }

    private static Prize item(String label, String path, int count, int weight, int color) {
        return new Prize(label, path, count, 0L, weight, color, RewardKind.ITEM);
    }

    private static Prize potion(String label, String path, int weight) {
        return new Prize(label, path, 1, 0L, weight, 0xFF6B9C87, RewardKind.POTION);
    }

    /**
     * Whole days since the Unix epoch in UTC, so every wheel rolls over to a new day together at
     * UTC midnight.
     */
    public static long today() {
        return Math.floorDiv(System.currentTimeMillis(), 86_400_000L);
    }

    private record DailyPrizes(long day, List<Prize> prizes) {
    }

    private enum GearType {MELEE, TOOL, ARMOR, BOW}

    private record Gear(String path, GearType type) {
    }

    /**
     * Starts from a mutable copy of the base list and replaces prizes in place, keeping each
     * slot's weight, so the odds per slot never change from day to day; only the contents do.
     */
    private static List<Prize> dailyPrizes(Wheel wheel, long day) {
        List<Prize> result = new ArrayList<>(wheel.prizes);
        // These indices must line up with the cases in gearOptions; on FREE they replace the iron
        // sword, bow, diamond sword and enchanted diamond sword.
        int[] slots = wheel.isFree() ? new int[]{6, 7, 9, 11} : new int[]{4, 7, 10};
        for (int slot : slots) {
            Prize original = result.get(slot);
            List<Gear> options = gearOptions(wheel, slot);
            // Wheel and slot enter the seed, so each slot follows its own rotation even when two
            // slots offer the same gear.
            long seed = 0x4F535253L + wheel.ordinal() * 97L + slot * 13L;
            Gear gear = options.get(dailyChoice(day, seed, options.size()));
            // The offset seed gives the enchantment variant a rotation independent of the gear
            // choice, picking one of three variants per day.
            List<Enchantment> enchantments = enchantments(gear.type(), wheel.ordinal(), dailyChoice(day, seed + 7919L, 3));
            result.set(slot, new Prize("Enchanted " + itemName(gear.path()), gear.path(), 1, 0L,
                    original.weight(), 0xFF9660B4, RewardKind.ENCHANTED_ITEM, enchantments));
        }

        // Each paid wheel declares two POTION slots, and both are overwritten here with potions
        // from that tier's rotation.
        if (!wheel.isFree()) {
            List<String> options = potionOptions(wheel);
            int[] order = dailyOrder(day, 0x504F54494F4EL + wheel.ordinal() * 37L, options.size());
            // Slot k takes position (start + k) mod 6 of the cycle's order; the order is a
            // permutation, so the two potion slots never show the same potion on one day.
            int start = Math.floorMod(day, options.size());
            int potionSlot = 0;
            int defaultCount = switch (wheel) {
                case BRONZE -> 4;
                case SILVER -> 6;
                case GOLD -> 8;
                case PLATINUM -> 12;
                default -> throw new IllegalArgumentException("Free wheel has no potion slots");
            };
            for (int slot = 0; slot < result.size(); slot++) {
                Prize original = result.get(slot);
                if (!original.isPotion()) continue;

                String path = options.get(order[(start + potionSlot++) % options.size()]);
                // Restore and combat potions come in stacks of 64; everything else uses the tier's
                // count, for example BRONZE gives "4 x Attack potion".
                int count = switch (path) {
                    case "super_restore", "super_combat_potion" -> 64;
                    default -> defaultCount;
                };
                result.set(slot, new Prize(count + " x " + itemName(path), path, count, 0L, original.weight(),
                        original.color(), RewardKind.POTION));
            }
        }

        // Returned immutable, so the cached list can be shared among callers without copying.
        return List.copyOf(result);
    }

    /**
     * Days are grouped into cycles of size consecutive days, and the position within a cycle
     * indexes that cycle's order. With size 4, days 8 to 11 form cycle 2 and read positions 0 to
     * 3, so each choice appears once per cycle.
     */
    private static int dailyChoice(long day, long seed, int size) {
        return dailyOrder(day, seed, size)[Math.floorMod(day, size)];
    }

    private static int[] dailyOrder(long day, long seed, int size) {
        // With at least three entries, the swap below touches only positions 0 and 1 and never the
        // last one, so the previous cycle's unswapped last entry matches what was actually shown
        // on the day before.
        if (size < 3) throw new IllegalArgumentException("Daily rotation requires at least three choices");

        long cycle = Math.floorDiv(day, size);
        int[] order = shuffledOrder(cycle, seed, size);
        // Recomputes the previous cycle's shuffle instead of storing it, which keeps the result a
        // pure function of day, seed and size.
        int previousLast = shuffledOrder(cycle - 1L, seed, size)[size - 1];
        // Keep the last choice of the previous cycle from repeating on the first day of this one.
        if (order[0] == previousLast) {
            int first = order[0];
            order[0] = order[1];
            order[1] = first;
        }
        return order;
    }

    /**
     * The same cycle, seed and size always yield the same permutation, since java.util.Random's
     * sequence is fixed by its specification.
     */
    private static int[] shuffledOrder(long cycle, long seed, int size) {
        long mixed = cycle + seed;
        // A 64-bit bit-mixing step spreads neighbouring cycle values apart, so consecutive cycles
        // seed Random with very different values.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;

        Random random = new Random(mixed);
        int[] order = new int[size];
        for (int index = 0; index < size; index++) order[index] = index;
        // Fisher–Yates shuffle: each position from the end swaps with a random index at or below
        // it, giving a uniform permutation of 0 to size-1.
        for (int index = size - 1; index > 0; index--) {
            int other = random.nextInt(index + 1);
            int value = order[index];
            order[index] = order[other];
            order[other] = value;
        }
        return order;
    }

    /**
     * Every list holds four entries, and each inner default branch covers the last replaced slot
     * (11 on FREE, 10 elsewhere).
     */
    private static List<Gear> gearOptions(Wheel wheel, int slot) {
        return switch (wheel) {
            case FREE -> switch (slot) {
                case 6 -> List.of(melee("minecraft:iron_sword"), tool("minecraft:iron_pickaxe"),
                        tool("minecraft:iron_axe"), armor("minecraft:iron_helmet"));
                case 7 -> List.of(bow("minecraft:bow"), armor("minecraft:iron_chestplate"),
                        armor("minecraft:iron_leggings"), armor("minecraft:iron_boots"));
                case 9 -> List.of(melee("minecraft:diamond_sword"), tool("minecraft:diamond_pickaxe"),
                        armor("minecraft:diamond_helmet"), armor("minecraft:diamond_boots"));
                default -> List.of(melee("minecraft:diamond_sword"), tool("minecraft:diamond_pickaxe"),
                        armor("minecraft:diamond_chestplate"), armor("minecraft:diamond_leggings"));
            };
            case BRONZE -> switch (slot) {
                case 4 -> List.of(tool("rune_pickaxe"), tool("rune_axe"), armor("rune_full_helm"), armor("rune_platelegs"));
                case 7 -> List.of(melee("rune_scimitar"), melee("rune_mace"), melee("rune_2h_sword"), armor("rune_platebody"));
                default -> List.of(melee("dragon_dagger"), melee("dragon_mace"), melee("dragon_sword"), melee("dragon_scimitar"));
            };
            case SILVER -> switch (slot) {
                case 4 -> List.of(melee("rune_scimitar"), armor("rune_platebody"), bow("magic_shortbow"), tool("rune_pickaxe"));
                case 7 -> List.of(melee("dragon_scimitar"), tool("dragon_axe"), armor("dragon_boots"), melee("dragon_sword"));
                default -> List.of(melee("abyssal_dagger"), melee("abyssal_bludgeon"), melee("dragon_warhammer"), melee("dragon_hunter_lance"));
            };
            case GOLD -> switch (slot) {
                case 4 -> List.of(melee("dragon_scimitar"), armor("dragon_platelegs"), armor("dragon_platebody"), melee("dragon_sword"));
                case 7 -> List.of(tool("dragon_pickaxe"), tool("dragon_axe"), armor("dragon_full_helm"), armor("dragon_platebody"));
                default -> List.of(melee("abyssal_dagger"), melee("abyssal_bludgeon"), melee("dragon_warhammer"), bow("scorching_bow"));
            };
            case PLATINUM -> switch (slot) {
                case 4 -> List.of(melee("abyssal_dagger"), melee("abyssal_bludgeon"), armor("bandos_chestplate"), armor("bandos_tassets"));
                case 7 -> List.of(tool("dragon_pickaxe"), tool("dragon_axe"), bow("scorching_bow"), armor("dragon_platebody"));
                default -> List.of(melee("armadyl_godsword"), melee("bandos_godsword"), melee("saradomin_godsword"), melee("zamorak_godsword"));
            };
        };
    }

    /**
     * Six options per paid wheel; FREE's empty list would fail dailyOrder's size check, but
     * dailyPrizes never asks for it.
     */
    private static List<String> potionOptions(Wheel wheel) {
        return switch (wheel) {
            case BRONZE -> List.of("attack_potion", "strength_potion", "restore_potion",
                    "energy_potion", "antipoison", "agility_potion");
            case SILVER -> List.of("prayer_potion", "super_attack", "super_strength",
                    "super_defence", "antifire_potion", "agility_potion");
            case GOLD -> List.of("super_restore", "ranging_potion", "super_combat_potion",
                    "antifire_potion", "prayer_potion", "super_strength");
            case PLATINUM -> List.of("super_combat_potion", "super_restore", "ranging_potion",
                    "antifire_potion", "super_attack", "super_defence");
            default -> List.of();
        };
    }

    private static List<Enchantment> enchantments(GearType type, int tier, int variant) {
        // The tier is the wheel's ordinal, so FREE to PLATINUM get power 2, 3, 4, 5, 5, utility 1,
        // 1, 2, 3, 3 and armour protection 1, 2, 3, 4, 4; a GOLD melee piece on variant 2 gets
        // sharpness 5 and fire_aspect 2.
        int power = Math.min(5, tier + 2);
        int utility = Math.max(1, Math.min(3, tier));
        return switch (type) {
            case MELEE -> switch (variant) {
                case 0 -> List.of(enchantment("sharpness", power), enchantment("unbreaking", utility));
                case 1 -> List.of(enchantment("smite", power), enchantment("looting", utility));
                default -> List.of(enchantment("sharpness", power), enchantment("fire_aspect", Math.min(2, utility)));
            };
            case TOOL -> switch (variant) {
                case 0 -> List.of(enchantment("efficiency", power), enchantment("unbreaking", utility));
                case 1 -> List.of(enchantment("efficiency", power), enchantment("fortune", utility));
                default -> List.of(enchantment("efficiency", power), enchantment("silk_touch", 1));
            };
            case ARMOR -> {
                String protectionPath = switch (variant) {
                    case 0 -> "protection";
                    case 1 -> "fire_protection";
                    default -> "blast_protection";
                };
                yield List.of(enchantment(protectionPath, Math.min(4, tier + 1)), enchantment("unbreaking", utility));
            }
            case BOW -> switch (variant) {
                case 0 -> List.of(enchantment("power", power), enchantment("unbreaking", utility));
                case 1 -> List.of(enchantment("power", power), enchantment("punch", Math.min(2, utility)));
                default -> List.of(enchantment("power", power), enchantment("flame", 1));
            };
        };
    }

    /**
     * Prefixes the minecraft namespace, so callers pass bare names such as "sharpness".
     */
    private static Enchantment enchantment(String path, int level) {
        return new Enchantment("minecraft:" + path, level);
    }

    private static Gear melee(String path) {
        return new Gear(path, GearType.MELEE);
    }

    private static Gear tool(String path) {
        return new Gear(path, GearType.TOOL);
    }

    private static Gear armor(String path) {
        return new Gear(path, GearType.ARMOR);
    }

    private static Gear bow(String path) {
        return new Gear(path, GearType.BOW);
    }

    /**
     * Drops any namespace up to the first colon, turns underscores into spaces and capitalises the
     * first letter: "minecraft:diamond_sword" becomes "Diamond sword". The name after the colon
     * must be non-empty.
     */
    private static String itemName(String path) {
        String name = path.substring(path.indexOf(':') + 1).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
