/*
 * Builds a shield item whose durability bar stays hidden until the stack has been damaged.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

public class OffhandShieldItem extends ShieldItem {
    /**
     * Clamps durability to at least 1, so a zero or negative value still yields a damageable item.
     */
    public static Item.Properties shieldProperties(int durability) {
        return new Item.Properties().durability(Math.max(1, durability));
    }

    public OffhandShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // Only show the durability bar once the shield has taken damage.
        return stack.isDamaged();
    }
}
