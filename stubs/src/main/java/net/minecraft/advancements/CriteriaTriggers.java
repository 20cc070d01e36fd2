// Stand-in for Minecraft's net.minecraft.advancements.CriteriaTriggers: the advancement triggers the mod fires.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.EnchantedItemTrigger;

public final class CriteriaTriggers {
    private CriteriaTriggers() {}
    public static final EnchantedItemTrigger ENCHANTED_ITEM = new EnchantedItemTrigger();
}
