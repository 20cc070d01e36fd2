// Stand-in for Minecraft's net.minecraft.world.item.ArmorStandItem.
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    /**
     * Has no useOn, so it places no armour stand as Minecraft's does.
     */
    public ArmorStandItem(Item.Properties properties) { super(properties); }
}
