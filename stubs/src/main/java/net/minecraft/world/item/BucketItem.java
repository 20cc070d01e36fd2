// Stand-in for Minecraft's net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;
    /**
     * Has no use, so it neither fills nor empties, unlike Minecraft's bucket.
     */
    public BucketItem(Fluid content, Item.Properties properties) { super(properties); this.content = content; }
    public Fluid content() { return content; }
}
