/*
 * A staff bound at construction to one of the four base elemental runes, with wooden-sword melee
 * attributes and a stack size of one. The static suppliedRune lets other code ask which rune a
 * given stack provides. Right-clicking in the main hand casts the selected spell through
 * CombatSpellCasting on the server, while sneak-right-clicking opens the combat spellbook on the
 * client.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.magic.CombatSpellCasting;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ElementalStaffItem extends Item {
   private final RuneType suppliedRune;

   public ElementalStaffItem(RuneType suppliedRune, Properties properties) {
      // Melee stats are wooden tier, +3 damage and -2.8 attack speed, and stacksTo(1) keeps each
      // staff in its own slot.
      super(properties.stacksTo(1).attributes(
         SwordItem.createAttributes(Tiers.WOOD, 3, -2.8F)));
      // Any rune other than air, water, earth or fire throws, so a wrong binding fails when the
      // item is constructed.
      if (suppliedRune != RuneType.AIR && suppliedRune != RuneType.WATER
         && suppliedRune != RuneType.EARTH && suppliedRune != RuneType.FIRE) {
         throw new IllegalArgumentException("Staff requires a base elemental rune");
      }
      this.suppliedRune = suppliedRune;
   }

   /**
    * Returns null for a null or empty stack or for any item that is not a staff, so callers must
    * check for null.
    */
   public static RuneType suppliedRune(ItemStack stack) {
      return stack != null && !stack.isEmpty()
         && stack.getItem() instanceof ElementalStaffItem staff
            ? staff.suppliedRune : null;
   }

   @Override
   public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
      ItemStack staff = player.getItemInHand(hand);
      // Off-hand use passes, so only the main-hand staff casts or opens the book.
      if (hand != InteractionHand.MAIN_HAND) {
         return InteractionResultHolder.pass(staff);
      }
      // The spellbook opens only on the client, but both sides return success so the click is
      // treated as handled.
      if (player.isShiftKeyDown()) {
         if (level.isClientSide()) {
            CombatRuneItem.openCombatSpellbook();
         }
         return InteractionResultHolder.success(staff);
      }
      if (level.isClientSide()) {
         return InteractionResultHolder.success(staff);
      }
      // The server reports consume when the cast went through and fail otherwise.
      return CombatSpellCasting.castFromStaff(level, player, hand)
         ? InteractionResultHolder.consume(staff)
         : InteractionResultHolder.fail(staff);
   }

   @Override
   public void appendHoverText(ItemStack stack, Item.TooltipContext context,
      List<Component> tooltip, TooltipFlag flag) {
      tooltip.add(Component.literal("Main hand: unlimited " + suppliedRune.id() + " runes for spells")
         .withStyle(ChatFormatting.AQUA));
      tooltip.add(Component.literal("Right-click: cast the selected spell")
         .withStyle(ChatFormatting.LIGHT_PURPLE));
      tooltip.add(Component.literal("Sneak-right-click: open Combat Spellbook")
         .withStyle(ChatFormatting.GOLD));
      tooltip.add(Component.literal("Other required runes are drawn from your inventory")
         .withStyle(ChatFormatting.GRAY));
   }
}
