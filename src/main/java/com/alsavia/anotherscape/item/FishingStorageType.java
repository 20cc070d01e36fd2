/*
 * Defines the two kinds of fishing storage, each with its menu title key, its tooltip restriction
 * text and the item filter it applies. Neither kind accepts an empty stack or another fishing
 * storage item, so storages cannot be put inside one another.
 */
package com.alsavia.anotherscape.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum FishingStorageType {
    FISH_BARREL("menu.anotherscape.fish_barrel", "Stores fish only."),
    TACKLE_BOX("menu.anotherscape.tackle_box", "Stores fishing equipment only.");

    private final String titleKey;
    private final String restriction;

    FishingStorageType(String titleKey, String restriction) {
        this.titleKey = titleKey;
        this.restriction = restriction;
    }

    public String titleKey() {
        return titleKey;
    }

    public String restriction() {
        return restriction;
    }

    public boolean accepts(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof FishingStorageItem) {
            return false;
        }
        // The fish barrel takes fish and the tackle box takes fishing equipment.
        return this == FISH_BARREL ? isFish(stack) : isFishingEquipment(stack);
    }

    private static boolean isFish(ItemStack stack) {
        // Any OsrsFishItem counts as fish, along with the listed vanilla raw and cooked fish.
        if (stack.getItem() instanceof OsrsFishItem) {
            return true;
        }
        return stack.is(Items.COD) || stack.is(Items.SALMON) || stack.is(Items.TROPICAL_FISH)
                || stack.is(Items.PUFFERFISH) || stack.is(Items.COOKED_COD) || stack.is(Items.COOKED_SALMON);
    }

    private static boolean isFishingEquipment(ItemStack stack) {
        // OsrsFishItem is ruled out first, so a fish whose id happens to contain a word such as
        // "bait" is still kept out of the tackle box.
        if (stack.getItem() instanceof OsrsFishItem) {
            return false;
        }
        if (stack.getItem() instanceof FishingRodItem || stack.is(Items.FEATHER) || stack.is(Items.STRING)) {
            return true;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        // Outside the anotherscape namespace, only a path that is exactly fishing_rod matches,
        // beyond the rods, feathers and string already accepted above.
        if (!"anotherscape".equals(itemId.getNamespace())) {
            return path.equals("fishing_rod");
        }
        // Inside the namespace, names are matched by substring or suffix; for example,
        // "dragon_harpoon" matches through its "_harpoon" ending, and any path containing "bait"
        // matches.
        return path.contains("fishing_rod")
                || path.contains("fishing_pole")
                || path.contains("fishing_net")
                || path.equals("harpoon")
                || path.endsWith("_harpoon")
                || path.contains("bait")
                || path.equals("spirit_flakes")
                || path.contains("sandworm")
                || path.equals("lobster_pot")
                || path.equals("karambwan_vessel");
    }
}
