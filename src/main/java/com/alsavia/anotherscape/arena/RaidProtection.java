/*
 * Keeps an in-memory list of protected schematic placements for the current server. It answers
 * block-protection, loot and schematic queries against that list. The list is rebuilt from
 * RaidPlacementSavedData whenever a different server instance is seen. Newer placements sit at the
 * end of the list, so lookups that scan backwards let the most recent overlapping placement win.
 * register adds entries and persists them, while reset removes listed entity types around a
 * placement and places its schematic again, refusing repeats within a short tick window. Every
 * query except isSchematicSaved reaches ensureRestored, directly or through find, before it reads
 * the list.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.VerzikTornadoEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

/**
 * Tracks protected schematic placements per level and resets them from their schematic.
 */
public final class RaidProtection {

    /**
     * Ordered from oldest to newest registration; the entries belong to activeServer's levels and
     * are dropped when the server changes.
     */
    private static final List<ProtectedRaid> PROTECTED_RAIDS = new ArrayList<>();
    /**
     * Game tick of the last accepted reset for each placement, used by reset and
     * wasRecentlyResetAt to refuse repeats; it is cleared together with the list.
     */
    private static final Map<ResetKey, Long> LAST_RESET_TICKS = new HashMap<>();
    /**
     * A reset at tick 1000 blocks another until tick 1040, since 1039 - 1000 = 39 is still under
     * 40.
     */
    private static final long RESET_RETRIGGER_GUARD_TICKS = 40L;

    /**
     * Server the list was last rebuilt for; it is compared by identity, so any different server
     * instance forces a rebuild.
     */
    @Nullable
    private static MinecraftServer activeServer;

    private RaidProtection() {
    }

