// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor: drops the listed blocks from a template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockIgnoreProcessor extends StructureProcessor {
    public static final BlockIgnoreProcessor STRUCTURE_BLOCK = new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_BLOCK)), AIR = new BlockIgnoreProcessor(List.of(Blocks.AIR)),
            STRUCTURE_AND_AIR = new BlockIgnoreProcessor(List.of(Blocks.AIR, Blocks.STRUCTURE_BLOCK));
    private final List<Block> toIgnore;
    public BlockIgnoreProcessor(List<Block> toIgnore) { this.toIgnore = toIgnore; }
    @Override public StructureTemplate.StructureBlockInfo process(StructureTemplate.StructureBlockInfo info, StructurePlaceSettings settings) { return toIgnore.contains(info.state().getBlock()) ? null : info; }
}
