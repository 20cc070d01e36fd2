// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings: the block layers of a flat world.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLevelGeneratorSettings {
    private final List<BlockState> layers;
    public FlatLevelGeneratorSettings(List<BlockState> layers) { this.layers = layers; }
    public List<BlockState> getLayers() { return layers; }
}
