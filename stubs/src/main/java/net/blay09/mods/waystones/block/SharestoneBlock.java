// Stand-in for Waystones' net.blay09.mods.waystones.block.SharestoneBlock: one per dye colour.
package net.blay09.mods.waystones.block;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
public class SharestoneBlock extends WaystoneBlockBase {
    private final DyeColor color;
    public SharestoneBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }
    public DyeColor getColor() {
        return color;
    }
}
