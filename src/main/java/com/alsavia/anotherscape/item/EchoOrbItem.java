/*
 * An item whose only behaviour is a tooltip naming the Echo boss it selects; each instance stores
 * that name when it is constructed.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class EchoOrbItem extends Item {
   /**
    * Inserted verbatim into the middle tooltip line and read nowhere else in this class.
    */
   private final String echoBossName;

   public EchoOrbItem(String echoBossName, Properties properties) {
      super(properties);
      this.echoBossName = echoBossName;
   }

   @Override
   public void appendHoverText(ItemStack stack, Item.TooltipContext context,
      List<Component> tooltip, TooltipFlag flag) {
      tooltip.add(Component.literal("Carry this into the normal boss lair")
         .withStyle(ChatFormatting.GRAY));
      tooltip.add(Component.literal("to choose " + echoBossName + ".")
         .withStyle(ChatFormatting.GRAY));
      tooltip.add(Component.literal("Consumed when the Echo fight is chosen.")
         .withStyle(ChatFormatting.RED));
   }
}
