// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that stands for a block.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; }
    public Block getBlock() { return block; }
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) { blockToItemMap.put(block, item); }
    protected BlockState getPlacementState(BlockPlaceContext context) { return block.getStateForPlacement(context); }
    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }
    // Sets the block's placement state in the level and uses up one item.
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null || !context.getLevel().setBlock(context.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
