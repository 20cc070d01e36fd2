/*
 * Builds a terrain profile for each template from its saved NBT and uses it to settle a placed
 * island into the world. The profile records, for each template column, the lowest and highest
 * ground block and the highest non-air block. It also holds a ring of shoulder columns with blend
 * weights toward the nearest ground edge. blend fills foundations under ground columns, then
 * raises or lowers the surrounding surface toward those edges, and clearanceHeight serves
 * placement checks. Each profile is computed once per template and cached weakly.
 */
package com.alsavia.anotherscape.world.islands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Reads a cached terrain profile from a template, then fills a foundation below
 * the placed structure and slopes the surrounding ground toward its terrain edge.
 */
final class AdventureIslandTerrain {
	/** Horizontal reach of the slope blended around the template's terrain edge. */
	static final int SHOULDER = 20;
	/** Greatest depth filled below the template's terrain. */
	static final int FOUNDATION_DEPTH = 48;

	/**
	 * An entry goes away once its template is no longer strongly held. WeakHashMap is not
	 * thread-safe, so all access goes through the synchronized profile method.
	 */
	private static final Map<StructureTemplate, Profile> PROFILES = new WeakHashMap<>();
	/**
	 * These are block paths in the minecraft namespace that count as template ground. Only these
	 * shape bottom, top and the edges.
	 */
	private static final Set<String> GROUND = Set.of("stone","andesite","diorite","granite","tuff","deepslate",
			"calcite","grass_block","dirt","coarse_dirt","rooted_dirt","podzol","mycelium","moss_block","mud",
			"sand","red_sand","sandstone","red_sandstone","gravel","snow_block","terracotta","green_terracotta",
			"netherrack","blackstone","basalt","smooth_basalt","polished_basalt","crimson_nylium",
			"warped_nylium","soul_sand","soul_soil");
	/**
	 * A shoulder is a column without ground, in template coordinates. It stores the local height
	 * of its nearest ground edge and a weight from 0 to 1.
	 */
	private record Shoulder(int x, int z, int edgeHeight, double weight) {}
	/**
	 * Arrays are indexed z * width + x. Where a column has no ground, bottom holds
	 * Integer.MAX_VALUE and top holds -1. occupiedTop is 0 where a column has no non-air block.
	 */
	private record Profile(int width, int length, int[] bottom, int[] top, int[] occupiedTop, List<Shoulder> shoulders) {}

	/** Highest occupied template block within four columns of the given point, plus four. */
	static int clearanceHeight(StructureTemplate template, int arrivalX, int arrivalZ) {
		Profile profile = profile(template);
		int clearance = 0;
		// The window covers 9 by 9 columns, and columns outside the template are skipped. A point
		// entirely off the template therefore returns 4.
		for (int z = -4; z <= 4; z++) for (int x = -4; x <= 4; x++) {
			if (arrivalX + x < 0 || arrivalX + x >= profile.width()
					|| arrivalZ + z < 0 || arrivalZ + z >= profile.length()) continue;
			clearance = Math.max(clearance, profile.occupiedTop()[(arrivalZ + z) * profile.width() + arrivalX + x]);
		}
		return clearance + 4;
	}

	/** Template bounds grown by the shoulder reach and the foundation depth. */
	static BoundingBox bounds(BoundingBox template, boolean nether) {
		// The depth is floored at y 0 in the nether and -64 elsewhere. The top stays at the
		// template's own top.
		return new BoundingBox(template.minX() - SHOULDER, Math.max(nether ? 0 : -64, template.minY() - FOUNDATION_DEPTH),
				template.minZ() - SHOULDER, template.maxX() + SHOULDER, template.maxY(), template.maxZ() + SHOULDER);
	}
	private static synchronized Profile profile(StructureTemplate template) {
		return PROFILES.computeIfAbsent(template, AdventureIslandTerrain::readProfile);
	}

