/*
 * Rarity tiers for runes, each with a display name, chat colour, vanilla item rarity, ordering
 * rank and loot quantity; rank rises and loot quantity falls down the declaration order.
 */
package com.alsavia.anotherscape.magic;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Rarity;

public enum RuneTier {
    COMMON("Common", ChatFormatting.WHITE, Rarity.COMMON, 0, 25),
    UNCOMMON("Uncommon", ChatFormatting.YELLOW, Rarity.UNCOMMON, 1, 20),
    RARE("Rare", ChatFormatting.AQUA, Rarity.RARE, 2, 15),
    EPIC("Epic", ChatFormatting.LIGHT_PURPLE, Rarity.EPIC, 3, 10),
    /**
     * Vanilla has no rarity above EPIC, so legendary reuses it and differs by colour and rank.
     */
    LEGENDARY("Legendary", ChatFormatting.GOLD, Rarity.EPIC, 4, 5);

    private final String displayName;
    private final ChatFormatting color;
    private final Rarity vanillaRarity;
    /**
     * Used by RuneType.validateTierList to check that the tier list never steps back.
     */
    private final int rank;
    private final int lootQuantity;

    RuneTier(String displayName, ChatFormatting color, Rarity vanillaRarity, int rank, int lootQuantity) {
        this.displayName = displayName;
        this.color = color;
        this.vanillaRarity = vanillaRarity;
        this.rank = rank;
        this.lootQuantity = lootQuantity;
    }

    public String displayName() {
        return displayName;
    }

    public ChatFormatting color() {
        return color;
    }

    public Rarity vanillaRarity() {
        return vanillaRarity;
    }

    public int rank() {
        return rank;
    }

    /**
     * Loot quantity for this tier. The higher the tier, the lower the quantity.
     */
    public int lootQuantity() {
        return lootQuantity;
    }
}
