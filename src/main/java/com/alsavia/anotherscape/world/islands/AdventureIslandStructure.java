/*
 * Finds where an island template can sit for a candidate chunk and returns one piece for it.
 * findGenerationPoint checks the generator's noise settings, the biome at the chunk centre and the
 * template's size, then picks a random rotation about the template's horizontal centre. It then
 * chooses a height. In the nether it scans the entrance column upward for a dry, open floor with
 * clear space and support at five sample columns. Elsewhere it takes the surface at the entrance
 * after a grid of ground samples passes. The chosen origin, rotation and pivot go into an
 * AdventureIslandPiece, together with the entrance's template-local height.
 */
package com.alsavia.anotherscape.world.islands;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** An adventure island placed from a single template in the overworld or the nether. */
public final class AdventureIslandStructure extends Structure {
	/**
	 * Decodes the shared structure settings plus the template id, the template-local entrance
	 * position and the nether flag. All three extra fields are required and are passed to the
	 * constructor in that order.
	 */
	public static final MapCodec<AdventureIslandStructure> CODEC = RecordCodecBuilder
			.mapCodec(instance -> instance.group(settingsCodec(instance),
					ResourceLocation.CODEC.fieldOf("template").forGetter(structure -> structure.template),
					BlockPos.CODEC.fieldOf("entrance").forGetter(structure -> structure.entrance),
					Codec.BOOL.fieldOf("nether").forGetter(structure -> structure.nether)).apply(instance, AdventureIslandStructure::new));
	private final ResourceLocation template;
	private final BlockPos entrance;
	private final boolean nether;

	public AdventureIslandStructure(Structure.StructureSettings settings, ResourceLocation template, BlockPos entrance, boolean nether) {
		super(settings); this.template = template; this.entrance = entrance; this.nether = nether;
	}

	@Override public StructureType<?> type() { return AdventureIslandStructures.TYPE; }
	public ResourceLocation templateId() { return template; }
	public BlockPos entrance() { return entrance; }
	public boolean isNether() { return nether; }

