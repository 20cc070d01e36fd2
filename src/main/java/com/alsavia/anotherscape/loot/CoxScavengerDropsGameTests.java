/*
 * Checks that a Cox Scavenger kill replaces its ordinary drops with exactly one supply stack,
 * either one potion or three food, and that the loot book agrees. Each displayDrops entry is first
 * checked with assertSupply and its fixed quantity. Real drops are then rolled over 256 seeds, and
 * each result is matched back to a loot-book entry by item and components. All six entries must
 * turn up at least once.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies the Scavenger supply drop and its loot book entries. */
@GameTestHolder("anotherscape_cox_scavengers")
@PrefixGameTestTemplate(false)
public final class CoxScavengerDropsGameTests {
    /**
     * Item paths are checked under the anotherscape namespace, so a food item with any other path
     * or namespace fails assertSupply.
     */
    private static final Set<String> FOOD = Set.of("shark", "manta_ray", "anglerfish");

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void scavengersDropExactlyOnePotionOrThreeFood(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", "scavenger_beast_cm");
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(h.getLevel());
        h.assertTrue(entity instanceof OsrsNpcEntity, "Scavenger must be registered");
        OsrsNpcEntity scavenger = (OsrsNpcEntity) entity;
        List<OsrsNpcDrops.DisplayDrop> preview = OsrsNpcDrops.displayDrops(id);
        h.assertTrue(preview.size() == 6, "The loot book lists all six supply varieties");
        for (OsrsNpcDrops.DisplayDrop drop : preview) {
            // The preview stack is resized to its advertised minimum, so assertSupply checks the
            // quantity the book shows rather than the count stored in the stack.
            assertSupply(h, drop.stack().copyWithCount(drop.minCount()));
            int expected = drop.stack().is(Items.POTION) ? 1 : 3;
            h.assertTrue(drop.minCount() == expected && drop.maxCount() == expected,
                    "The loot book advertises the fixed supply quantity");
            // Odds of one in six with a shared group mean the six entries are alternatives within
            // a single roll, not independent chances.
            h.assertTrue(drop.oneIn() == 6 && drop.group().equals("scavenger_supply"),
                    "The six supplies are alternatives from one guaranteed roll");
        }

        Set<Integer> observedChoices = new HashSet<>();
        // Reseeding the Scavenger's own random makes each of the 256 kills reproducible. That many
        // trials makes it very unlikely that a reachable choice goes unseen.
        for (int seed = 0; seed < 256; seed++) {
            scavenger.getRandom().setSeed(seed);
            ArrayList<ItemEntity> drops = new ArrayList<>();
            // A bone is already in the drop list, so the size check below proves that ordinary
            // loot is removed and not just that a supply is added.
            drops.add(new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.BONE)));
            OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                    scavenger, scavenger.damageSources().generic(), drops, false));
            h.assertTrue(drops.size() == 1,
                    "Scavenger must replace ordinary drops with exactly one supply stack");
            ItemStack actual = drops.getFirst().getItem();
            assertSupply(h, actual);
            int match = -1;
            // Matching compares item and components, so the potions, which all share Items.POTION,
            // are told apart by their potion contents.
            for (int choice = 0; choice < preview.size(); choice++) {
                if (ItemStack.isSameItemSameComponents(actual, preview.get(choice).stack())) {
                    match = choice; break;
                }
            }
            h.assertTrue(match >= 0, "The dropped supply appears in the loot book");
            observedChoices.add(match);
        }
        // A set size of six proves that every loot-book entry was produced by some seed.
        h.assertTrue(observedChoices.size() == 6,
                "Food and potion rolls preserve all six existing varieties");
        h.succeed();
    }

    private static void assertSupply(GameTestHelper h, ItemStack stack) {
        if (stack.is(Items.POTION)) {
            h.assertTrue(stack.getCount() == 1, "A scavenger drops exactly one potion");
            // A potion with no contents component falls back to EMPTY, which matches none of the
            // three accepted potions and so fails the check.
            PotionContents potion = stack.getOrDefault(
                    DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            h.assertTrue(potion.is(Potions.HEALING) || potion.is(Potions.STRENGTH)
                            || potion.is(Potions.REGENERATION),
                    "Scavenger potions retain their existing effects");
        } else {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            h.assertTrue(itemId.getNamespace().equals("anotherscape")
                            && FOOD.contains(itemId.getPath()),
                    "Scavenger food retains its existing varieties");
            h.assertTrue(stack.getCount() == 3, "A scavenger drops exactly three food");
        }
    }
}
