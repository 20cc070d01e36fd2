// Stand-in for Minecraft's net.minecraft.advancements.critereon.EnchantedItemTrigger: fired when a player enchants an item (no advancements listen here).
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class EnchantedItemTrigger {
    public void trigger(ServerPlayer player, ItemStack item, int levelsSpent) {}
}
