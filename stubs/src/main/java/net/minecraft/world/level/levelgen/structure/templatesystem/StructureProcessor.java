// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: changes or drops template blocks at placement.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class StructureProcessor {
    public StructureTemplate.StructureBlockInfo process(StructureTemplate.StructureBlockInfo info, StructurePlaceSettings settings) { return info; }
}
