/*
 * Doubles a player's attack speed while a one-handed sword is in the main hand and one of three
 * defender items from the mod is in the off hand. It does this through a single transient
 * attack-speed modifier with a fixed id. tick works out the bonus from the items held right now.
 * It removes the modifier when no bonus applies, and it rebuilds the modifier only when its
 * operation or amount no longer matches, so repeated calls in a steady state change nothing.
 * isOneHandedSword filters on item class, registry-path markers and whether the item has a
 * main-hand attack damage modifier.
 */
package com.alsavia.anotherscape.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class DefenderCombatEffects {
   /**
    * Applied as ADD_MULTIPLIED_TOTAL, so the final attack speed is multiplied by 1 + 1.0; a total
    * of 1.6 becomes 3.2.
    */
   private static final double DOUBLE_ATTACK_SPEED_BONUS = 1.00D;
   /**
    * The fixed id lets tick find, compare and remove only its own modifier, leaving other
    * attack-speed modifiers alone.
    */
   private static final ResourceLocation DEFENDER_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath(
      "anotherscape", "defender_attack_speed"
   );
   /**
    * Matched as substrings of the registry path, so a single match excludes the item; for example
    * "dragon_2h_sword" contains "2h".
    */
   private static final Set<String> TWO_HANDED_PATH_MARKERS = Set.of(
      "2h", "two_handed", "godsword", "scythe", "bludgeon", "halberd", "lance", "spear", "maul"
   );

   private DefenderCombatEffects() {
   }

   public static void tick(Player player) {
      AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
      if (speed == null) {
         return;
      }

      double bonus = attackSpeedBonus(player.getOffhandItem(), player.getMainHandItem());
      AttributeModifier current = speed.getModifier(DEFENDER_ATTACK_SPEED_ID);
      // Removing the modifier here ends the boost as soon as either hand stops qualifying.
      if (bonus <= 0.0D) {
         if (current != null) {
            speed.removeModifier(DEFENDER_ATTACK_SPEED_ID);
         }
         return;
      }

      // The modifier already matches, so returning here avoids rewriting the attribute on every
      // call.
      if (current != null
         && current.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
         && Double.compare(current.amount(), bonus) == 0) {
         return;
      }

      // A stale modifier with a different operation or amount is dropped before the new one is
      // added.
      if (current != null) {
         speed.removeModifier(DEFENDER_ATTACK_SPEED_ID);
      }
      speed.addOrUpdateTransientModifier(new AttributeModifier(
         DEFENDER_ATTACK_SPEED_ID,
         bonus,
         AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
      ));
   }

   private static double attackSpeedBonus(ItemStack offhand, ItemStack mainHand) {
      if (!isOneHandedSword(mainHand)) {
         return 0.0D;
      }
      ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(offhand.getItem());
      // Only the mod's own namespace counts. An empty off hand resolves to the vanilla air item,
      // so it gets no bonus here.
      if (!"anotherscape".equals(itemId.getNamespace())) {
         return 0.0D;
      }
      return switch (itemId.getPath()) {
         case "rune_defender", "dragon_defender", "avernic_defender" -> DOUBLE_ATTACK_SPEED_BONUS;
         default -> 0.0D;
      };
   }

   private static boolean isOneHandedSword(ItemStack stack) {
      // Instances of MagicWeaponItem are rejected even though they pass the SwordItem check.
      if (stack.isEmpty() || !(stack.getItem() instanceof SwordItem) || stack.getItem() instanceof MagicWeaponItem) {
         return false;
      }
      String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
      if (TWO_HANDED_PATH_MARKERS.stream().anyMatch(path::contains)) {
         return false;
      }
      // A one-element array is used because the lambda below can only capture effectively final
      // locals.
      boolean[] hasMainHandAttackDamage = {false};
      stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
         if (attribute.value() == Attributes.ATTACK_DAMAGE.value()) {
            hasMainHandAttackDamage[0] = true;
         }
      });
      return hasMainHandAttackDamage[0];
   }
}
