package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;

/**
 * An unlock item for a pet's alternative form. It is sorted with the boss pets and always tracked
 * in the collection log.
 */
public final class PetTransmogItem extends Item {
    public PetTransmogItem(Properties properties) {
        super(properties);
    }
}
