/*
 * Defines a sword-type weapon whose tier, durability, damage and attack speed all come from
 * WeaponRarityTier, keyed by its id with a "spear" category and wooden-tier base values of 384
 * durability, 3 damage and -2.8 speed.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

public final class DragonHarpoonItem extends SwordItem {
   private static final String ITEM_ID = "dragon_harpoon";
   private static final int SOURCE_DURABILITY = 384;

   public DragonHarpoonItem() {
      super(
         WeaponRarityTier.durabilityTier(ITEM_ID, Tiers.WOOD, SOURCE_DURABILITY),
         WeaponRarityTier.durableProperties(ITEM_ID, SOURCE_DURABILITY).attributes(
            SwordItem.createAttributes(
               Tiers.WOOD,
               WeaponRarityTier.balancedDamageBonus(ITEM_ID, "spear", 3),
               WeaponRarityTier.balancedAttackSpeed(ITEM_ID, "spear", -2.8F)
            )
         )
      );
   }
}
