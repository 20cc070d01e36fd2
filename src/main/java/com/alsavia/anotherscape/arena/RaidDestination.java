/*
 * Enumerates the boss and raid destinations offered by the orb menu, each pairing a menu id, a
 * raid id, a translation key, a map tile with its plane, an arena radius and height, a boss yaw
 * and a boss entity supplier. Given a ServerLevel, a constant prepares its origin, boss position
 * and entry point through OsrsMapTraversal and the layout classes. Chambers of Xeric, the
 * Corrupted Gauntlet, the Inferno and the Hueycoatl take special paths. Predicates classify
 * destinations as raid, solo or safe-death, static lookups resolve a constant from a menu or raid
 * id, and teleport hands the constant to RaidDimension.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.FortisColosseumHall;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public enum RaidDestination {
    /**
     * Menu ids do not follow declaration order (the Corrupted Gauntlet uses 9), so lookups go
     * through the stored id rather than ordinal(). The radius argument is in tiles and is tripled
     * into blocks by the constructor.
     */
    CHAMBERS_OF_XERIC(0, "chambers_of_xeric_cm", "menu.anotherscape.awakeners_orb.cox",
            3231, 5739, 0, 80, 96, 180.0f, OsrsGeneratedContent.GREAT_OLM_HEAD::get),
    TOMBS_OF_AMASCUT(1, "tombs_of_amascut", "menu.anotherscape.awakeners_orb.toa",
            3550, 5149, 0, 36, 64, 180.0f, OsrsGeneratedContent.TUMEKENS_WARDEN::get),
    THEATRE_OF_BLOOD(2, "theatre_of_blood", "menu.anotherscape.awakeners_orb.tob",
            3168, 4314, 0, 36, 64, 180.0f, OsrsGeneratedContent.VERZIK_PHASE3::get),
    CORRUPTED_GAUNTLET(9, "corrupted_gauntlet", "menu.anotherscape.awakeners_orb.corrupted_gauntlet",
            1976, 5688, 1, 16, 240, 0.0f, OsrsGeneratedContent.CORRUPTED_HUNLLEF::get),
    THE_INFERNO(3, "inferno", "menu.anotherscape.awakeners_orb.inferno",
            2272, 5349, 0, 32, 64, 0.0f, OsrsGeneratedContent.TZKAL_ZUK::get),
    FORTIS_COLOSSEUM(4, "fortis_colosseum", "menu.anotherscape.awakeners_orb.colosseum",
            1821, 3108, 0, 32, 64, 0.0f, OsrsGeneratedContent.SOL_HEREDIT::get),
    THE_FIGHT_CAVES(5, "fight_caves", "menu.anotherscape.awakeners_orb.fight_caves",
            2400, 5088, 0, 32, 64, 180.0f, OsrsGeneratedContent.TZTOK_JAD::get),
    NEX(6, "nex_arena", "menu.anotherscape.awakeners_orb.nex",
            2925, 5202, 0, 24, 48, 180.0f, OsrsGeneratedContent.NEX::get),
    LOWERNIEL_DRAKAN(7, "lowerniel_drakan", "menu.anotherscape.awakeners_orb.lowerniel_drakan",
            3168, 7851, 1, 10, 48, 180.0f, OsrsGeneratedContent.LOWERNIEL_DRAKAN::get),
    HUEYCOATL(8, "hueycoatl", "menu.anotherscape.awakeners_orb.hueycoatl",
            1515, 3268, 0, 32, 64, 0.0f, OsrsGeneratedContent.HUEYCOATL::get);

    /**
     * The entry tile matches the literal used by preparedEntry for the Fight Caves, and the north
     * line is the Y limit checked by hasEnteredArena.
     */
    static final int FIGHT_CAVES_ENTRY_OSRS_X = 2412;
    static final int FIGHT_CAVES_ENTRY_OSRS_Y = 5117;
    static final int FIGHT_CAVES_ARENA_NORTH_OSRS_Y = 5118;

    private final int menuId;
    private final String raidId;
    private final String translationKey;
    private final int osrsX;
    private final int osrsY;
    private final int plane;
    private final int radiusBlocks;
    private final int height;
    private final float yaw;
    /**
     * Kept as a supplier and only resolved when safeBossClearance needs the boss entity's
     * dimensions.
     */
    private final Supplier<EntityType<OsrsNpcEntity>> bossType;

    RaidDestination(int menuId, String raidId, String translationKey, int osrsX, int osrsY,
                    int plane, int radiusTiles, int height, float yaw, Supplier<EntityType<OsrsNpcEntity>> bossType) {
        this.menuId = menuId;
        this.raidId = raidId;
        this.translationKey = translationKey;
        this.osrsX = osrsX;
        this.osrsY = osrsY;
        this.plane = plane;
        // Three blocks per tile, so 80 tiles for Chambers of Xeric becomes 240 blocks; both
        // radiusX and radiusZ return this one value.
        this.radiusBlocks = radiusTiles * 3;
        this.height = height;
        this.yaw = yaw;
        this.bossType = bossType;
    }

    public int menuId() { return menuId; }
    public Component displayName() { return Component.translatable(translationKey); }
    public int osrsX() { return osrsX; }
    public int osrsY() { return osrsY; }
    public int plane() { return plane; }
    public int radiusX() { return radiusBlocks; }
    public int radiusZ() { return radiusBlocks; }
    public int height() { return height; }

    /**
     * Chambers of Xeric prepares its tile through room 18, the Gauntlet uses its layout's boss
     * centre, the Hueycoatl runs the summit search, and every other destination prepares its own
     * tile directly.
     */
    public BlockPos preparedOrigin(ServerLevel level) {
        if (this == CHAMBERS_OF_XERIC) {
            return OsrsMapTraversal.prepareCoxCoordinate(level, 18, osrsX, osrsY, plane);
        }
        if (this == CORRUPTED_GAUNTLET) return CorruptedGauntletLayout.prepareBossCenter(level);
        if (this == HUEYCOATL) return preparedHueySummit(level);
        return OsrsMapTraversal.prepareCoordinate(level, osrsX, osrsY, plane);
    }

    /**
     * The default case centres the boss on the origin block by adding 0.5 to X and Z. The Gauntlet
     * uses its centre's raw block coordinates, and the Inferno uses an object origin prepared near
     * tile 2268, 5362.
     */
    Vec3 preparedBossPosition(ServerLevel level) {
        return switch (this) {
            case CORRUPTED_GAUNTLET -> {
                var center = CorruptedGauntletLayout.prepareBossCenter(level);
                yield new Vec3(center.getX(), center.getY(), center.getZ());
            }
            case THE_INFERNO -> OsrsMapTraversal.prepareObjectOrigin(
                    level, 2268, 5362, 0, 7, 7, 0);
            case HUEYCOATL -> preparedHueyHead(level);
            default -> {
                BlockPos center = preparedOrigin(level);
                yield new Vec3(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
            }
        };
    }

    /**
     * The summit is prepared first so its height can be used. The horizontal position comes from
     * an object origin at tile 1509, 3287, so the boss stands at summit height above that pivot.
     */
    private Vec3 preparedHueyHead(ServerLevel level) {
        BlockPos summit = preparedHueySummit(level);
        OsrsMapChunkMaterializer.removeSuppressedObjectCollision(
                level, 55206, 1515, 3268, 0, 10, 0);
        Vec3 headPivot = OsrsMapTraversal.prepareObjectOrigin(
                level, 1509, 3287, 0, 7, 7, 0);
        return new Vec3(headPivot.x, summit.getY(), headPivot.z);
    }

    /**
     * These are the three destinations whose boss position is computed apart from the plain origin
     * in preparedBossPosition.
     */
    boolean anchorsBossFacing() {
        return this == CORRUPTED_GAUNTLET || this == THE_INFERNO || this == HUEYCOATL;
    }

    private BlockPos preparedHueySummit(ServerLevel level) {
        // When no summit can be found, the boss is placed two blocks from the dimension endpoint
        // in the portal's facing direction.
        return tryPreparedHueySummit(level).orElseGet(() -> OsrsMapDimension.ensureEndpoint(level).relative(
                OsrsMapDimension.PORTAL_FACING, 2));
    }

    /** Picks the highest mapped tile within 14 tiles of the origin, preferring the nearest on ties. */
    private Optional<BlockPos> tryPreparedHueySummit(ServerLevel level) {
        // Prepares the destination tile before its map data is scanned.
        OsrsMapTraversal.tryPrepareCoordinate(level, osrsX, osrsY, plane);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int bestX = osrsX;
        int bestY = osrsY;
        // Stays at the minimum only if no candidate tile has map data, which makes the method
        // return empty.
        int bestSurface = Integer.MIN_VALUE;
        int bestDistance = Integer.MAX_VALUE;
        // The scan covers a 29 by 29 square, 841 tiles. With equal height and equal distance, the
        // tile scanned first wins (lower dx, then lower dy).
        for (int dx = -14; dx <= 14; dx++) {
            for (int dy = -14; dy <= 14; dy++) {
                int candidateX = osrsX + dx;
                int candidateY = osrsY + dy;
                if (data.tileAt(plane, candidateX, candidateY).isEmpty()) continue;
                int surface = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                        data, plane, OsrsMapData.minecraftCenterX(candidateX),
                        OsrsMapData.minecraftCenterZ(candidateY));
                // Squared distance avoids a square root; dx 3 and dy 4 give 25, the same as dx 5
                // and dy 0.
                int distance = dx * dx + dy * dy;
                if (surface > bestSurface || (surface == bestSurface && distance < bestDistance)) {
                    bestSurface = surface;
                    bestDistance = distance;
                    bestX = candidateX;
                    bestY = candidateY;
                }
            }
        }
        if (bestSurface == Integer.MIN_VALUE) return Optional.empty();
        // Feet stand one block above the surface. If the prepared position comes out lower than
        // that, the filter empties the result and callers fall back.
        int summitFeetY = bestSurface + 1;
        return OsrsMapTraversal.tryPrepareCoordinate(level, bestX, bestY, plane)
                .filter(feet -> feet.getY() >= summitFeetY);
    }

    /**
     * Every destination but Nex and the Hueycoatl has a fixed entry tile. Those two search near
     * their origin for a spot with enough room for the boss.
     */
    public BlockPos preparedEntry(ServerLevel level) {
        return switch (this) {
            case CHAMBERS_OF_XERIC -> OsrsMapTraversal.prepareCoxEntryCoordinate(level, 3275, 5194, 0);
            case TOMBS_OF_AMASCUT -> OsrsMapTraversal.prepareCoordinate(level, 3549, 5138, 0);
            case THEATRE_OF_BLOOD -> OsrsMapTraversal.prepareCoordinate(level, 3192, 4447, 1);
            case CORRUPTED_GAUNTLET -> CorruptedGauntletFlow.preparedEntry(level);
            case THE_INFERNO -> OsrsMapTraversal.prepareCoordinate(level, 2269, 5323, 0);
            case FORTIS_COLOSSEUM -> OsrsMapTraversal.prepareCoordinate(level, 1804, 9501, 0);
            case THE_FIGHT_CAVES -> OsrsMapTraversal.prepareCoordinate(level, 2412, 5117, 0);
            case LOWERNIEL_DRAKAN -> OsrsMapTraversal.prepareCoordinate(level, 3168, 7857, 1);
            default -> {
                BlockPos center = preparedOrigin(level);
                yield OsrsMapTraversal.prepareNearbyPosition(level, center, plane, safeBossClearance());
            }
        };
    }

    Optional<BlockPos> preparedOrbEntry(ServerLevel level) {
        // Nex and the Hueycoatl report failure instead of falling back when their anchor cannot be prepared.
        if (this != NEX && this != HUEYCOATL) return Optional.of(preparedEntry(level));
        Optional<BlockPos> origin = this == HUEYCOATL
                ? tryPreparedHueySummit(level)
                : OsrsMapTraversal.tryPrepareCoordinate(level, osrsX, osrsY, plane);
        return origin.flatMap(anchor -> OsrsMapTraversal.tryPrepareNearbyPosition(
                level, anchor, plane, safeBossClearance()));
    }

    /**
     * Half the boss width rounded up, plus two, with a minimum of 4. A width of 3.0 gives
     * ceil(1.5) + 2 = 4, and a width of 5.0 gives 3 + 2 = 5.
     */
    private int safeBossClearance() {
        return Math.max(4,
                (int) Math.ceil(bossType.get().getDimensions().width() * 0.5f) + 2);
    }

    /**
     * Chambers of Xeric maps through room 18 at Y 21. Any other destination uses the block centre
     * of its tile, at Y 51 on plane 0 and Y -31 on every other plane.
     */
    public BlockPos dimensionOrigin() {
        if (this == CHAMBERS_OF_XERIC) {
            var room = CoxRaidLayout.room(18);
            return new BlockPos(room.targetTileX(osrsX, osrsY), 21, room.targetTileZ(osrsX, osrsY));
        }
        int y = plane == 0 ? 51 : -31;
        return new BlockPos(OsrsMapData.minecraftCenterX(osrsX), y, OsrsMapData.minecraftCenterZ(osrsY));
    }

    public BlockPos staircaseOffset() { return BlockPos.ZERO; }

    Supplier<EntityType<OsrsNpcEntity>> bossType() { return bossType; }

    public boolean isSafeDeath() {
        // True for every destination except the Fortis Colosseum.
        return isRaid() || this == THE_FIGHT_CAVES || this == THE_INFERNO || this == NEX
                || this == CORRUPTED_GAUNTLET || this == LOWERNIEL_DRAKAN
                || this == HUEYCOATL;
    }

    /**
     * Because this is always true, isBossTabDestination reduces to not being a raid, and byMenuId
     * never skips a constant.
     */
    public boolean isVisibleInOrb() { return true; }

    public boolean isRaid() {
        return this == CHAMBERS_OF_XERIC
                || this == TOMBS_OF_AMASCUT
                || this == THEATRE_OF_BLOOD;
    }

    public boolean isBossTabDestination() { return isVisibleInOrb() && !isRaid(); }

    /**
     * A fixed set of five destinations; the raids, Nex and the Hueycoatl are not solo.
     */
    public boolean isSoloEncounter() {
        return this == CORRUPTED_GAUNTLET || this == THE_INFERNO
                || this == FORTIS_COLOSSEUM || this == THE_FIGHT_CAVES
                || this == LOWERNIEL_DRAKAN;
    }

    public String raidId() { return raidId; }
    /**
     * Achievements share the raid id, so renaming a raid id also changes its achievement id.
     */
    public String achievementId() { return raidId; }
    float yaw() { return yaw; }

    /** Facing on entry, which may differ from the arena's boss yaw. */
    float entryYaw() {
        // Six destinations override the entry facing. Chambers of Xeric, Tombs of Amascut and Nex
        // fall back to 180, and the Hueycoatl falls back to 0.
        return switch (this) {
            case THEATRE_OF_BLOOD -> 90.0f;
            case CORRUPTED_GAUNTLET -> 180.0f;
            case THE_INFERNO -> 180.0f;
            case FORTIS_COLOSSEUM -> -90.0f;
            case THE_FIGHT_CAVES -> 0.0f;
            case LOWERNIEL_DRAKAN -> 0.0f;
            default -> yaw;
        };
    }

    boolean hasEnteredArena(BlockPos position) {
        // Converts the block Z back to a map tile Y so the checks can use map coordinates.
        int playerOsrsY = OsrsMapData.osrsY(position.getZ());
        return switch (this) {
            // The Inferno entry is at tile Y 5323, so the player must reach Y 5325 or beyond to
            // count as entered.
            case THE_INFERNO -> playerOsrsY >= 5325;
            case FORTIS_COLOSSEUM -> FortisColosseumHall.hasCrossedGate(position);
            case THE_FIGHT_CAVES -> playerOsrsY <= FIGHT_CAVES_ARENA_NORTH_OSRS_Y;
            // Destinations without a gate count as entered immediately.
            default -> true;
        };
    }

    /**
     * Linear search over all constants; an unknown id gives empty.
     */
    public static Optional<RaidDestination> byMenuId(int menuId) {
        for (RaidDestination destination : values()) {
            if (destination.isVisibleInOrb() && destination.menuId == menuId) return Optional.of(destination);
        }
        return Optional.empty();
    }

    static Optional<RaidDestination> byRaidId(String raidId) {
        for (RaidDestination destination : values()) {
            // The stored id is the receiver of equals, so a null argument never matches and yields
            // empty.
            if (destination.raidId.equals(raidId)) return Optional.of(destination);
        }
        return Optional.empty();
    }

    public boolean teleport(ServerPlayer player) { return RaidDimension.teleportToRaid(player, this); }

    /**
     * Same as the public overload, but targets a specific raid instance number.
     */
    boolean teleport(ServerPlayer player, int instance) {
        return RaidDimension.teleportToRaid(player, this, instance);
    }
}
