// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BlockState: a block type with its property values.
package com.sk89q.worldedit.world.block;
import com.sk89q.worldedit.registry.state.Property;
import java.util.Map;
public class BlockState {
    private final BlockType blockType;
    private final Map<Property<?>, Object> values;
    public BlockState(BlockType blockType, Map<Property<?>, Object> values) {
        this.blockType = blockType;
        this.values = Map.copyOf(values);
    }
    public BlockType getBlockType() {
        return blockType;
    }
    public Map<Property<?>, Object> getStates() {
        return values;
    }
}
