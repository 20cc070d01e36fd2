// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: a structure piece placed from a template.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;
    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation location, String name, StructurePlaceSettings settings, BlockPos pos) {
        super(type, genDepth, manager.getOrCreate(location).getBoundingBox(settings, pos));
        templateName = name; templatePosition = pos; placeSettings = settings; template = manager.getOrCreate(location);
    }
    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager, Function<ResourceLocation, StructurePlaceSettings> settingsFactory) {
        super(type, tag);
        templateName = tag.getString("Template");
        templatePosition = new BlockPos(tag.getInt("TPX"), tag.getInt("TPY"), tag.getInt("TPZ"));
        ResourceLocation location = ResourceLocation.parse(templateName);
        template = manager.getOrCreate(location);
        placeSettings = settingsFactory.apply(location);
        boundingBox = template.getBoundingBox(placeSettings, templatePosition);
    }
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX()); tag.putInt("TPY", templatePosition.getY()); tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }
    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pos) {
        placeSettings.setBoundingBox(box);
        boundingBox = template.getBoundingBox(placeSettings, templatePosition);
        if (template.placeInWorld(level, templatePosition, pos, placeSettings, random, 2)) {
            // Any structure block that carries NBT and lies inside box is passed to
            // handleDataMarker, whereas Minecraft passes only those whose saved "mode" is DATA.
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(templatePosition, placeSettings, Blocks.STRUCTURE_BLOCK))
                if (info.nbt() != null && box.isInside(info.pos())) handleDataMarker(info.nbt().getString("metadata"), info.pos(), level, random, box);
        }
    }
    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
    @Override public void move(int x, int y, int z) { super.move(x, y, z); templatePosition = templatePosition.offset(x, y, z); }
    @Override public net.minecraft.world.level.block.Rotation getRotation() { return placeSettings.getRotation(); }
    public StructurePlaceSettings placeSettings() { return placeSettings; }
    public BlockPos templatePosition() { return templatePosition; }
    public StructureTemplate template() { return template; }
}
