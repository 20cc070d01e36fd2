/*
 * Builds a themed tower through an ArenaPlacer by writing block states cell by cell and box by
 * box. The tower has a style-shaped shell, five stacked floors joined by alternating stair
 * flights, a door and windows, per-floor dividers, runes and lantern posts, and an elliptical
 * domed house on top. When radius is at least 14 it also adds a basement with ore seams and two
 * huts linked by trim paths. Later writes overwrite earlier ones, so the order inside build
 * matters: air fills cut openings into walls already placed, and stair headroom opens holes in the
 * floors above. houseFloorY and monsterFloorY repeat the vertical layout that build uses, so
 * callers can locate the same floors.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.function.BiPredicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SlayerTowerBuilder {
    /**
     * Number of stacked floors, indexed 0 to 4. Floor 0 is the ground slab at baseY, and floors 1
     * to 4 are raised by floorSpacing steps.
     */
    private static final int MONSTER_FLOORS = 5;

    /**
     * Besides choosing the palette and the footprint shape, the ordinal feeds the ore rotation in
     * buildBasement and the hut axis in buildOutsideHuts. Reordering these constants therefore
     * changes the output.
     */
    public enum Style {
        GOTHIC,
        DESERT,
        FROZEN,
        FOREST,
        VOLCANIC,
        END,
        SWAMP,
        CRYSTAL
    }

    private SlayerTowerBuilder() {
    }

    /**
     * The tower shell is capped with trim at baseY + shaftHeight, so the house floor sits one
     * block above that cap. Example: baseY 64 and shaftHeight 40 give 105.
     */
    public static int houseFloorY(int baseY, int shaftHeight) {
        return baseY + shaftHeight + 1;
    }

    /**
     * Uses the same spacing as build. Example: shaftHeight 40 gives spacing 8, so index 3 maps to
     * baseY + 24, and index 9 is clamped to 4, giving baseY + 32.
     */
    public static int monsterFloorY(int baseY, int shaftHeight, int floorIndex) {
        int clampedFloor = Math.max(0, Math.min(MONSTER_FLOORS - 1, floorIndex));
        return baseY + clampedFloor * floorSpacing(shaftHeight);
    }

    /**
     * Steps run in this order: shell, inner floors, stairs, door, windows, per-floor fittings,
     * damage, house, final flight, then the optional basement and huts. Each later step may
     * replace blocks laid by an earlier one.
     */
    public static void build(ArenaPlacer p, int centerX, int baseY, int centerZ, int radius, int shaftHeight, Style style) {
        BlockState floor = floor(style);
        BlockState wall = wall(style);
        BlockState trim = trim(style);
        BlockState roof = roof(style);
        BlockState glass = glass(style);
        BlockState rune = rune(style);
        // The per-style offsets stretch or shrink each axis only for large towers. Example: GOTHIC
        // with radius 20 gives radiusX 21 and radiusZ 22, and FROZEN gives 19 and 22.
        int radiusX = radius + (radius >= 14 ? footprintXOffset(style) : 0);
        int radiusZ = radius + (radius >= 14 ? footprintZOffset(style) : 0);
        // Starting from the smaller axis, the radius shrinks until the stair flights fit inside
        // the footprint.
        int stairRadius = fitStairRadius(style, radiusX, radiusZ);
        // Captures the final radii so that fillWallCells can test the same shape that the walls
        // were built from.
        BiPredicate<Integer, Integer> towerShape = (x, z) -> insideFootprint(style, x, z, radiusX, radiusZ);
        int spacing = floorSpacing(shaftHeight);

        // Lays the ground slab at baseY, the hollow wall ring from baseY + 1 up to the cap, then
        // the trim cap at baseY + shaftHeight.
        buildFootprintFloor(p, centerX, baseY, centerZ, radiusX, radiusZ, style, floor);
        buildFootprintWalls(p, centerX, baseY + 1, centerZ, radiusX, radiusZ, baseY + shaftHeight, style, wall);
        buildFootprintFloor(p, centerX, baseY + shaftHeight, centerZ, radiusX, radiusZ, style, trim);

        // Floors 1 to 4 use radii one smaller, so they fill the space inside the wall ring instead
        // of overwriting the wall cells.
        for (int floorIndex = 1; floorIndex < MONSTER_FLOORS; floorIndex++) {
            int floorY = baseY + floorIndex * spacing;
            buildFootprintFloor(p, centerX, floorY, centerZ, radiusX - 1, radiusZ - 1, style, floor);
        }

        // Four flights link floor i to floor i + 1. Even i runs on the west side heading north,
        // odd i on the east side heading south, so consecutive flights sit on opposite sides.
        for (int floorIndex = 0; floorIndex < MONSTER_FLOORS - 1; floorIndex++) {
            int lowerFloorY = baseY + floorIndex * spacing;
            int upperFloorY = baseY + (floorIndex + 1) * spacing;
            buildStairFlight(p, centerX, centerZ, stairRadius, lowerFloorY, upperFloorY, stairs(style), floor,
                    floorIndex % 2 == 0);
        }

        // The door is at least 5 wide and cut in the south wall (+Z). Example: a smaller axis of
        // 20 gives doorWidth 5, an 11-wide opening framed by trim up to baseY + 6.
        int doorWidth = Math.max(2, Math.min(radiusX, radiusZ) / 4);
        // The box spans only z from 1 outward, so only wall cells on the +Z half inside the strip
        // |x| <= doorWidth are cleared. This gives an opening five blocks tall.
        fillWallCells(p, towerShape, centerX, centerZ, -doorWidth, baseY + 1, 1, doorWidth,
                baseY + 5, radiusZ, Blocks.AIR.defaultBlockState());
        // The trim jambs are one column outside the opening on each side; the next fill adds the
        // lintel row at baseY + 6 across both jambs.
        fillWallCells(p, towerShape, centerX, centerZ, -doorWidth - 1, baseY + 1, 1, -doorWidth - 1,
                baseY + 6, radiusZ, trim);
        fillWallCells(p, towerShape, centerX, centerZ, doorWidth + 1, baseY + 1, 1, doorWidth + 1,
                baseY + 6, radiusZ, trim);
        fillWallCells(p, towerShape, centerX, centerZ, -doorWidth - 1, baseY + 6, 1, doorWidth + 1,
                baseY + 6, radiusZ, trim);

        // Each floor gets three glass bands three blocks tall and seven wide, centred on the west,
        // east and north walls. The south wall, where the door is cut, gets none.
        for (int floorIndex = 0; floorIndex < MONSTER_FLOORS; floorIndex++) {
            int windowY = baseY + floorIndex * spacing + 2;
            fillWallCells(p, towerShape, centerX, centerZ, -radiusX, windowY, -3, -1, windowY + 2, 3, glass);
            fillWallCells(p, towerShape, centerX, centerZ, 1, windowY, -3, radiusX, windowY + 2, 3, glass);
            fillWallCells(p, towerShape, centerX, centerZ, -3, windowY, -radiusZ, 3, windowY + 2, -1, glass);
        }

        for (int floorIndex = 0; floorIndex < MONSTER_FLOORS; floorIndex++) {
            int floorY = baseY + floorIndex * spacing;
            // The top floor's ceiling is one below the trim cap; any other floor's ceiling is one
            // below the next floor. The Math.min clamps below keep posts and dividers from
            // reaching into the floor above.
            int ceilingY = floorIndex == MONSTER_FLOORS - 1 ? baseY + shaftHeight - 1 : baseY + (floorIndex + 1) * spacing - 1;
            // Floor 1 gets an east-west bar 11 long and 3 deep; every other floor gets the same
            // bar turned north-south.
            int dividerX = floorIndex == 1 ? 5 : 1;
            int dividerZ = floorIndex == 1 ? 1 : 5;
            p.fill(centerX - dividerX, floorY + 1, centerZ - dividerZ, centerX + dividerX,
                    Math.min(floorY + 3, ceilingY), centerZ + dividerZ, trim);
            // Hollowing the central 3x3 splits the bar into two 4-long pieces. Example: on floor
            // 1, trim remains at x offsets -5..-2 and 2..5.
            p.fill(centerX - 1, floorY + 1, centerZ - 1, centerX + 1, Math.min(floorY + 3, ceilingY),
                    centerZ + 1, Blocks.AIR.defaultBlockState());
            // The rune is written at floorY itself, so it replaces floor blocks rather than
            // sitting on them.
            buildRune(p, centerX, floorY, centerZ, rune, floorIndex);
            // Four trim posts, each three tall with a lantern on top, stand six blocks in from the
            // extreme x and z of the footprint.
            for (int x : new int[]{centerX - radiusX + 6, centerX + radiusX - 6}) {
                for (int z : new int[]{centerZ - radiusZ + 6, centerZ + radiusZ - 6}) {
                    p.fill(x, floorY + 1, z, x, Math.min(floorY + 3, ceilingY), z, trim);
                    p.set(x, Math.min(floorY + 4, ceilingY), z, Blocks.LANTERN.defaultBlockState());
                }
            }
        }

        // Runs after the walls and windows so that its air fills punch holes into the finished
        // shell.
        addBrokenOvergrownDetails(p, centerX, baseY, centerZ, radiusX, radiusZ, shaftHeight, style, trim);

        // Example: radiusX 21 and radiusZ 22 give house radii 18 and 17; the minimums 7 and 6 only
        // take over for small footprints.
        int houseY = houseFloorY(baseY, shaftHeight);
        int houseRadiusX = Math.max(7, radiusX - 3);
        int houseRadiusZ = Math.max(6, radiusZ - 5);
        buildEllipseFloor(p, centerX, houseY, centerZ, houseRadiusX, houseRadiusZ, floor, trim);
        buildEllipseWalls(p, centerX, houseY + 1, centerZ, houseRadiusX, houseRadiusZ, houseY + 4, wall);
        p.ellipsoidDome(centerX, houseY + 3, centerZ, houseRadiusX, houseRadiusZ, 7, roof, glass);
        // This door opening on the +Z side is five wide and four tall. It is cut after the walls
        // and the dome, so it clears whatever either of them put in that box.
        p.fill(centerX - 2, houseY + 1, centerZ + houseRadiusZ - 1, centerX + 2, houseY + 4,
                centerZ + houseRadiusZ + 1, Blocks.AIR.defaultBlockState());
        // The house windows use the ellipse test, so only the house's own boundary cells on the
        // north, west and east sides become glass, in two rows.
        BiPredicate<Integer, Integer> houseShape = (x, z) -> insideEllipse(x, z, houseRadiusX, houseRadiusZ);
        fillWallCells(p, houseShape, centerX, centerZ, -4, houseY + 2, -houseRadiusZ, 4, houseY + 3,
                -1, glass);
        fillWallCells(p, houseShape, centerX, centerZ, -houseRadiusX, houseY + 2, -3, -1, houseY + 3,
                3, glass);
        fillWallCells(p, houseShape, centerX, centerZ, 1, houseY + 2, -3, houseRadiusX, houseY + 3,
                3, glass);
        decorateHeadquarters(p, centerX, houseY, centerZ, houseRadiusX, houseRadiusZ, style, trim, rune);
        // Climbs from floor 4 to the house floor. Its steps and headroom replace cells of the trim
        // cap and the house floor along the flight. Example: shaftHeight 40 gives a rise of 41 -
        // 32 = 9.
        buildStairFlight(p, centerX, centerZ, stairRadius, monsterFloorY(baseY, shaftHeight, MONSTER_FLOORS - 1),
                houseY, stairs(style), floor, true);
        // The basement and huts use the requested radius, so they follow the same threshold as the
        // footprint offsets.
        if (radius >= 14) {
            buildBasement(p, centerX, baseY, centerZ, radiusX, radiusZ, style, floor, wall, trim);
            buildOutsideHuts(p, centerX, baseY, centerZ, radius, radiusX, radiusZ, style, floor, wall, roof, trim);
        }
    }

    /**
     * Writes a one-block-thick slab of every cell inside the style shape within the bounding box
     * of the radii.
     */
    private static void buildFootprintFloor(ArenaPlacer p, int centerX, int y, int centerZ, int radiusX,
            int radiusZ, Style style, BlockState state) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (insideFootprint(style, x, z, radiusX, radiusZ)) {
                    p.set(centerX + x, y, centerZ + z, state);
                }
            }
        }
    }

    /**
     * Only boundary cells, those inside with at least one 4-neighbour outside, get a full column
     * from minY to maxY. The result is a hollow ring one block thick.
     */
    private static void buildFootprintWalls(ArenaPlacer p, int centerX, int minY, int centerZ, int radiusX, int radiusZ,
            int maxY, Style style, BlockState state) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!insideFootprint(style, x, z, radiusX, radiusZ)) {
                    continue;
                }
                if (!insideFootprint(style, x - 1, z, radiusX, radiusZ)
                        || !insideFootprint(style, x + 1, z, radiusX, radiusZ)
                        || !insideFootprint(style, x, z - 1, radiusX, radiusZ)
                        || !insideFootprint(style, x, z + 1, radiusX, radiusZ)) {
                    p.fill(centerX + x, minY, centerZ + z, centerX + x, maxY, centerZ + z, state);
                }
            }
        }
    }

    /**
     * minX, maxX, minZ and maxZ are offsets from the centre, while minY and maxY are absolute
     * heights. The box only limits which wall cells are considered.
     */
    private static void fillWallCells(ArenaPlacer p, BiPredicate<Integer, Integer> inside, int centerX, int centerZ,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
        // Only cells inside the shape with a 4-neighbour outside are touched, so the fill follows
        // a curved wall instead of the bounding box edge.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (inside.test(x, z) && (!inside.test(x - 1, z) || !inside.test(x + 1, z)
                        || !inside.test(x, z - 1) || !inside.test(x, z + 1))) {
                    p.fill(centerX + x, minY, centerZ + z, centerX + x, maxY, centerZ + z, state);
                }
            }
        }
    }

    /**
     * The result is the smaller radius, or 4 if shrinking reaches that floor; a smaller starting
     * radius is returned unchanged. Example: FROZEN with radiusX 19 and radiusZ 22 tests against
     * an 18 by 21 ellipse; 19 and 18 fail the first point, so the result is 17.
     */
    private static int fitStairRadius(Style style, int radiusX, int radiusZ) {
        int stairRadius = Math.min(radiusX, radiusZ);
        // Tests the outer step corner and the outer landing corner against the inset upper floor.
        while (stairRadius > 4
                && (!insideFootprint(style, stairRadius - 3, stairRadius - 4, radiusX - 1, radiusZ - 1)
                || !insideFootprint(style, stairRadius - 2, stairRadius - 6, radiusX - 1, radiusZ - 1))) {
            stairRadius--;
        }
        return stairRadius;
    }

    /**
     * The bounding-box test comes first, so every style stays within plus or minus radiusX and
     * radiusZ.
     */
    private static boolean insideFootprint(Style style, int x, int z, int radiusX, int radiusZ) {
        int absX = Math.abs(x);
        int absZ = Math.abs(z);
        if (absX > radiusX || absZ > radiusZ) {
            return false;
        }
        return switch (style) {
            // GOTHIC, FOREST, VOLCANIC and END are the union of two narrowed bands, which removes
            // a rectangular notch at each corner. Example: GOTHIC with radii 21 and 22 drops cells
            // with |x| in 20..21 and |z| in 19..22.
            case GOTHIC -> absX <= radiusX - 2 || absZ <= radiusZ - 4;
            // The diagonal bound cuts triangular chamfers off the corners.
            case DESERT -> absX + absZ <= radiusX + radiusZ - 4;
            // This is the ellipse equation multiplied through by radiusX²·radiusZ². The long casts
            // keep the four-factor products from overflowing int.
            case FROZEN, SWAMP -> (long) x * x * radiusZ * radiusZ + (long) z * z * radiusX * radiusX
                    <= (long) radiusX * radiusX * radiusZ * radiusZ;
            case FOREST -> absX <= radiusX - 4 || absZ <= radiusZ - 2;
            case VOLCANIC -> absX <= radiusX - 3 || absZ <= radiusZ - 3;
            case END -> absX <= radiusX - 2 || absZ <= radiusZ - 5;
            // Without a per-axis narrowing, this diamond test clipped by the box only trims
            // corners once |x| + |z| exceeds the larger radius plus 5.
            case CRYSTAL -> absX + absZ <= Math.max(radiusX, radiusZ) + 5;
        };
    }

    /**
     * The arm length grows with the floor index. An even rotation draws the full arm along x and a
     * short arm of plus or minus 2 along z; an odd rotation swaps them. Example: floor 3 gives a z
     * arm from -7 to 7 and an x arm from -2 to 2.
     */
    private static void buildRune(ArenaPlacer p, int centerX, int y, int centerZ, BlockState rune, int rotation) {
        int arm = 4 + rotation;
        for (int step = -arm; step <= arm; step++) {
            if (rotation % 2 == 0 || Math.abs(step) <= 2) {
                p.set(centerX + step, y, centerZ, rune);
            }
            if (rotation % 2 == 1 || Math.abs(step) <= 2) {
                p.set(centerX, y, centerZ + step, rune);
            }
        }
        // Four dots at the diagonal offsets of plus or minus 2 are added on every floor, whatever
        // the rotation.
        p.set(centerX - 2, y, centerZ - 2, rune);
        p.set(centerX + 2, y, centerZ - 2, rune);
        p.set(centerX - 2, y, centerZ + 2, rune);
        p.set(centerX + 2, y, centerZ + 2, rune);
    }

    /**
     * Clears two gaps near the east and north extremities, adds a trim pillar just inside the east
     * side, and places a cracked brick and two cobwebs. FOREST and SWAMP also get leaf clumps and
     * a moss carpet.
     */
    private static void addBrokenOvergrownDetails(ArenaPlacer p, int centerX, int baseY, int centerZ, int radiusX,
            int radiusZ, int shaftHeight, Style style, BlockState trim) {
        // Example: shaftHeight 40 puts the upper damage at baseY + 33; short shafts are held at no
        // less than baseY + 8.
        int upperY = baseY + Math.max(8, shaftHeight - 7);
        p.fill(centerX + radiusX, upperY, centerZ - 2, centerX + radiusX, upperY + 2, centerZ + 1,
                Blocks.AIR.defaultBlockState());
        p.fill(centerX - 1, upperY + 2, centerZ - radiusZ, centerX + 2, upperY + 4, centerZ - radiusZ,
                Blocks.AIR.defaultBlockState());
        p.fill(centerX + radiusX - 1, upperY - 2, centerZ + 4, centerX + radiusX - 1, upperY + 1, centerZ + 4,
                trim);
        p.set(centerX - radiusX + 1, baseY + 3, centerZ - 5, Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        p.set(centerX + 5, baseY + 5, centerZ - radiusZ + 1, Blocks.COBWEB.defaultBlockState());
        p.set(centerX - 6, upperY, centerZ + radiusZ - 1, Blocks.COBWEB.defaultBlockState());
        if (style == Style.FOREST || style == Style.SWAMP) {
            BlockState growth = style == Style.FOREST ? Blocks.OAK_LEAVES.defaultBlockState()
                    : Blocks.MANGROVE_LEAVES.defaultBlockState();
            p.fill(centerX - radiusX, baseY + 1, centerZ + 5, centerX - radiusX + 2, baseY + 5, centerZ + 8,
                    growth);
            p.fill(centerX + radiusX - 3, upperY - 1, centerZ - 8, centerX + radiusX, upperY + 2, centerZ - 5,
                    growth);
            p.set(centerX - 4, baseY + 1, centerZ + radiusZ - 2, Blocks.MOSS_CARPET.defaultBlockState());
        }
    }

    /**
     * Cells on the ellipse boundary get the edge state and interior cells get the floor state,
     * giving a rim in trim when called from build.
     */
    private static void buildEllipseFloor(ArenaPlacer p, int centerX, int y, int centerZ, int radiusX,
            int radiusZ, BlockState floor, BlockState edge) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!insideEllipse(x, z, radiusX, radiusZ)) {
                    continue;
                }
                boolean boundary = !insideEllipse(x - 1, z, radiusX, radiusZ)
                        || !insideEllipse(x + 1, z, radiusX, radiusZ)
                        || !insideEllipse(x, z - 1, radiusX, radiusZ)
                        || !insideEllipse(x, z + 1, radiusX, radiusZ);
                p.set(centerX + x, y, centerZ + z, boundary ? edge : floor);
            }
        }
    }

    /**
     * Uses the same boundary test as buildEllipseFloor, so the wall columns stand exactly on the
     * rim cells.
     */
    private static void buildEllipseWalls(ArenaPlacer p, int centerX, int minY, int centerZ, int radiusX,
            int radiusZ, int maxY, BlockState wall) {
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!insideEllipse(x, z, radiusX, radiusZ)) {
                    continue;
                }
                boolean boundary = !insideEllipse(x - 1, z, radiusX, radiusZ)
                        || !insideEllipse(x + 1, z, radiusX, radiusZ)
                        || !insideEllipse(x, z - 1, radiusX, radiusZ)
                        || !insideEllipse(x, z + 1, radiusX, radiusZ);
                if (boundary) {
                    p.fill(centerX + x, minY, centerZ + z, centerX + x, maxY, centerZ + z, wall);
                }
            }
        }
    }

    /**
     * Non-positive radii return false, so a zero radius produces no cells. Points on the curve
     * count as inside. Example: with radii 18 and 17, the point (18, 0) meets the bound exactly.
     */
    private static boolean insideEllipse(int x, int z, int radiusX, int radiusZ) {
        if (radiusX <= 0 || radiusZ <= 0) {
            return false;
        }
        return (long) x * x * radiusZ * radiusZ + (long) z * z * radiusX * radiusX
                <= (long) radiusX * radiusX * radiusZ * radiusZ;
    }

    /**
     * Places the rune at the floor centre under a lectern, shelves two rows in from the north
     * edge, and workstations three in from the east and west edges. It also places storage near
     * the south side and two south-facing paintings one in from the north edge.
     */
    private static void decorateHeadquarters(ArenaPlacer p, int centerX, int houseY, int centerZ, int radiusX,
            int radiusZ, Style style, BlockState trim, BlockState rune) {
        p.set(centerX, houseY, centerZ, rune);
        p.set(centerX, houseY + 1, centerZ, Blocks.LECTERN.defaultBlockState());
        p.fill(centerX - 5, houseY + 1, centerZ - radiusZ + 2, centerX - 2, houseY + 3,
                centerZ - radiusZ + 2, Blocks.BOOKSHELF.defaultBlockState());
        p.fill(centerX + 2, houseY + 1, centerZ - radiusZ + 2, centerX + 5, houseY + 3,
                centerZ - radiusZ + 2, Blocks.CHISELED_BOOKSHELF.defaultBlockState());
        p.set(centerX - radiusX + 3, houseY + 1, centerZ, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        p.set(centerX + radiusX - 3, houseY + 1, centerZ, Blocks.SMITHING_TABLE.defaultBlockState());
        p.set(centerX - radiusX + 3, houseY + 1, centerZ + 3, Blocks.FLETCHING_TABLE.defaultBlockState());
        p.set(centerX + radiusX - 3, houseY + 1, centerZ + 3, Blocks.ANVIL.defaultBlockState());
        p.set(centerX - 4, houseY + 1, centerZ + radiusZ - 3, Blocks.BARREL.defaultBlockState());
        p.set(centerX + 4, houseY + 1, centerZ + radiusZ - 3, Blocks.CHEST.defaultBlockState());
        p.fill(centerX - 1, houseY + 1, centerZ - 4, centerX + 1, houseY + 1, centerZ - 2, trim);
        p.set(centerX, houseY + 2, centerZ - 3, Blocks.CANDLE.defaultBlockState());
        p.paintingAt(centerX - 3, houseY + 2, centerZ - radiusZ + 1, Direction.SOUTH);
        p.paintingAt(centerX + 3, houseY + 2, centerZ - radiusZ + 1, Direction.SOUTH);
    }

    /**
     * Digs a rectangular room six blocks below baseY, with radii six smaller than the tower's and
     * at least 7. The room has a floor slab, four walls, a stair down from the ground floor, ore
     * seams and a lit trim block.
     */
    private static void buildBasement(ArenaPlacer p, int centerX, int baseY, int centerZ, int radiusX, int radiusZ,
            Style style, BlockState floor, BlockState wall, BlockState trim) {
        int basementY = baseY - 6;
        int basementRadiusX = Math.max(7, radiusX - 6);
        int basementRadiusZ = Math.max(7, radiusZ - 6);
        // The interior is cleared first, so the floor and walls written next define the room
        // regardless of what terrain was there.
        p.fill(centerX - basementRadiusX + 1, basementY + 1, centerZ - basementRadiusZ + 1,
                centerX + basementRadiusX - 1, baseY - 1, centerZ + basementRadiusZ - 1,
                Blocks.AIR.defaultBlockState());
        p.fill(centerX - basementRadiusX, basementY, centerZ - basementRadiusZ, centerX + basementRadiusX, basementY,
                centerZ + basementRadiusZ, floor);
        p.fill(centerX - basementRadiusX, basementY + 1, centerZ - basementRadiusZ, centerX - basementRadiusX,
                baseY - 1, centerZ + basementRadiusZ, wall);
        p.fill(centerX + basementRadiusX, basementY + 1, centerZ - basementRadiusZ, centerX + basementRadiusX,
                baseY - 1, centerZ + basementRadiusZ, wall);
        p.fill(centerX - basementRadiusX, basementY + 1, centerZ - basementRadiusZ, centerX + basementRadiusX,
                baseY - 1, centerZ - basementRadiusZ, wall);
        p.fill(centerX - basementRadiusX, basementY + 1, centerZ + basementRadiusZ, centerX + basementRadiusX,
                baseY - 1, centerZ + basementRadiusZ, wall);
        // Six steps descend southward toward the centre, from baseY at z offset 6 to basementY + 1
        // at offset 1. Each step clears air up to baseY + 3, so this shaft cuts through the ground
        // slab, the south half of floor 0's divider and the rune cells in that strip.
        BlockState stair = stairs(style).setValue(StairBlock.FACING, Direction.SOUTH);
        for (int step = 0; step < 6; step++) {
            int y = baseY - step;
            int z = centerZ + 6 - step;
            p.fill(centerX - 1, y + 1, z, centerX + 1, baseY + 3, z, Blocks.AIR.defaultBlockState());
            p.set(centerX - 1, y, z, stair);
            p.set(centerX, y, z, stair);
            p.set(centerX + 1, y, z, stair);
        }
        // The ores come from the mod's generated content registry, each resolved to its default
        // state.
        BlockState[] ores = {
                OsrsGeneratedContent.DEEPSLATE_DIAMOND_ORE.get().defaultBlockState(),
                OsrsGeneratedContent.DEEPSLATE_EMERALD_ORE.get().defaultBlockState(),
                OsrsGeneratedContent.DEEPSLATE_RUBY_ORE.get().defaultBlockState(),
                OsrsGeneratedContent.DEEPSLATE_SAPPHIRE_ORE.get().defaultBlockState(),
                OsrsGeneratedContent.DEEPSLATE_ONYX_ORE.get().defaultBlockState(),
                OsrsGeneratedContent.DEEPSLATE_ZENYTE_ORE.get().defaultBlockState()
        };
        int[][] seams = {{-basementRadiusX, -4}, {-basementRadiusX, 4}, {basementRadiusX, -4}, {basementRadiusX, 4}};
        for (int index = 0; index < seams.length; index++) {
            int[] seam = seams[index];
            int x = centerX + seam[0];
            int z = centerZ + seam[1];
            // The style ordinal rotates the ore choice, and the three blocks of one seam are two
            // entries apart. Example: FROZEN (ordinal 2) with seam index 1 uses ores 3, 5 and 1.
            p.set(x, basementY + 2, z, ores[(index + style.ordinal()) % ores.length]);
            p.set(x, basementY + 3, z + 1, ores[(index + style.ordinal() + 2) % ores.length]);
            p.set(x, basementY + 1, z - 1, ores[(index + style.ordinal() + 4) % ores.length]);
        }
        // A 3x3x3 trim block sits just north of the centre with a soul lantern on top, at
        // basementY + 4.
        p.fill(centerX - 1, basementY + 1, centerZ - 3, centerX + 1, basementY + 3, centerZ - 1, trim);
        p.set(centerX, basementY + 4, centerZ - 2, Blocks.SOUL_LANTERN.defaultBlockState());
    }

    /**
     * Places two huts across the tower on one axis and lays 3-wide trim paths at ground level from
     * each hut's near wall to the tower's extent on that axis.
     */
    private static void buildOutsideHuts(ArenaPlacer p, int centerX, int baseY, int centerZ, int requestedRadius,
            int radiusX, int radiusZ, Style style, BlockState floor, BlockState wall, BlockState roof,
            BlockState trim) {
        // Example: radius 20 puts the hut centres 25 from the tower centre; larger radii stop at
        // 32.
        int hutOffset = Math.min(requestedRadius + 5, 32);
        // Even ordinals (GOTHIC, FROZEN, VOLCANIC, SWAMP) use the west-east axis; odd ordinals use
        // north-south. Each hut's door faces the tower.
        if (style.ordinal() % 2 == 0) {
            buildHut(p, centerX - hutOffset, baseY, centerZ + 4, Direction.EAST, floor, wall, roof, trim);
            buildHut(p, centerX + hutOffset, baseY, centerZ - 4, Direction.WEST, floor, wall, roof, trim);
            p.fill(centerX - hutOffset + 3, baseY, centerZ + 3, centerX - radiusX, baseY, centerZ + 5, trim);
            p.fill(centerX + radiusX, baseY, centerZ - 5, centerX + hutOffset - 3, baseY, centerZ - 3, trim);
            return;
        }
        buildHut(p, centerX + 4, baseY, centerZ - hutOffset, Direction.SOUTH, floor, wall, roof, trim);
        buildHut(p, centerX - 4, baseY, centerZ + hutOffset, Direction.NORTH, floor, wall, roof, trim);
        p.fill(centerX + 3, baseY, centerZ - hutOffset + 3, centerX + 5, baseY, centerZ - radiusZ, trim);
        p.fill(centerX - 5, baseY, centerZ + radiusZ, centerX - 3, baseY, centerZ + hutOffset - 3, trim);
    }

    /**
     * A 7x7 floor, a wall ring four high and a 9x9 roof that overhangs by one. The door is cut on
     * the doorFacing side and the hut is fitted with a barrel, a crafting table and a ceiling
     * lantern.
     */
    private static void buildHut(ArenaPlacer p, int centerX, int baseY, int centerZ, Direction doorFacing,
            BlockState floor, BlockState wall, BlockState roof, BlockState trim) {
        p.fill(centerX - 3, baseY, centerZ - 3, centerX + 3, baseY, centerZ + 3, floor);
        p.fill(centerX - 3, baseY + 1, centerZ - 3, centerX + 3, baseY + 4, centerZ - 3, wall);
        p.fill(centerX - 3, baseY + 1, centerZ + 3, centerX + 3, baseY + 4, centerZ + 3, wall);
        p.fill(centerX - 3, baseY + 1, centerZ - 3, centerX - 3, baseY + 4, centerZ + 3, wall);
        p.fill(centerX + 3, baseY + 1, centerZ - 3, centerX + 3, baseY + 4, centerZ + 3, wall);
        p.fill(centerX - 4, baseY + 5, centerZ - 4, centerX + 4, baseY + 5, centerZ + 4, roof);
        // The step vector times 3 lands on the wall cell in that direction, where a three-tall gap
        // is cleared.
        int doorX = centerX + doorFacing.getStepX() * 3;
        int doorZ = centerZ + doorFacing.getStepZ() * 3;
        p.fill(doorX, baseY + 1, doorZ, doorX, baseY + 3, doorZ, Blocks.AIR.defaultBlockState());
        p.set(centerX - 1, baseY + 1, centerZ, Blocks.BARREL.defaultBlockState());
        p.set(centerX + 1, baseY + 1, centerZ, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(centerX, baseY + 4, centerZ, Blocks.LANTERN.defaultBlockState());
        // The trim block goes two steps toward the door, just inside it, at the top wall row.
        p.set(centerX + doorFacing.getStepX() * 2, baseY + 4, centerZ + doorFacing.getStepZ() * 2, trim);
    }

    /**
     * These offsets apply only when radius is at least 14 and may be negative, which narrows that
     * axis.
     */
    private static int footprintXOffset(Style style) {
        return switch (style) {
            case GOTHIC, VOLCANIC -> 1;
            case DESERT, FOREST, SWAMP -> 2;
            case FROZEN, END -> -1;
            case CRYSTAL -> 0;
        };
    }

    private static int footprintZOffset(Style style) {
        return switch (style) {
            case GOTHIC, FROZEN, END -> 2;
            case DESERT, VOLCANIC -> -1;
            case FOREST -> 0;
            case SWAMP -> 1;
            case CRYSTAL -> -2;
        };
    }

    /**
     * Integer division, raised to a minimum of 6. Example: shaftHeight 40 gives 8, while 24 gives
     * 4, which becomes 6.
     */
    private static int floorSpacing(int shaftHeight) {
        return Math.max(6, shaftHeight / MONSTER_FLOORS);
    }

    /**
     * Builds a straight flight three blocks wide on one side of the centre, climbing one block per
     * block of travel, with a 5x3 landing on the upper floor.
     */
    private static void buildStairFlight(ArenaPlacer p, int centerX, int centerZ, int radius, int lowerFloorY,
            int upperFloorY, BlockState stairState, BlockState landingState, boolean westFlight) {
        // The climb is never fewer than four steps, even when the two floors are closer than that.
        int rise = Math.max(4, upperFloorY - lowerFloorY);
        // Example: radius 17 places a west flight at centreX - 13, starting at centreZ + 13 and
        // running north.
        int x = centerX + (westFlight ? -radius + 4 : radius - 4);
        Direction direction = westFlight ? Direction.NORTH : Direction.SOUTH;
        int startZ = centerZ + (westFlight ? radius - 4 : -radius + 4);
        // The last step ends on the landing row. Example: a rise of 8 from startZ centreZ + 13
        // heading north puts the landing at centreZ + 6.
        int landingZ = startZ + direction.getStepZ() * (rise - 1);
        p.fill(x - 2, upperFloorY, landingZ - 1, x + 2, upperFloorY, landingZ + 1, landingState);
        p.fill(x - 2, upperFloorY + 1, landingZ - 1, x + 2, upperFloorY + 4, landingZ + 1,
                Blocks.AIR.defaultBlockState());
        // Each step's y is lowerFloorY + 1 + step, so with a full rise the last step lands at
        // upperFloorY and replaces the landing's centre row.
        for (int step = 0; step < rise; step++) {
            int y = lowerFloorY + 1 + step;
            int z = startZ + direction.getStepZ() * step;
            // Four blocks of headroom above each step open the stairwell through the floor above,
            // including the landing cells behind the last step.
            p.fill(x - 1, y + 1, z, x + 1, y + 4, z, Blocks.AIR.defaultBlockState());
            BlockState placed = stairState.setValue(StairBlock.FACING, direction);
            p.set(x - 1, y, z, placed);
            p.set(x, y, z, placed);
            p.set(x + 1, y, z, placed);
        }
    }

    /**
     * Each palette switch has a case for all eight styles with no default, so adding a Style
     * constant will not compile until every switch handles it.
     */
    private static BlockState floor(Style style) {
        return switch (style) {
            case GOTHIC, VOLCANIC -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case DESERT -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case FROZEN -> Blocks.PACKED_ICE.defaultBlockState();
            case FOREST -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case END -> Blocks.END_STONE_BRICKS.defaultBlockState();
            case SWAMP -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case CRYSTAL -> Blocks.AMETHYST_BLOCK.defaultBlockState();
        };
    }

    private static BlockState wall(Style style) {
        return switch (style) {
            case GOTHIC -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case DESERT -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case FROZEN -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case FOREST -> Blocks.STONE_BRICKS.defaultBlockState();
            case VOLCANIC -> Blocks.NETHER_BRICKS.defaultBlockState();
            case END -> Blocks.PURPUR_BLOCK.defaultBlockState();
            case SWAMP -> Blocks.MUD_BRICKS.defaultBlockState();
            case CRYSTAL -> Blocks.CALCITE.defaultBlockState();
        };
    }

    private static BlockState trim(Style style) {
        return switch (style) {
            case GOTHIC -> Blocks.RED_NETHER_BRICKS.defaultBlockState();
            case DESERT -> Blocks.GOLD_BLOCK.defaultBlockState();
            case FROZEN -> Blocks.BLUE_ICE.defaultBlockState();
            case FOREST -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case VOLCANIC -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case END -> Blocks.OBSIDIAN.defaultBlockState();
            case SWAMP -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case CRYSTAL -> Blocks.PURPUR_PILLAR.defaultBlockState();
        };
    }

    private static BlockState roof(Style style) {
        return switch (style) {
            case GOTHIC, VOLCANIC -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case DESERT -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
            case FROZEN -> Blocks.SNOW_BLOCK.defaultBlockState();
            case FOREST -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case END -> Blocks.PURPUR_BLOCK.defaultBlockState();
            case SWAMP -> Blocks.MANGROVE_PLANKS.defaultBlockState();
            case CRYSTAL -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
        };
    }

    /**
     * Glass is used for the tower windows, the house windows and the second state passed to the
     * dome.
     */
    private static BlockState glass(Style style) {
        return switch (style) {
            case GOTHIC -> Blocks.RED_STAINED_GLASS.defaultBlockState();
            case DESERT -> Blocks.YELLOW_STAINED_GLASS.defaultBlockState();
            case FROZEN -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            case FOREST -> Blocks.GREEN_STAINED_GLASS.defaultBlockState();
            case VOLCANIC -> Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
            case END -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            case SWAMP -> Blocks.LIME_STAINED_GLASS.defaultBlockState();
            case CRYSTAL -> Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
        };
    }

    /**
     * Rune states are written into the floor plane, by buildRune on every floor and at the house
     * centre.
     */
    private static BlockState rune(Style style) {
        return switch (style) {
            case GOTHIC -> Blocks.REDSTONE_BLOCK.defaultBlockState();
            case DESERT -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
            case FROZEN -> Blocks.SEA_LANTERN.defaultBlockState();
            case FOREST -> Blocks.MOSS_BLOCK.defaultBlockState();
            case VOLCANIC -> Blocks.GILDED_BLACKSTONE.defaultBlockState();
            case END -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case SWAMP -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            case CRYSTAL -> Blocks.BUDDING_AMETHYST.defaultBlockState();
        };
    }

    /**
     * Each state must have StairBlock.FACING, because buildStairFlight and buildBasement set that
     * property on it.
     */
    private static BlockState stairs(Style style) {
        return switch (style) {
            case GOTHIC -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState();
            case DESERT -> Blocks.SANDSTONE_STAIRS.defaultBlockState();
            case FROZEN -> Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
            case FOREST -> Blocks.MOSSY_STONE_BRICK_STAIRS.defaultBlockState();
            case VOLCANIC -> Blocks.NETHER_BRICK_STAIRS.defaultBlockState();
            case END -> Blocks.END_STONE_BRICK_STAIRS.defaultBlockState();
            case SWAMP -> Blocks.MOSSY_COBBLESTONE_STAIRS.defaultBlockState();
            case CRYSTAL -> Blocks.QUARTZ_STAIRS.defaultBlockState();
        };
    }
}
