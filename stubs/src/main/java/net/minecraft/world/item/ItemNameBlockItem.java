// Stand-in for Minecraft's net.minecraft.world.item.ItemNameBlockItem.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    /**
     * Adds nothing over BlockItem; Minecraft's overrides the description id.
     */
    public ItemNameBlockItem(Block block, Item.Properties properties) { super(block, properties); }
}
