/*
 * Produces experience bottle drops for an NPC from its generated combat level. roll returns a
 * guaranteed vanilla bottle stack, rollGreater gives a separate 1-in-100 greater bottle, and
 * addDisplayDrop lists both with the same ranges for previews.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** Experience bottle drops for NPCs, with the quantity scaled by combat level. */
final class NpcExperienceBottleDrops {
    private static final int GREATER_BOTTLE_ONE_IN = 100;

    private NpcExperienceBottleDrops() {}

    static NpcDropCountPolicy.CountRange countRange(int combatLevel) {
        // Adds one bottle per 25 combat levels and treats negative levels as 0, capping both ends
        // at 64; for example, level 130 gives 1 + 5 = 6, so 6–7 bottles.
        int minimum = Math.min(64, 1 + Math.max(0, combatLevel) / 25);
        return new NpcDropCountPolicy.CountRange(minimum,
                Math.min(64, minimum + 1));
    }

    static ItemStack roll(ResourceLocation npcKey, RandomSource random) {
        NpcDropCountPolicy.CountRange range = countRange(
                OsrsGeneratedContent.npcCombatLevel(npcKey));
        // nextInt(max − min + 1) makes the maximum inclusive; with 6–7 it picks 6 or 7.
        return new ItemStack(Items.EXPERIENCE_BOTTLE,
                range.minimum() + random.nextInt(range.maximum() - range.minimum() + 1));
    }

    static ItemStack rollGreater(RandomSource random) {
        // A miss returns ItemStack.EMPTY rather than null.
        return random.nextInt(GREATER_BOTTLE_ONE_IN) == 0
                ? new ItemStack((ItemLike) ModItems.GREATER_EXPERIENCE_BOTTLE.get())
                : ItemStack.EMPTY;
    }

    static void addDisplayDrop(ResourceLocation npcKey, List<OsrsNpcDrops.DisplayDrop> drops) {
        NpcDropCountPolicy.CountRange range = countRange(
                OsrsGeneratedContent.npcCombatLevel(npcKey));
        drops.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.EXPERIENCE_BOTTLE),
                range.minimum(), range.maximum(), 1, "",
                "Guaranteed bankable XP; quantity increases every 25 combat levels"));
        drops.add(new OsrsNpcDrops.DisplayDrop(
                new ItemStack((ItemLike) ModItems.GREATER_EXPERIENCE_BOTTLE.get()), 1, 1, GREATER_BOTTLE_ONE_IN,
                "", "Grants exactly 4 Minecraft levels at any current level"));
    }
}
