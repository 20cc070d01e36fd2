// Stand-in for Waystones' net.blay09.mods.waystones.block.ModBlocks: only the blocks AnotherScape reads.
package net.blay09.mods.waystones.block;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
public final class ModBlocks {
    public static Block waystone = new WaystoneBlockBase(BlockBehaviour.Properties.of());
    private static final Map<DyeColor, SharestoneBlock> SHARESTONES = new HashMap<>();
    private ModBlocks() {
    }
    public static synchronized SharestoneBlock getSharestone(DyeColor color) {
        return SHARESTONES.computeIfAbsent(color, c -> new SharestoneBlock(BlockBehaviour.Properties.of(), c));
    }
}
