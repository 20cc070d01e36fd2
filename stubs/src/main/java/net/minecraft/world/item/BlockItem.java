// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that stands for a block and places it (with NeoForge's EntityPlaceEvent).
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; }
    public Block getBlock() { return block; }
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) { blockToItemMap.put(block, item); }
    protected BlockState getPlacementState(BlockPlaceContext context) { return block.getStateForPlacement(context); }
    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }
    // Places nothing where the block's placement state can't survive. Else sets that state in the level, then posts NeoForge's EntityPlaceEvent: cancelled, the block that was there is put back and
    // no item is used. Else the block's setPlacedBy runs and one item is used up.
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState replaced = level.getBlockState(pos);
        if (state == null || !state.canSurvive(level, pos) || !level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        BlockState placed = level.getBlockState(pos), against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, pos, placed), against, context.getPlayer())).isCanceled()) {
            level.setBlock(pos, replaced, 11);
            return InteractionResult.FAIL;
        }
        placed.getBlock().setPlacedBy(level, pos, placed, context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
