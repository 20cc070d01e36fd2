// Stand-in for Minecraft's net.minecraft.world.item.AxeItem.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    /**
     * Has no useOn here, so it strips, scrapes and unwaxes nothing, unlike Minecraft's axe.
     */
    public AxeItem(Tier tier, Item.Properties properties) { super(tier, net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, properties); }
}
