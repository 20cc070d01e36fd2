/*
 * Describes the runecrafting dungeon, the one utility build, with its footprint, and hands fit
 * checks and construction to RunecraftingDungeonBuilder. place refuses the OSRS map dimension;
 * elsewhere, inside RaidEvents.runSchematicPlacement, it registers the protected region and then
 * builds blocks straight away. createPlacementPlan runs the same builder against an ArenaPlacer
 * that records into a PlacementPlan, and completeQueuedPlacement only registers protection. The
 * loot, chest and slayer hooks do nothing or return an empty list, and the type flags fix this as
 * a runecrafting dungeon rather than a raid or tower.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public enum OsrsArenaSchematic {
    /**
     * With radii 34 and 34, width() and length() are both 69 blocks and the height is 8.
     */
    RUNECRAFTING_DUNGEON("runecrafting_dungeon", "Runecrafting Dungeon", 34, 34, 8,
            "A lit descent into the Overworld spawn's functional Runecrafting altar hall.");

    private final String id;
    private final String displayName;
    private final int radiusX;
    private final int radiusZ;
    private final int height;
    private final String mechanicSummary;

    OsrsArenaSchematic(String id, String displayName, int radiusX, int radiusZ, int height, String mechanicSummary) {
        this.id = id;
        this.displayName = displayName;
        this.radiusX = radiusX;
        this.radiusZ = radiusZ;
        this.height = height;
        this.mechanicSummary = mechanicSummary;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String itemId() {
        // For this constant the item id is runecrafting_dungeon_schematic.
        return id + "_schematic";
    }

    public int width() {
        // Both horizontal extents are 2 × radius + 1, counting the origin column.
        return radiusX * 2 + 1;
    }

    public int length() {
        return radiusZ * 2 + 1;
    }

    public int height() {
        return height;
    }

    public int undergroundDepth() {
        return 28;
    }

    public boolean isRaid() {
        return false;
    }

    public boolean isSlayerTower() {
        return false;
    }

    public boolean isRunecraftingDungeon() {
        return true;
    }

    public boolean isStandaloneBossArena() {
        return false;
    }

    public String mechanicSummary() {
        return mechanicSummary;
    }

    public boolean fits(ServerLevel level, BlockPos origin) {
        return RunecraftingDungeonBuilder.fits(level, origin);
    }

    public void place(ServerLevel level, BlockPos origin) {
        // Utility builds are never written into the authoritative OSRS map dimension.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            AnotherScape.LOGGER.warn("Rejected utility build '{}' in the authoritative OSRS dimension at {}", id, origin);
            return;
        }
        // Protection is registered before the builder places any block, within the same runnable.
        RaidEvents.runSchematicPlacement(() -> {
            registerProtection(level, origin);
            RunecraftingDungeonBuilder.build(new ArenaPlacer(level, origin, false));
        });
    }

    ArenaPlacer.PlacementPlan createPlacementPlan(ServerLevel level, BlockPos origin) {
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            // This throws where place only logs and returns.
            throw new IllegalStateException("Utility builds are forbidden in the OSRS dimension");
        }
        ArenaPlacer.PlacementPlan plan = new ArenaPlacer.PlacementPlan();
        // The builder runs exactly as it does in place, but this placer collects its output in
        // plan instead of placing directly.
        RunecraftingDungeonBuilder.build(new ArenaPlacer(level, origin, false, null, radiusX, radiusZ, height, plan));
        return plan;
    }

    void completeQueuedPlacement(ServerLevel level, BlockPos origin) {
        registerProtection(level, origin);
    }

    private void registerProtection(ServerLevel level, BlockPos origin) {
        // The region uses the same radii and height as width(), length() and height(), and the
        // schematic itself is passed along.
        RaidProtection.register(level, this.id, origin, radiusX, radiusZ, height, this);
    }

    void restoreMineableLoot(ServerLevel level, BlockPos origin) {
    }

    void removeLegacyRedDiamondLoot(ServerLevel level, BlockPos origin) {
    }

    void resetRewardChests(ServerLevel level, BlockPos origin) {
    }

    List<String> slayerTowerNpcIds() {
        return List.of();
    }
}
