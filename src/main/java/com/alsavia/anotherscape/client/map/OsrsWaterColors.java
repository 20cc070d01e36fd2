/*
 * Turns a block position into a water tint by reading 64-by-64 tile regions of bundled map data
 * and sorting each tile's overlay id into one of three kinds. Decoded regions live in a TintCache
 * tied to the current ResourceManager. A client resource reload discards it, and the next lookup
 * builds a new one. Missing, mismatched or unreadable regions all map to the shared EMPTY table,
 * whose entries fall through to untinted white.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Samples overlay-derived water tints from bundled map regions. */
@EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OsrsWaterColors {
	/**
	 * Volatile so that the reset done by the reload listener is seen on the next lookup.
	 */
	private static volatile TintCache cache;
	private static final byte[] EMPTY = new byte[64 * 64];

	private OsrsWaterColors() { }

	@SubscribeEvent
	public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) resources -> cache = null);
	}

	public static int color(BlockPos pos) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || !OsrsMapDimension.isCacheWorld(minecraft.level.dimension())) return 0xFFFFFFFF;
		int x = OsrsMapData.osrsX(pos.getX()), y = OsrsMapData.osrsY(pos.getZ());
		var resources = minecraft.getResourceManager();
		TintCache active = cache;
		// The cache is rebuilt when the reload listener has cleared it or the client has switched
		// managers. The recheck under the lock stops two threads from replacing each other's new
		// cache.
		if (active == null || active.resources != resources) {
			synchronized (OsrsWaterColors.class) {
				if (cache == null || cache.resources != resources) cache = new TintCache(resources);
				active = cache;
			}
		}
		int rx = Math.floorDiv(x, 64), ry = Math.floorDiv(y, 64);
		// rx fills the high 32 bits and ry the low 32. The mask stops a negative ry from
		// sign-extending over rx; for example, (-1, 2) and (2, -1) get distinct keys.
		long key = ((long) rx << 32) ^ (ry & 0xFFFF_FFFFL);
		// Once more than 256 regions are held, the whole map is cleared instead of evicting single
		// entries.
		if (active.regions.size() > 256) active.regions.clear();
		byte[] colors = active.regions.computeIfAbsent(key, ignored -> load(resources, rx, ry));
		// Tiles are stored x-major. For example, x=130, y=70 is region (2, 1) with index 2*64+6 =
		// 134.
		byte kind = colors[Math.floorMod(x, 64) * 64 + Math.floorMod(y, 64)];
		return switch (kind) {
			case 1 -> 0x39715F;
			case 2 -> 0x617A32;
			default -> 0xFFFFFFFF;
		};
	}

	private static byte[] load(ResourceManager resources, int x, int y) {
		var id = ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map/regions/r" + x + "_" + y + ".bin.gz");
		Optional<Resource> resource = resources.getResource(id);
		if (resource.isEmpty()) return EMPTY;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resource.get().open())))) {
			// Only version 2 regions are read, and the region coordinates in the file have to
			// match the ones requested.
			if (in.readInt() != 0x4153524D || in.readInt() != 2) return EMPTY;
			in.readInt();
			if (in.readInt() != x || in.readInt() != y) return EMPTY;
			byte[] colors = new byte[64 * 64];
			for (int i = 0; i < colors.length; i++) {
				// Each tile record is 9 bytes, and only the overlay field is kept.
				in.readShort(); in.readByte(); in.readShort();
				// Overlays are stored plus one, so a stored 0 becomes -1 and falls to kind 0.
				int overlay = in.readUnsignedShort() - 1;
				in.readByte(); in.readByte();
				colors[i] = switch (overlay) {
					case 6, 127, 155 -> 1;
					case 84 -> 2;
					default -> 0;
				};
			}
			return colors;
		} catch (IOException ignored) {
			return EMPTY;
		}
	}

	private static final class TintCache {
		final ResourceManager resources;
		final ConcurrentHashMap<Long, byte[]> regions = new ConcurrentHashMap<>();

		TintCache(ResourceManager resources) { this.resources = resources; }
	}
}
