/*
 * Keeps a charge counter for crystal tools in the stack's custom data under CrystalCharges, and
 * defines the pickaxe and axe items on the diamond tier with 2500 durability. charges reads the
 * counter, charge adds a signed amount clamped to 0..10,000, and consume spends one charge only
 * when at least one is left.
 */
package com.alsavia.anotherscape.expansion;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;

public final class CrystalToolItem {
    private CrystalToolItem() {}

    public static int charges(ItemStack stack) {
        // A stack with no custom data, or without the key, reads as 0 because getInt returns 0 for
        // a missing entry.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt("CrystalCharges");
    }

    public static void charge(ItemStack stack, int amount) {
        // The result is clamped: 9,950 plus 100 stores 10,000, and 5 minus 10 stores 0.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(
                "CrystalCharges", Math.min(10_000, Math.max(0, charges(stack) + amount))));
    }

    public static boolean consume(ItemStack stack) {
        // With no charges left, it returns false and writes nothing.
        if (charges(stack) <= 0) {
            return false;
        }
        charge(stack, -1);
        return true;
    }

    public static final class Pick extends PickaxeItem {
        Pick() {
            super(Tiers.DIAMOND, new Item.Properties().durability(2500)
                    .attributes(PickaxeItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F)));
        }
    }

    public static final class Axe extends AxeItem {
        Axe() {
            super(Tiers.DIAMOND, new Item.Properties().durability(2500)
                    .attributes(AxeItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F)));
        }
    }
}
