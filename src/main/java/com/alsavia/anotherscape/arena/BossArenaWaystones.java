package com.alsavia.anotherscape.arena;

import java.util.Optional;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneStyles;
import net.blay09.mods.waystones.api.WaystoneVisibility;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a floor-level waystone platform just south of an arena, with its z offsets counted from
 * the arena's south radius.
 */
final class BossArenaWaystones {
    /**
     * Matches how far south the platform reaches, which is radiusZ + 6.
     */
    static final int SOUTH_PROTECTION_MARGIN = 6;

    private BossArenaWaystones() {
    }

    static void place(ArenaPlacer placer, String arenaName, int radiusZ) {
        // Puts the waystone inside the platform span radiusZ + 1 to radiusZ + 6; with radiusZ 20
        // the platform covers z 21 to 26 and the waystone sits at z 24.
        int waystoneZ = radiusZ + 4;
        // Floor-level platform south of the arena that holds the waystone.
        placer.fill(-2, 0, radiusZ + 1, 2, 0, radiusZ + 6, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        ServerLevel level = placer.level();
        BlockPos waystonePos = placer.pos(0, 1, waystoneZ);
        // Looked up before any clearing, so an existing waystone's column is never filled with
        // air.
        Optional<Waystone> waystone = WaystonesAPI.getWaystoneAt(level, waystonePos);
        BlockState air = Blocks.AIR.defaultBlockState();
        // Clear a three-block-high space above the platform, leaving the waystone's own column alone.
        placer.fill(-1, 1, radiusZ + 1, -1, 3, radiusZ + 6, air);
        placer.fill(1, 1, radiusZ + 1, 1, 3, radiusZ + 6, air);
        placer.fill(0, 1, radiusZ + 1, 0, 3, waystoneZ - 1, air);
        placer.fill(0, 1, waystoneZ + 1, 0, 3, radiusZ + 6, air);
        if (waystone.isEmpty()) {
            // No waystone yet, so its column can be cleared as well.
            placer.fill(0, 1, waystoneZ, 0, 3, waystoneZ, air);
        }
        // Once the arena has been placed, reuse the existing waystone or place a new one, then name it.
        placer.afterPlacement(() -> WaystonesAPI.getWaystoneAt(level, waystonePos)
                .or(() -> WaystonesAPI.placeWaystone(level, waystonePos, WaystoneStyles.BLACKSTONE))
                .ifPresent(placed -> {
                    // Only mutable waystones get renamed; any other waystone found here is left as
                    // it is.
                    if (placed instanceof MutableWaystone mutableWaystone) {
                        // Uses world coordinates from placer.pos, so an arena named "Pit" at x
                        // 100, z -40 gives "Pit [100, -40]".
                        mutableWaystone.setName(Component.literal(arenaName + " [" + waystonePos.getX() + ", " + waystonePos.getZ() + "]"));
                        mutableWaystone.setVisibility(WaystoneVisibility.ACTIVATION);
                        mutableWaystone.setTransient(false);
                    }
                }));
    }
}