	@Override
	public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
		// Only noise-based generators provide base columns and a settings key, so any other
		// generator yields no island.
		if (!(context.chunkGenerator() instanceof NoiseBasedChunkGenerator generator)) return Optional.empty();
		var settings = generator.generatorSettings();
		// The nether flag must match the settings. Nether islands need the nether preset, and the
		// others need one of the three overworld presets.
		if (nether ? !settings.is(NoiseGeneratorSettings.NETHER)
				: !(settings.is(NoiseGeneratorSettings.OVERWORLD) || settings.is(NoiseGeneratorSettings.LARGE_BIOMES)
				|| settings.is(NoiseGeneratorSettings.AMPLIFIED))) return Optional.empty();
		int x = context.chunkPos().getMiddleBlockX();
		int z = context.chunkPos().getMiddleBlockZ();
		// Nether biomes are sampled at a fixed y of 64. Elsewhere the sample is taken at the
		// generated surface of the chunk's middle block.
		int surface = nether ? 64 : height(context, x, z);
		var biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(surface),
				QuartPos.fromBlock(z), context.randomState().sampler());
		if (!context.validBiome().test(biome)) return Optional.empty();

		var optionalTemplate = context.structureTemplateManager().get(template);
		if (optionalTemplate.isEmpty()) return Optional.empty();
		Vec3i size = optionalTemplate.get().getSize();
		// A template that is missing or has zero extent on any axis is rejected before its size is
		// used for the pivot and terrain arrays.
		if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return Optional.empty();

		Rotation rotation = Rotation.getRandom(context.random());
		// The pivot is the template's horizontal centre at floor level; for example, a 41 by 30
		// template pivots at (20, 0, 15). Subtracting it below puts that centre on the chunk's
		// middle block.
		BlockPos pivot = new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
		// The entrance is rotated about the same pivot as the template, so adding it to the origin
		// gives its world position.
		BlockPos rotatedEntrance = StructureTemplate.transform(entrance, Mirror.NONE, rotation, pivot);
		int originX = x - pivot.getX(), originZ = z - pivot.getZ(), originY;
		if (nether) {
			var columns = new NoiseColumn[5]; var clearances = new int[5];
			// These are the centre and four points 22 blocks out in x and 20 blocks out in z from
			// the chunk's middle block.
			int[][] samples = {{0, 0}, {-22, -20}, {22, -20}, {-22, 20}, {22, 20}};
			// The sample offsets are in world space; the inverse rotation maps them
			// back into the template's own coordinates.
			Rotation inverse = rotation == Rotation.CLOCKWISE_90 ? Rotation.COUNTERCLOCKWISE_90
					: rotation == Rotation.COUNTERCLOCKWISE_90 ? Rotation.CLOCKWISE_90 : rotation;
			for (int i = 0; i < samples.length; i++) {
				columns[i] = generator.getBaseColumn(x + samples[i][0], z + samples[i][1],
						context.heightAccessor(), context.randomState());
				BlockPos transformed = StructureTemplate.transform(pivot.offset(samples[i][0], 0, samples[i][1]),
						Mirror.NONE, inverse, pivot);
				// clearances[i] is how high, in template-local y, the island reaches around that
				// column, plus four.
				clearances[i] = AdventureIslandTerrain.clearanceHeight(optionalTemplate.get(),
						transformed.getX(), transformed.getZ());
			}
			int sea = generator.getSeaLevel(), selected = -1;
			// The ceiling is 122, or 4 below the build limit if that is lower.
			int ceiling = Math.min(122, context.heightAccessor().getMaxBuildHeight() - 4);
			NoiseColumn entranceColumn = generator.getBaseColumn(originX + rotatedEntrance.getX(),
					originZ + rotatedEntrance.getZ(), context.heightAccessor(), context.randomState());
			// Candidate floors rise from one below sea level until the template's top would pass
			// the ceiling. For example, with sea level 32, entrance y 3, height 40 and ceiling
			// 122, top runs from 31 to 84. The first floor that passes wins, so the lowest fitting
			// spot is used.
			for (int top = sea - 1; top + 1 - entrance.getY() + size.getY() <= ceiling; top++) {
				BlockState ground = entranceColumn.getBlock(top);
				// The floor block must occlude and hold no fluid, with two air blocks above it.
				if (!ground.canOcclude() || !ground.getFluidState().isEmpty()
						|| !entranceColumn.getBlock(top + 1).isAir() || !entranceColumn.getBlock(top + 2).isAir()) continue;
				// This places the entrance block at top + 1.
				int candidateY = top + 1 - entrance.getY();
				boolean clear = true;
				for (int i = 0; i < columns.length && clear; i++) {
					// Each sample column must be air from 12 above the entrance up to the island's
					// clearance there. The range is empty when the clearance is not higher.
					for (int y = candidateY + entrance.getY() + 12; y < candidateY + clearances[i]; y++) {
						if (!columns[i].getBlock(y).isAir()) { clear = false; break; }
					}
					if (!clear) break;
					boolean support = false;
					// Scanning down from 12 above the floor to 24 below it, but not below sea
					// level minus one, an occluding block must appear before any fluid. Otherwise
					// the floor is rejected.
					for (int y = top + 12; y >= Math.max(sea - 1, top - 24); y--) {
						BlockState block = columns[i].getBlock(y);
						if (!block.getFluidState().isEmpty()) break;
						if (block.canOcclude()) { support = true; break; }
					}
					clear = support;
				}
				if (clear) { selected = candidateY; break; }
			}
			if (selected < 0) return Optional.empty();
			originY = selected;
		} else {
			// The entrance sets the height, while a wider grid of samples checks that
			// the ground is solid, dry and roughly level.
			int entranceSurface = height(context, originX + rotatedEntrance.getX(), originZ + rotatedEntrance.getZ());
			// Min and max start at the entrance height, so the entrance counts in the level check.
			int minimum = entranceSurface, maximum = entranceSurface;
			// This is a 3 by 3 grid, 24 blocks apart, around the chunk centre. It is not rotated
			// with the template.
			for (int sx : new int[]{-24, 0, 24}) for (int sz : new int[]{-24, 0, 24}) {
				int top = height(context, x + sx, z + sz);
				BlockState ground = generator.getBaseColumn(x + sx, z + sz, context.heightAccessor(),
						context.randomState()).getBlock(top - 1);
				// The block just under each sample's first free height must be neither air nor
				// fluid.
				if (ground.isAir() || !ground.getFluidState().isEmpty()) return Optional.empty();
				minimum = Math.min(minimum, top); maximum = Math.max(maximum, top);
			}
			BlockState entranceGround = generator.getBaseColumn(originX + rotatedEntrance.getX(),
					originZ + rotatedEntrance.getZ(), context.heightAccessor(), context.randomState())
					.getBlock(entranceSurface - 1);
			// Across the nine samples and the entrance, heights may differ by at most 12.
			if (entranceGround.isAir() || !entranceGround.getFluidState().isEmpty() || maximum - minimum > 12)
				return Optional.empty();
			// This puts the entrance block at the entrance column's first free height.
			originY = entranceSurface - entrance.getY();
		}
		// The template must keep 2 blocks above the minimum build height and 4 below the maximum.
		if (originY < context.heightAccessor().getMinBuildHeight() + 2
				|| originY + size.getY() > context.heightAccessor().getMaxBuildHeight() - 4) return Optional.empty();
		BlockPos piecePos = new BlockPos(originX, originY, originZ);
		BlockPos entrancePos = piecePos.offset(rotatedEntrance);
		// The stub is positioned at the entrance's world position. The piece gets the same
		// rotation and pivot that were used to place that entrance.
		return Optional.of(new Structure.GenerationStub(entrancePos, builder -> builder.addPiece(
				new AdventureIslandPiece(context.structureTemplateManager(), template, piecePos, rotation, pivot,
						nether, entrance.getY()))));
	}

	/**
	 * Returns the first free height from the worldgen surface heightmap. It reads generated noise,
	 * not placed blocks.
	 */
	private static int height(Structure.GenerationContext context, int x, int z) {
		return context.chunkGenerator().getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
				context.heightAccessor(), context.randomState());
	}
}
