/*
 * Builds a seeded 7x7 Corrupted Gauntlet room grid and holds the preparation timing, crafting-cost
 * and reward constants, plus a countdown helper and an armour-based damage scale for Hunllef.
 * generate fixes the start and boss cells and places the three demi-boss rooms on shuffled
 * perimeter cells. It then fills 25 cells from a guaranteed mix of resource and monster rooms and
 * draws the rest uniformly from a pool. One Random seeded from the argument drives both shuffles
 * and the pool draws in a fixed order, so the same seed always gives the same layout.
 */
package com.alsavia.anotherscape.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

final class CorruptedGauntletPlan {
    static final int GRID_SIZE = 7;
    static final int ROOM_COUNT = GRID_SIZE * GRID_SIZE;
    static final int START_ROW = 4;
    static final int START_COLUMN = 3;
    static final int BOSS_ROW = 3;
    static final int BOSS_COLUMN = 3;
    static final int PREPARATION_SECONDS = 450;
    /**
     * 450 seconds at 20 ticks per second gives 9000 ticks; the two speed constants below follow
     * the same rule (1800 and 3600).
     */
    static final int PREPARATION_TICKS = PREPARATION_SECONDS * 20;
    static final int ENTRY_SPEED_SECONDS = 90;
    static final int ENTRY_SPEED_TICKS = ENTRY_SPEED_SECONDS * 20;
    static final int POTION_SPEED_SECONDS = 180;
    static final int POTION_SPEED_TICKS = POTION_SPEED_SECONDS * 20;
    static final int BASIC_WEAPON_SHARDS = 20;
    static final int ATTUNED_WEAPON_SHARDS = 60;
    static final int BASIC_ARMOUR_MATERIALS = 3;
    static final int BASIC_ARMOUR_SHARDS = 120;
    static final int ATTUNED_ARMOUR_MATERIALS = 4;
    static final int ATTUNED_ARMOUR_SHARDS = 180;
    static final int PERFECTED_ARMOUR_MATERIALS = 6;
    static final int PERFECTED_ARMOUR_SHARDS = 240;
    static final int CORRUPTED_REWARD_ROLLS = 3;
    static final int REWARD_SHARDS_MIN = 7;
    static final int REWARD_SHARDS_MAX = 12;
    static final int CRYSTAL_WEAPON_SEED_ONE_IN = 50;
    static final int CRYSTAL_ARMOUR_SEED_ONE_IN = 50;
    static final int ENHANCED_WEAPON_SEED_ONE_IN = 400;
    static final int YOUNGLLEF_ONE_IN = 800;

    enum RoomType {
        START,
        BOSS,
        EMPTY,
        ORE,
        LINUM,
        BARK,
        GRYM,
        FISH,
        MIXED_RESOURCES,
        WEAK_MONSTER,
        STRONG_MONSTER,
        DEMI_BEAR,
        DEMI_DRAGON,
        DEMI_DARK_BEAST
    }

    record Room(int row, int column, RoomType type) { }

    /**
     * Rooms are stored row-major as generate builds them, so room(row, column) reads index
     * row*7+column; for example, the start cell (4,3) is index 31.
     */
    record Layout(long seed, List<Room> rooms) {
        Room room(int row, int column) {
            if (row < 0 || row >= GRID_SIZE || column < 0 || column >= GRID_SIZE) {
                throw new IllegalArgumentException("Room outside 7x7 grid");
            }
            return rooms.get(row * GRID_SIZE + column);
        }

        /**
         * Linear scan of all 49 rooms on each call.
         */
        long count(RoomType type) {
            return rooms.stream().filter(room -> room.type() == type).count();
        }

        EnumSet<RoomType> types() {
            EnumSet<RoomType> found = EnumSet.noneOf(RoomType.class);
            rooms.forEach(room -> found.add(room.type()));
            return found;
        }
    }

    private CorruptedGauntletPlan() { }

