package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Samples the bundled ground tile at a block's horizontal map coordinate. The block's Y coordinate
 * selects the rendered terrain plane whose floor lies closest to it.
 */
public final class OsrsTerrainColorResolver {
	private static final int FALLBACK_GROUND_RGB = 0x6B7D3A;

	private OsrsTerrainColorResolver() {
	}

	public static int color(BlockAndTintGetter level, BlockPos pos) {
		// Non-client levels, a null position and worlds other than the cache world all get the
		// fallback colour.
		if (!(level instanceof ClientLevel clientLevel) || pos == null || !OsrsMapDimension.isCacheWorld(clientLevel.dimension())) {
			return FALLBACK_GROUND_RGB;
		}
		ResourceManager resources = Minecraft.getInstance().getResourceManager();
		int osrsX = OsrsMapData.osrsX(pos.getX());
		int osrsY = OsrsMapData.osrsY(pos.getZ());
		OsrsTerrainRegionLoader.Tile closest = null;
		int closestDistance = Integer.MAX_VALUE;
		// Planes 0 to 3 are scanned upward, so with the tie rule below the highest equally close
		// plane wins.
		for (int plane = 0; plane < 4; plane++) {
			OsrsTerrainRegionLoader.Tile tile = OsrsTerrainRegionLoader.tile(resources, plane, osrsX, osrsY);
			if (tile == null || !tile.hasGround() || !OsrsTerrainRegionLoader.shouldRenderPlane(resources, plane, osrsX, osrsY, tile)) {
				continue;
			}
			float floorY = OsrsTerrainRegionLoader.renderFloorY(resources, plane, osrsX, osrsY, tile);
			// Match the collision floor's arithmetic: a floor at an exact integer remains in the cell above it.
			int collisionBlockY = (int) Math.floor(floorY - 1e-6F);
			// A floor at 5.0 gives block 4. A floor at 5.3 gives block 5.
			int distance = Math.abs(pos.getY() - collisionBlockY);
			// Equality resolves layered floors toward the higher plane.
			if (distance <= closestDistance) {
				closest = tile;
				closestDistance = distance;
			}
		}
		// If no plane has renderable ground, the fallback colour is returned.
		return closest == null ? FALLBACK_GROUND_RGB : OsrsTerrainRegionLoader.groundRgb(resources, closest);
	}
}
