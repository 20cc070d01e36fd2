// Stand-in for Minecraft's net.minecraft.world.item.DoubleHighBlockItem.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class DoubleHighBlockItem extends BlockItem {
    /**
     * Unlike Minecraft's, it clears nothing above the clicked block before placing.
     */
    public DoubleHighBlockItem(Block block, Item.Properties properties) { super(block, properties); }
}