    /**
     * Of 49 cells, 47 remain after start and boss. The three demi rooms leave 44, the 25
     * guaranteed types take the next 25, and 19 are drawn from the pool.
     */
    static Layout generate(long seed) {
        Random random = new Random(seed);
        List<Coordinate> ordinary = new ArrayList<>();
        List<Coordinate> perimeter = new ArrayList<>();
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                if ((row == START_ROW && column == START_COLUMN)
                        || (row == BOSS_ROW && column == BOSS_COLUMN)) {
                    continue;
                }
                Coordinate coordinate = new Coordinate(row, column);
                ordinary.add(coordinate);
                // The start and boss cells are skipped before this test, so only ordinary cells
                // can become perimeter candidates; the 7x7 edge gives 24 of them.
                if (row == 0 || column == 0 || row == GRID_SIZE - 1 || column == GRID_SIZE - 1) {
                    perimeter.add(coordinate);
                }
            }
        }

        // Shuffling ordinary before perimeter is part of the seeded sequence; swapping the two
        // calls would change the layout for every seed.
        Collections.shuffle(ordinary, random);
        Collections.shuffle(perimeter, random);
        RoomType[][] types = new RoomType[GRID_SIZE][GRID_SIZE];
        types[START_ROW][START_COLUMN] = RoomType.START;
        types[BOSS_ROW][BOSS_COLUMN] = RoomType.BOSS;
        RoomType[] demis = {RoomType.DEMI_BEAR, RoomType.DEMI_DRAGON, RoomType.DEMI_DARK_BEAST};
        // Each demi room takes one of the first three shuffled perimeter cells. Coordinate is a
        // record, so remove matches by value and those cells are not assigned twice.
        for (int index = 0; index < demis.length; index++) {
            Coordinate coordinate = perimeter.get(index);
            types[coordinate.row()][coordinate.column()] = demis[index];
            ordinary.remove(coordinate);
        }

        RoomType[] guaranteed = {
                RoomType.ORE, RoomType.ORE, RoomType.ORE,
                RoomType.LINUM, RoomType.LINUM, RoomType.LINUM,
                RoomType.BARK, RoomType.BARK, RoomType.BARK,
                RoomType.GRYM, RoomType.GRYM,
                RoomType.FISH, RoomType.FISH, RoomType.FISH,
                RoomType.MIXED_RESOURCES, RoomType.MIXED_RESOURCES,
                RoomType.MIXED_RESOURCES, RoomType.MIXED_RESOURCES,
                RoomType.WEAK_MONSTER, RoomType.WEAK_MONSTER,
                RoomType.WEAK_MONSTER, RoomType.WEAK_MONSTER,
                RoomType.STRONG_MONSTER, RoomType.STRONG_MONSTER, RoomType.STRONG_MONSTER
        };
        // cursor moves through the shuffled ordinary list; the guaranteed types take positions
        // 0..24, and the random fill continues from 25.
        int cursor = 0;
        for (RoomType type : guaranteed) {
            Coordinate coordinate = ordinary.get(cursor++);
            types[coordinate.row()][coordinate.column()] = type;
        }
        RoomType[] randomPool = {
                RoomType.EMPTY, RoomType.ORE, RoomType.LINUM, RoomType.BARK, RoomType.GRYM,
                RoomType.FISH, RoomType.MIXED_RESOURCES, RoomType.WEAK_MONSTER, RoomType.STRONG_MONSTER
        };
        // Each remaining cell gets one of nine types with equal chance; EMPTY can appear only
        // here.
        while (cursor < ordinary.size()) {
            Coordinate coordinate = ordinary.get(cursor++);
            types[coordinate.row()][coordinate.column()] = randomPool[random.nextInt(randomPool.length)];
        }

        // Row-major order, matching the index formula in Layout.room.
        List<Room> rooms = new ArrayList<>(ROOM_COUNT);
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                rooms.add(new Room(row, column, types[row][column]));
            }
        }
        return new Layout(seed, List.copyOf(rooms));
    }

    /**
     * Clamps elapsed time at zero if now is before startedAt and never returns a negative value;
     * for example, now=1000 and startedAt=400 give 9000-600=8400.
     */
    static int remainingTicks(long now, long startedAt) {
        long elapsed = Math.max(0L, now - startedAt);
        return (int) Math.max(0L, PREPARATION_TICKS - elapsed);
    }

    /**
     * The thresholds are checked from highest down: a sum of 9 or more gives 0.5, 6..8 gives
     * 0.625, 3..5 gives 0.8125, and anything lower gives 1.0; for example, a sum of 7 gives 0.625.
     */
    static float hunllefDamageMultiplier(int armourTierSum) {
        if (armourTierSum >= 9) {
            return 0.5F;
        }
        if (armourTierSum >= 6) {
            return 0.625F;
        }
        if (armourTierSum >= 3) {
            return 0.8125F;
        }
        return 1.0F;
    }

    /**
     * Value equality from the record is what lets ordinary.remove drop the demi cells.
     */
    private record Coordinate(int row, int column) { }
}
