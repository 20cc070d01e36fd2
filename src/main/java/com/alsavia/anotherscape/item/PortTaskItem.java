/*
 * A plain item with no behavior beyond the base Item class.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;

public final class PortTaskItem extends Item {
    public PortTaskItem(Properties properties) { super(properties); }
}
