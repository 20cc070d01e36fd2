// Stand-in for Minecraft's net.minecraft.world.item.MaceItem.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Item.Properties properties) { super(properties); }
}