	private static Profile readProfile(StructureTemplate template) {
		// Blocks are read through the saved NBT form: palette entries by index, and each block's
		// pos list and state index.
		CompoundTag tag = template.save(new CompoundTag());
		int width = template.getSize().getX(), length = template.getSize().getZ();
		ListTag paletteTag = tag.getList("palette", 10);
		boolean[] edge = new boolean[paletteTag.size()], occupies = new boolean[paletteTag.size()];
		for (int i = 0; i < paletteTag.size(); ++i) {
			String name = paletteTag.getCompound(i).getString("Name");
			occupies[i] = !name.equals("minecraft:air") && !name.equals("minecraft:cave_air")
					&& !name.equals("minecraft:void_air");
			// substring(10) strips the "minecraft:" prefix before the set lookup.
			edge[i] = name.startsWith("minecraft:") && GROUND.contains(name.substring(10))
					|| name.equals("biomesoplenty:brimstone") || name.equals("biomesoplenty:white_sandstone");
		}
		int[] bottom = new int[width * length], top = new int[bottom.length], occupiedTop = new int[bottom.length];
		Arrays.fill(bottom, Integer.MAX_VALUE); Arrays.fill(top, -1);
		for (Tag entry : tag.getList("blocks", 10)) {
			CompoundTag block = (CompoundTag) entry;
			ListTag position = block.getList("pos", 3);
			int column = position.getInt(2) * width + position.getInt(0), y = position.getInt(1);
			if (occupies[block.getInt("state")]) occupiedTop[column] = Math.max(occupiedTop[column], y);
			if (!edge[block.getInt("state")]) continue;
			bottom[column] = Math.min(bottom[column], y); top[column] = Math.max(top[column], y);
		}
		var edges = new ArrayList<BlockPos>();
		for (int z = 0; z < length; ++z) for (int x = 0; x < width; ++x) {
			int column = z * width + x;
			// A ground column is an edge when it lies on the template border or a four-way
			// neighbour has no ground. The border tests come first, so neighbour indexes stay in
			// range.
			if (top[column] >= 0 && (x == 0 || z == 0 || x == width - 1 || z == length - 1
					|| top[column - 1] < 0 || top[column + 1] < 0
					|| top[column - width] < 0 || top[column + width] < 0)) edges.add(new BlockPos(x, top[column], z));
		}
		var shoulders = new ArrayList<Shoulder>();
		// The scan covers the template grown by SHOULDER on each side. Columns inside the template
		// that lack ground also get shoulders.
		for (int z = -SHOULDER; z < length + SHOULDER; ++z) for (int x = -SHOULDER; x < width + SHOULDER; ++x) {
			if (x >= 0 && x < width && z >= 0 && z < length && top[z * width + x] >= 0) continue;
			// The starting bound of 400 is strict, so only edges closer than 20 blocks count, and
			// a column with none gets no shoulder.
			BlockPos nearest = null; int best = SHOULDER * SHOULDER;
			for (BlockPos candidate : edges) {
				int dx = candidate.getX() - x, dz = candidate.getZ() - z, distance = dx * dx + dz * dz;
				if (distance < best) { nearest = candidate; best = distance; }
			}
			if (nearest != null) {
				// The weight is a smoothstep of closeness. At distance 10, f is 0.5 and the weight
				// is 0.5; at distance 5, f is 0.75 and the weight is 0.84375.
				double f = 1 - Math.sqrt(best) / SHOULDER, weight = f * f * (3 - 2 * f);
				shoulders.add(new Shoulder(x, z, nearest.getY(), weight));
			}
		}
		return new Profile(width, length, bottom, top, occupiedTop, shoulders);
	}
	static void blend(WorldGenLevel level, StructureTemplate template, BlockPos origin, StructurePlaceSettings settings,
			BoundingBox clip, boolean nether, int entranceY) {
		Profile profile = profile(template);
		BlockPos.MutableBlockPos work = new BlockPos.MutableBlockPos();

		// Fill below the template's terrain down to solid ground so it doesn't float.
		for (int z = 0; z < profile.length(); ++z) for (int x = 0; x < profile.width(); ++x) {
			int bottom = profile.bottom()[z * profile.width() + x];
			if (bottom == Integer.MAX_VALUE) continue;
			// This is the block just under the column's lowest ground block, in world coordinates.
			BlockPos p = transform(origin, settings, x, bottom - 1, z);
			if (!insideColumn(clip, p)) continue;
			// Fills at most 49 blocks downward, stopping at the first solid-render block or block
			// entity. put still drops writes outside the clip's vertical range.
			for (int y = p.getY(); y >= Math.max(level.getMinBuildHeight(), p.getY() - FOUNDATION_DEPTH); --y) {
				work.set(p.getX(), y, p.getZ());
				BlockState old = level.getBlockState(work);
				if (old.isSolidRender(level, work) || old.hasBlockEntity()) break;
				// Deepslate is used below y 0 and stone above it, while the nether always gets
				// netherrack.
				put(level, clip, work, (nether ? Blocks.NETHERRACK : y < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState());
			}
		}

		for (Shoulder shoulder : profile.shoulders()) {
			// Only x and z of this position are used; the height comes from the world surface.
			BlockPos p = transform(origin, settings, shoulder.x(), 0, shoulder.z());
			if (!insideColumn(clip, p)) continue;
			// In the nether, the surface is searched around the entrance's world height.
			int oldTop = surface(level, p.getX(), p.getZ(), nether, origin.getY() + entranceY);
			if (oldTop == Integer.MIN_VALUE) continue;
			// The surface moves toward the edge's world height by the weight. For example, an old
			// top of 60, a target of 70 and a weight of 0.5 give 65.
			int newTop = (int) Math.round(oldTop + (origin.getY() + shoulder.edgeHeight() - oldTop) * shoulder.weight());
			// Changes of more than 32 blocks are skipped, as are columns whose surface does not
			// change.
			if (newTop == oldTop || Math.abs(newTop - oldTop) > 32) continue;
			work.set(p.getX(), oldTop, p.getZ()); BlockState oldState = level.getBlockState(work);
			if (!oldState.getFluidState().isEmpty()) continue;
			// Grass, mycelium, podzol and snow caps sit on dirt, sand on sandstone and red sand on
			// red sandstone. Any other cap is filled with itself.
			BlockState cap = cap(oldState, nether), fill = !cap.is(Blocks.GRASS_BLOCK) && !cap.is(Blocks.MYCELIUM)
					&& !cap.is(Blocks.PODZOL) && !cap.is(Blocks.SNOW_BLOCK) ? cap.is(Blocks.SAND)
					? Blocks.SANDSTONE.defaultBlockState() : cap.is(Blocks.RED_SAND)
					? Blocks.RED_SANDSTONE.defaultBlockState() : cap : Blocks.DIRT.defaultBlockState();
			boolean chunkSeam = false;
			for (int y = Math.min(oldTop, newTop) - 2; y <= Math.max(oldTop, newTop) + 2; ++y) {
				work.set(p.getX(), y, p.getZ());
				// If any block entity or bedrock lies within two blocks of the affected span, the
				// whole column is left alone.
				if (level.getBlockState(work).hasBlockEntity() || level.getBlockState(work).is(Blocks.BEDROCK)) {
					chunkSeam = true; break;
				}
			}
			if (chunkSeam) continue;
			// Raising from 60 to 65 fills 58 to 64 and caps 65. Lowering from 70 to 64 fills 62
			// and 63, caps 64 and sets air from 65 to 72.
			for (int y = Math.min(oldTop, newTop) - 2; y <= Math.max(oldTop + 2, newTop); ++y) {
				work.set(p.getX(), y, p.getZ());
				put(level, clip, work, y > newTop ? Blocks.AIR.defaultBlockState()
						: y == newTop ? cap : fill);
			}
		}
	}

	private static BlockState cap(BlockState native_, boolean nether) {
		// The existing block is kept as the cap when it is solid, occluding and dry. Otherwise
		// grass, or netherrack in the nether, is used.
		if (!native_.isAir() && native_.getFluidState().isEmpty() && native_.canOcclude()) return native_;
		return (nether ? Blocks.NETHERRACK : Blocks.GRASS_BLOCK).defaultBlockState();
	}

	static int surface(WorldGenLevel level, int x, int z, boolean nether, int entranceY) {
		// Outside the nether this returns the y of the top motion-blocking block, ignoring leaves.
		if (!nether) return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(); int air = 0;
		// Scans down from 12 above the entrance, capped at 120, to 48 below it. It returns the
		// first solid-render block under at least three air or replaceable blocks, and gives
		// Integer.MIN_VALUE on any fluid or when nothing qualifies.
		for (int y = Math.min(entranceY + 12, 120); y >= Math.max(level.getMinBuildHeight(), entranceY - 48); --y) {
			pos.set(x, y, z); BlockState state = level.getBlockState(pos);
			if (!state.getFluidState().isEmpty()) return Integer.MIN_VALUE;
			if (state.isAir() || state.canBeReplaced()) ++air;
			else if (air >= 3 && state.isSolidRender(level, pos)) return y;
			else air = 0;
		} return Integer.MIN_VALUE;
	}
	private static BlockPos transform(BlockPos origin, StructurePlaceSettings s, int x, int y, int z) {
		// Maps template-local coordinates to world coordinates with the placement's mirror,
		// rotation and pivot, then offsets by the origin.
		return origin.offset(StructureTemplate.transform(new BlockPos(x, y, z), s.getMirror(), s.getRotation(), s.getRotationPivot()));
	}
	private static boolean insideColumn(BoundingBox clip, BlockPos p) {
		// Checks x and z only, so callers can still walk a column whose y range lies outside the
		// clip.
		return p.getX() >= clip.minX() && p.getX() <= clip.maxX() && p.getZ() >= clip.minZ() && p.getZ() <= clip.maxZ();
	}
	private static void put(WorldGenLevel level, BoundingBox clip, BlockPos p, BlockState state) {
		// Writes only inside the clip box and where the level allows writing. Flag 2 sends the
		// change to clients without neighbour updates.
		if (clip.isInside(p) && level.ensureCanWrite(p)) level.setBlock(p, state, 2);
	}
}
