/*
 * A fish item whose displayed name is colored by a nutrition tier, with rainbow fish instead
 * getting multicolored text from WeaponRarityTier.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class OsrsFishItem extends Item {
    private final String baseFishId;
    private final int tierNutrition;

    public OsrsFishItem(String baseFishId, int tierNutrition, Item.Properties properties) {
        super(properties);
        this.baseFishId = baseFishId;
        // Negative nutrition is clamped to 0, which falls into the gray tier.
        this.tierNutrition = Math.max(0, tierNutrition);
    }

    @Override
    public Component getName(ItemStack stack) {
        Component name = super.getName(stack);
        if ("rainbow_fish".equals(baseFishId)) {
            return WeaponRarityTier.rainbowText(name.getString());
        }
        return name.copy().withStyle(tierColor(tierNutrition));
    }

    /**
     * Thresholds are tested from highest down: 22 or more red, 19 to 21 light purple, 15 to 18
     * blue, 11 to 14 green, below 11 gray; nutrition 20 therefore gives light purple.
     */
    private static ChatFormatting tierColor(int nutrition) {
        if (nutrition >= 22) return ChatFormatting.RED;
        if (nutrition >= 19) return ChatFormatting.LIGHT_PURPLE;
        if (nutrition >= 15) return ChatFormatting.BLUE;
        if (nutrition >= 11) return ChatFormatting.GREEN;
        return ChatFormatting.GRAY;
    }
}
