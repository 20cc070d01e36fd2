// Stand-in for Minecraft's net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's shovel, using it on grass makes no dirt path and puts out no campfire.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Item.Properties properties) { super(tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL, properties); }
}
