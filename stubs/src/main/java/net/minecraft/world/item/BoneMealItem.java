// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) { super(properties); }
}
