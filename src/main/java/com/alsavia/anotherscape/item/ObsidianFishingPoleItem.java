package com.alsavia.anotherscape.item;

import net.minecraft.world.item.FishingRodItem;

/**
 * The rod for oily rod spots (lava eels, infernal eels). FishingProgression tells it apart by its
 * id; it casts like any fishing rod.
 */
public final class ObsidianFishingPoleItem extends FishingRodItem {
    public ObsidianFishingPoleItem(Properties properties) {
        super(properties);
    }
}
