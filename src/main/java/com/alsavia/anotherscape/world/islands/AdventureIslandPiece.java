/*
 * Places one adventure island template in the dimension it was created for, with a bounding box
 * widened by AdventureIslandTerrain.bounds. Before the template is placed, the surrounding terrain
 * is blended using the template's position, settings and entrance height. Rotation, pivot X/Z, the
 * dimension flag and the entrance height are saved to NBT, so the tag constructor can rebuild
 * identical placement settings.
 */
package com.alsavia.anotherscape.world.islands;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class AdventureIslandPiece extends TemplateStructurePiece {
	private final boolean nether;
	/**
	 * Defaults to 15 when it is not passed in or the saved tag lacks the key.
	 */
	private final int entranceY;

	public AdventureIslandPiece(StructureTemplateManager manager, ResourceLocation template, BlockPos origin,
			Rotation rotation, BlockPos pivot, boolean nether) {
		this(manager, template, origin, rotation, pivot, nether, 15);
	}

	public AdventureIslandPiece(StructureTemplateManager manager, ResourceLocation template, BlockPos origin,
			Rotation rotation, BlockPos pivot, boolean nether, int entranceY) {
		// The template id string doubles as the piece's template name.
		super(AdventureIslandStructures.PIECE, 0, manager, template, template.toString(),
				settings(rotation, pivot), origin);
		this.nether = nether;
		this.entranceY = entranceY;
		// Widening happens after super has sized the box from the template.
		boundingBox = AdventureIslandTerrain.bounds(boundingBox, nether);
	}

	public AdventureIslandPiece(StructureTemplateManager manager, CompoundTag tag) {
		// The pivot is rebuilt with Y = 0 because only its X and Z are saved.
		super(AdventureIslandStructures.PIECE, tag, manager, id -> settings(Rotation.valueOf(tag.getString("IslandRotation")),
				new BlockPos(tag.getInt("PivotX"), 0, tag.getInt("PivotZ"))));
		nether = tag.getBoolean("Nether");
		entranceY = tag.contains("IslandEntranceY") ? tag.getInt("IslandEntranceY") : 15;
		boundingBox = AdventureIslandTerrain.bounds(boundingBox, nether);
	}

	/**
	 * Entities in the template are kept, structure blocks are skipped, and waterlogging is
	 * ignored.
	 */
	private static StructurePlaceSettings settings(Rotation rotation, BlockPos pivot) {
		return new StructurePlaceSettings()
				.setRotation(rotation)
				.setRotationPivot(pivot)
				.setIgnoreEntities(false)
				.setFinalizeEntities(true)
				.setKnownShape(true)
				.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
				.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		super.addAdditionalSaveData(context, tag);
		tag.putString("IslandRotation", placeSettings.getRotation().name());
		tag.putInt("PivotX", placeSettings.getRotationPivot().getX());
		tag.putInt("PivotZ", placeSettings.getRotationPivot().getZ());
		tag.putBoolean("Nether", nether);
		tag.putInt("IslandEntranceY", entranceY);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
			RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pos) {
		// A piece for the other dimension places nothing here.
		if (!level.getLevel().dimension().equals(nether ? Level.NETHER : Level.OVERWORLD)) return;
		// Template placement recomputes the bounding box; keep the terrain-widened one afterwards.
		BoundingBox seamBounds = boundingBox;
		// Blending runs first, so template blocks are written over the blended terrain.
		AdventureIslandTerrain.blend(level, template, templatePosition, placeSettings, box, nether, entranceY);
		try {
			super.postProcess(level, structures, generator, random, box, chunk, pos);
		} finally {
			boundingBox = seamBounds;
		}
	}

	@Override
	protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
	}
}