    /**
     * Records a placement for protection and persistence; the radii are half-extents around
     * origin, so radiusX 16 covers the 33 columns from origin.x - 16 to origin.x + 16.
     */
    public static void register(final ServerLevel level, final String raidId, final BlockPos origin, final int radiusX,
            final int radiusZ, final int height, final OsrsArenaSchematic schematic) {
        // Placements in the authoritative OSRS dimension are never protected.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            AnotherScape.LOGGER.warn("Rejected schematic protection '{}' in the authoritative OSRS dimension at {}",
                    raidId, origin);
            return;
        }
        // Restoring first keeps the new entry from being wiped by a later rebuild, since
        // ensureRestored clears the list whenever the server differs.
        ensureRestored(level.getServer());
        // Registering the same raid at the same origin again replaces the old entry and moves it
        // to the end, so it becomes the newest match.
        PROTECTED_RAIDS.removeIf(raid -> raid.level() == level && raid.origin().equals(origin)
                && raid.raidId().equals(raidId));
        PROTECTED_RAIDS.add(new ProtectedRaid(level, raidId, origin, radiusX, radiusZ, height, schematic));
        // Persists the placement so ensureRestored can rebuild it for a later server instance.
        RaidPlacementSavedData.get(level.getServer()).remember(level, raidId, origin);
    }

    /**
     * True when any placement in this level contains pos by block coordinates, with no extra
     * margin, unlike find.
     */
    public static boolean isProtected(final ServerLevel level, final BlockPos pos) {
        ensureRestored(level.getServer());
        for (final ProtectedRaid raid : PROTECTED_RAIDS) {
            if (raid.level() == level && raid.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses find, so pos may lie up to 8 blocks outside the newest placement's bounds; the result
     * is empty when nothing is found, the schematic is missing, or it is not a slayer tower.
     */
    public static Optional<List<String>> slayerTowerAssignmentsAt(final ServerLevel level, final BlockPos pos) {
        final ProtectedRaid raid = find(level, pos);
        if (raid != null && raid.schematic() != null && raid.schematic().isSlayerTower()) {
            return Optional.of(raid.schematic().slayerTowerNpcIds());
        }
        return Optional.empty();
    }

    /**
     * Returns whether the most recent placement containing {@code pos} is a standalone boss
     * arena, whose loot blocks may be mined through protection.
     */
    public static boolean permitsMineableLoot(final ServerLevel level, final BlockPos pos) {
        ensureRestored(level.getServer());
        // Scanning from the newest entry means only the most recent placement containing pos
        // decides; an older arena under a newer non-arena placement yields false.
        for (int index = PROTECTED_RAIDS.size() - 1; index >= 0; index--) {
            final ProtectedRaid raid = PROTECTED_RAIDS.get(index);
            if (raid.level() == level && raid.contains(pos)) {
                return raid.schematic() != null && raid.schematic().isStandaloneBossArena();
            }
        }
        return false;
    }

    /**
     * Restores every loot block in the standalone boss arena at {@code pos} and resets its
     * chests via {@link OsrsArenaSchematic#restoreMineableLoot} /
     * {@link OsrsArenaSchematic#resetRewardChests}. Does nothing when no standalone boss arena
     * contains {@code pos}.
     */
    public static void restoreArenaLootAt(final ServerLevel level, final BlockPos pos) {
        ensureRestored(level.getServer());
        // Unlike permitsMineableLoot, this skips placements that are not standalone boss arenas,
        // so the newest arena containing pos is restored even beneath a newer placement.
        for (int index = PROTECTED_RAIDS.size() - 1; index >= 0; index--) {
            final ProtectedRaid raid = PROTECTED_RAIDS.get(index);
            if (raid.level() == level && raid.contains(pos) && raid.schematic() != null
                    && raid.schematic().isStandaloneBossArena()) {
                // Loot blocks are restored before the chests are reset, both relative to the
                // placement origin.
                raid.schematic().restoreMineableLoot(level, raid.origin());
                raid.schematic().resetRewardChests(level, raid.origin());
                return;
            }
        }
    }

    /** Returns whether this dimension already has this schematic placement recorded. */
    public static boolean hasPlacement(final ServerLevel level, final String raidId, final BlockPos origin) {
        // Matches the exact raid id and origin only; bounds play no part.
        ensureRestored(level.getServer());
        return PROTECTED_RAIDS.stream()
                .anyMatch(raid -> raid.level() == level && raid.raidId().equals(raidId) && raid.origin().equals(origin));
    }

    /** Saves the schematic of the protected raid near the supplied coordinate. */
    public static SaveSchematicResult saveSchematicAt(final ServerLevel level, final BlockPos position) {
        // find's 8-block margin lets this be called from just outside the placement.
        final ProtectedRaid raid = find(level, position);
        if (raid == null) {
            return SaveSchematicResult.NO_PLACEMENT;
        }
        if (raid.schematic() == null || !raid.schematic().isRaid()) {
            return SaveSchematicResult.NOT_A_RAID;
        }
        // Records the save in persisted data only; the in-memory list is left unchanged.
        RaidPlacementSavedData.get(level.getServer()).saveSchematic(level, raid.raidId(), raid.origin());
        return SaveSchematicResult.SAVED;
    }

    /** Returns whether a schematic was saved for this placement. */
    public static boolean isSchematicSaved(final ServerLevel level, final String raidId, final BlockPos origin) {
        // Reads persisted data directly and never touches the in-memory list.
        return RaidPlacementSavedData.get(level.getServer()).isSchematicSaved(level, raidId, origin);
    }

    /** Resets the protected raid near the supplied coordinate by placing its schematic again. */
    public static boolean resetAt(final ServerLevel level, final BlockPos position) {
        final @Nullable ProtectedRaid raid = find(level, position);
        return reset(level, raid);
    }

    /**
     * Uses the same 40-tick window as reset; false when no placement is near position or it has no
     * reset recorded since the list was last rebuilt.
     */
    public static boolean wasRecentlyResetAt(final ServerLevel level, final BlockPos position) {
        final @Nullable ProtectedRaid raid = find(level, position);
        if (raid == null) {
            return false;
        }
        final Long lastReset = LAST_RESET_TICKS.get(new ResetKey(level, raid.raidId(), raid.origin()));
        return lastReset != null && level.getGameTime() - lastReset < RESET_RETRIGGER_GUARD_TICKS;
    }

    /** Resets a known protected placement. */
    public static boolean reset(final ServerLevel level, final String raidId, final BlockPos origin) {
        ensureRestored(level.getServer());
        @Nullable ProtectedRaid raid = null;
        // Searching from the end picks the newest entry for this raid id and origin; when none
        // matches, the private reset returns false.
        for (int index = PROTECTED_RAIDS.size() - 1; index >= 0; index--) {
            final ProtectedRaid candidate = PROTECTED_RAIDS.get(index);
            if (candidate.level() == level && candidate.raidId().equals(raidId) && candidate.origin().equals(origin)) {
                raid = candidate;
                break;
            }
        }
        return reset(level, raid);
    }

    /**
     * Returns true only when a reset actually ran; a missing placement, a missing schematic or a
     * repeat within the guard window yields false.
     */
    private static boolean reset(final ServerLevel level, @Nullable final ProtectedRaid raid) {
        if (raid == null || raid.schematic() == null) {
            return false;
        }
        final ResetKey resetKey = new ResetKey(level, raid.raidId(), raid.origin());
        final long now = level.getGameTime();
        // Long.MIN_VALUE marks "never reset" and is tested explicitly, because now -
        // Long.MIN_VALUE overflows to a negative number that would otherwise block the first
        // reset.
        final long lastReset = LAST_RESET_TICKS.getOrDefault(resetKey, Long.MIN_VALUE);
        if (lastReset != Long.MIN_VALUE && now - lastReset < RESET_RETRIGGER_GUARD_TICKS) {
            return false;
        }
        // The tick is stored before any clearing or placing, so another call within the window is
        // refused even if placement below throws.
        LAST_RESET_TICKS.put(resetKey, now);
        // The entity sweep reaches 8 blocks beyond the placement on every side, wider than
        // contains.
        final AABB resetBounds = raid.bounds().inflate(8.0D, 8.0D, 8.0D);
        // Listed entity types are discarded before placing, so leftovers inside the area are
        // removed; anything place adds afterwards is not touched by this sweep.
        level.getEntitiesOfClass(OsrsNpcEntity.class, resetBounds).forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(Villager.class, resetBounds)
                .forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(Painting.class, resetBounds)
                .forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(Projectile.class, resetBounds)
                .forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(AreaEffectCloud.class, resetBounds)
                .forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(VerzikTornadoEntity.class, resetBounds).forEach(net.minecraft.world.entity.Entity::discard);
        level.getEntitiesOfClass(ItemEntity.class, resetBounds)
                .forEach(net.minecraft.world.entity.Entity::discard);
        raid.schematic().place(level, raid.origin());
        AnotherScape.LOGGER.info("Reset raid '{}' at {} in {}", raid.raidId(), raid.origin(), level.dimension().location());
        return true;
    }

    /** Latest placement of the raid, falling back to the persisted placement data. */
    public static Optional<RaidPlacement> latestPlacement(final MinecraftServer server, final String raidId) {
        ensureRestored(server);
        // Live entries are checked newest first and must belong to a level of this server.
        for (int i = PROTECTED_RAIDS.size() - 1; i >= 0; i--) {
            final ProtectedRaid raid = PROTECTED_RAIDS.get(i);
            if (raid.level().getServer() == server && raid.raidId().equals(raidId)) {
                return Optional.of(new RaidPlacement(raid.level(), raid.raidId(), raid.origin()));
            }
        }
        // Falls back to persisted data and drops any placement in the OSRS dimension, as register
        // and ensureRestored do.
        return RaidPlacementSavedData.get(server).resolve(server, raidId)
                .filter(placement -> !placement.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL));
    }

    /**
     * Rebuilds the list once per server instance; the identity check makes every later call return
     * immediately.
     */
    private static void ensureRestored(final MinecraftServer server) {
        if (activeServer == server) {
            return;
        }
        // Reset ticks are cleared along with placements, so the retrigger guard does not carry
        // across servers.
        PROTECTED_RAIDS.clear();
        LAST_RESET_TICKS.clear();
        activeServer = server;
        final RaidPlacementSavedData savedData = RaidPlacementSavedData.get(server);
        // Each schematic id is resolved and every stored origin becomes an entry; the list order
        // follows OsrsArenaSchematic.values(), not the order placements were registered.
        for (final OsrsArenaSchematic schematic : OsrsArenaSchematic.values()) {
            for (final RaidPlacement placement : savedData.resolveAll(server, schematic.id())) {
                if (placement.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                    continue;
                }
                // Restored radii come from the schematic's size: width 33 gives (33 - 1) / 2 = 16,
                // spanning 33 columns, while an even width 32 gives 15, spanning 31.
                PROTECTED_RAIDS.add(new ProtectedRaid(placement.level(), schematic.id(), placement.origin(),
                        (schematic.width() - 1) / 2, restoredRadiusZ(schematic), schematic.height(), schematic));
            }
        }
    }

    private static int restoredRadiusZ(final OsrsArenaSchematic schematic) {
        return (schematic.length() - 1) / 2;
    }

    /**
     * Returns the newest placement in this level whose bounds, grown by 8 blocks on every axis,
     * contain the centre of position; otherwise null.
     */
    private static @Nullable ProtectedRaid find(final ServerLevel level, final BlockPos position) {
        ensureRestored(level.getServer());
        for (int i = PROTECTED_RAIDS.size() - 1; i >= 0; i--) {
            final ProtectedRaid raid = PROTECTED_RAIDS.get(i);
            // Testing the block centre (+0.5) keeps a block at the edge on the correct side of
            // AABB's exclusive maximum.
            if (raid.level() == level && raid.bounds().inflate(8.0D)
                    .contains(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D)) {
                return raid;
            }
        }
        return null;
    }

    /**
     * The protected region is the block columns origin ± radiusX and origin ± radiusZ, from 32
     * blocks below origin up to origin.y + height inclusive.
     */
    private record ProtectedRaid(ServerLevel level, String raidId, BlockPos origin, int radiusX, int radiusZ,
                                 int height, @Nullable OsrsArenaSchematic schematic) {
        private boolean contains(final BlockPos pos) {
            return pos.getX() >= origin.getX() - radiusX && pos.getX() <= origin.getX() + radiusX
                    && pos.getY() >= origin.getY() - 32 && pos.getY() <= origin.getY() + height
                    && pos.getZ() >= origin.getZ() - radiusZ && pos.getZ() <= origin.getZ() + radiusZ;
        }

        /**
         * Covers the same block cells as contains, as a double box whose maximum edges lie one
         * past the last block so the top and far sides are included.
         */
        private AABB bounds() {
            return new AABB(origin.getX() - radiusX, origin.getY() - 32, origin.getZ() - radiusZ,
                    origin.getX() + radiusX + 1.0D, origin.getY() + height + 1.0D, origin.getZ() + radiusZ + 1.0D);
        }
    }

    /** Result of a schematic-save request. */
    public enum SaveSchematicResult { SAVED, NO_PLACEMENT, NOT_A_RAID }

    /** Resolved persistent position for one raid schematic placement. */
    public record RaidPlacement(ServerLevel level, String raidId, BlockPos origin) {}
    /**
     * Keys the reset-tick map; record equality makes two keys with the same level, raid id and
     * origin match.
     */
    private record ResetKey(ServerLevel level, String raidId, BlockPos origin) {}
}
